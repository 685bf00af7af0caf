/*
 * Display formats for a metric; each constant has the same lowercase JSON name in both Gson and
 * Jackson.
 */
package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

/**
 * Format of the metric display
 */
public enum MetricFormat {
    @SerializedName("default")
    @JsonProperty("default")
    DEFAULT,

    @SerializedName("rating")
    @JsonProperty("rating")
    RATING,

    @SerializedName("comparison")
    @JsonProperty("comparison")
    COMPARISON
}
