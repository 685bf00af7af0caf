package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

/**
 * Data type for Metrics
 */
public enum MetricDataType {
    /** Metric representing good, fair, or poor values */
    @SerializedName("good-fair-poor")
    @JsonProperty("good-fair-poor")
    GFP,
    /** Metric representing a quantity */
    @SerializedName("quantity")
    @JsonProperty("quantity")
    QUANTITY,
    /** Metric representing a week */
    @SerializedName("week")
    @JsonProperty("week")
    WEEK
}
