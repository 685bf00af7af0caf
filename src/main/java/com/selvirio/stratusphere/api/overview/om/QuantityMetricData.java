package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.math.BigDecimal;

/**
 * Typed wrapper for formatting data a metric uses for tracking a quantity, that has the same data scope as a
 * {@link MetricData} item.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Deprecated
public class QuantityMetricData implements MetricDataValue<QuantityMetricData> {

  private BigDecimal amount, total;

  /**
   * Copies the references. BigDecimal is immutable, so the clone shares no mutable state.
   */
  public QuantityMetricData clone() {
    QuantityMetricData qmd = new QuantityMetricData();
    qmd.setAmount(getAmount());
    qmd.setTotal(getTotal());
    return qmd;
  }

  /**
   * A null field in src keeps the current value, so override can set a field but can never clear
   * one.
   */
  @Override
  public void override(QuantityMetricData src) {
    if (src.getAmount() != null) {
      setAmount(src.getAmount());
    }
    if (src.getTotal() != null) {
      setTotal(src.getTotal());
    }
  }

  public BigDecimal getAmount() {
    return amount;
  }

  /**
   * The quantity value.
   */
  public void setAmount(final BigDecimal amount) {
    this.amount = amount;
  }


  public BigDecimal getTotal() {
    return total;
  }

  public void setTotal(final BigDecimal total) {
    this.total = total;
  }
}
