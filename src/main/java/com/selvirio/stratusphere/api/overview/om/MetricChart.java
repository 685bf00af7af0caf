/*
 * Chart display settings, namely type, style, colour set and number format, with clone copying all
 * four fields into a new instance and override copying only the non-null ones from a source. Both
 * paths share setValues; a null source throws IllegalArgumentException, and null fields are left
 * out of JSON.
 */
package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Represents the style of the chart used to display a series of data elements.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MetricChart implements MetricObject<MetricChart> {

  private MetricChartType type;
  private MetricChartStyle style;
  private MetricChartColorSet color;
  private MetricFormat format;

  public MetricFormat getFormat() {
    return format;
  }

  public void setFormat(MetricFormat format) {
    this.format = format;
  }

  public MetricChartType getType() {
    return type;
  }

  public void setType(MetricChartType type) {
    this.type = type;
  }

  public MetricChartStyle getStyle() {
    return style;
  }

  public void setStyle(MetricChartStyle style) {
    this.style = style;
  }

  public MetricChartColorSet getColor() {
    return color;
  }

  public void setColor(MetricChartColorSet color) {
    this.color = color;
  }

  @Override
  public MetricChart clone() {
    MetricChart chart = new MetricChart();
    // Enum values are copied by reference, and the format object is also shared with the source
    // rather than cloned.
    chart.setValues(this, true);
    return chart;
  }

  /**
   * With overrideAll false, a source of {type=PIE, style=null} sets type to PIE and keeps this
   * chart's own style.
   */
  private void setValues(MetricChart chart, boolean overrideAll) {
    if (chart != null) {
      if (overrideAll || chart.getType() != null)
        this.setType(chart.getType());
      if (overrideAll || chart.getStyle() != null)
        this.setStyle(chart.getStyle());
      if (overrideAll || chart.getColor() != null)
        this.setColor(chart.getColor());
      if (overrideAll || chart.getFormat() != null)
        this.setFormat(chart.getFormat());
    } else throw new IllegalArgumentException("Source cannot be null");
  }

  @Override
  public void override(MetricChart src) {
    setValues(src, false);
  }

  @Override
  public String toString() {
    return "MetricChart{" +
            "type=" + type +
            ", style=" + style +
            ", color=" + color +
            ", format=" + format +
            '}';
  }
}
