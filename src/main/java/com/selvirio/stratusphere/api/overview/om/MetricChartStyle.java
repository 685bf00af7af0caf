/*
 * Chart style options; Jackson and Gson both read and write each constant as the lowercase word in
 * its annotations, such as "stacked" for STACKED.
 */
package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public enum MetricChartStyle {
  @SerializedName("standard")
  @JsonProperty("standard")
  STANDARD,
  @SerializedName("listed")
  @JsonProperty("listed")
  LISTED,
  @SerializedName("distributed")
  @JsonProperty("distributed")
  DISTRIBUTED,
  @SerializedName("stacked")
  @JsonProperty("stacked")
  STACKED,
  @SerializedName("inverse")
  @JsonProperty("inverse")
  INVERSE
}
