package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Represents a numeric range using and optional high and low value.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HighLowThreshold implements MetricObject<HighLowThreshold> {
  private Float high;
  private Float low;

  @Override
  public String toString() {
    return "HighLowThreshold{" +
            "high=" + high +
            ", low=" + low +
            '}';
  }

  @Override
  public HighLowThreshold clone() {
    HighLowThreshold hlt = new HighLowThreshold();
    hlt.setValues(this, true);
    return hlt;
  }

  @Override
  public void override(HighLowThreshold src) {
    setValues(src, false);
  }

  /**
   * With overrideAll, every field is copied, nulls included. Without it, only non-null source
   * bounds replace this object's, so override never clears a bound. A null source throws
   * IllegalArgumentException.
   */
  private void setValues(HighLowThreshold hlt, boolean overrideAll) {
    if (hlt != null) {
      if (overrideAll || hlt.getHigh() != null)
        this.setHigh(hlt.getHigh());
      if (overrideAll || hlt.getLow() != null)
        this.setLow(hlt.getLow());
    } else throw new IllegalArgumentException("Source cannot be null");
  }

  /**
   * Get the high end of the range.
   * @return High end.
   */
  public Float getHigh() {
    return high;
  }

  /**
   * Set the high end of the range.
   * @param high High end.
   * @return Instance of this.
   */
  public HighLowThreshold setHigh(Float high) {
    this.high = high;
    return this;
  }

  /**
   * Get the low end of the range.
   * @return Low end.
   */
  public Float getLow() {
    return low;
  }

  /**
   * Set the low end of the range.
   * @param low Low end.
   * @return Instance of this.
   */
  public HighLowThreshold setLow(Float low) {
    this.low = low;
    return this;
  }


}
