package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

/**
 * Represents the type of chart display for a series of data elements.
 */
public enum MetricChartType {
  @SerializedName("pie")
  @JsonProperty("pie")
  PIE,
  @SerializedName("donut")
  @JsonProperty("donut")
  DONUT,
  @SerializedName("column")
  @JsonProperty("column")
  COLUMN,
  @SerializedName("bar")
  @JsonProperty("bar")
  BAR,
  @SerializedName("gauge")
  @JsonProperty("gauge")
  GAUGE,
  @SerializedName("list")
  @JsonProperty("list")
  LIST
}
