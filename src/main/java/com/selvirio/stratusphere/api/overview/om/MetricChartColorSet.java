/*
 * Chart colour choice whose JSON and Gson form is a lowercase name, with ALT written as
 * "alternative".
 */
package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public enum MetricChartColorSet {
  @SerializedName("standard")
  @JsonProperty("standard")
  STANDARD,
  @SerializedName("alternative")
  @JsonProperty("alternative")
  ALT
}
