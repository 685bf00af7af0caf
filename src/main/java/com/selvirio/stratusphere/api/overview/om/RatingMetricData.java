package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.math.BigDecimal;

/**
 * Typed wrapper for formatting data a metric uses for tracking rating counters, that has the same data scope as a
 * {@link MetricData} item.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Deprecated
public class RatingMetricData implements MetricDataValue<RatingMetricData> {

  private BigDecimal good, fair, poor, total;

  public BigDecimal getGood() {
    return good;
  }

  /**
   * The value for good counter.
   */
  public void setGood(final BigDecimal good) {
    this.good = good;
  }

  public BigDecimal getFair() {
    return fair;
  }

  /**
   * The value for fair counter.
   */
  public void setFair(final BigDecimal fair) {
    this.fair = fair;
  }

  public BigDecimal getPoor() {
    return poor;
  }

  /**
   * The value for poor counter.
   */
  public void setPoor(final BigDecimal poor) {
    this.poor = poor;
  }

  public BigDecimal getTotal() {
    return total;
  }

  /**
   * The total count value.
   */
  public void setTotal(final BigDecimal total) {
    this.total = total;
  }

  @Override
  public RatingMetricData clone() {
    RatingMetricData data = new RatingMetricData();
    data.setValues(this, true);
    return data;
  }

  /**
   * With overrideAll, which clone uses, every counter is copied, nulls included. Without it, which
   * override uses, only the non-null counters of data are copied, so a null in src never clears a
   * value. The BigDecimal references are shared, which is harmless because BigDecimal is
   * immutable.
   */
  private void setValues(RatingMetricData data, boolean overrideAll) {
    if (overrideAll || data.getGood() != null) {
      setGood(data.getGood());
    }
    if (overrideAll || data.getFair() != null) {
      setFair(data.getFair());
    }
    if (overrideAll || data.getPoor() != null) {
      setPoor(data.getPoor());
    }
    if (overrideAll || data.getTotal() != null) {
      setTotal(data.getTotal());
    }
  }

  @Override
  public void override(RatingMetricData src) {
    setValues(src, false);
  }

  @Override
  public String toString() {
    return "RatingMetricData{" + "good=" + good + ", fair=" + fair + ", poor=" + poor + ", total=" + total + '}';
  }
}
