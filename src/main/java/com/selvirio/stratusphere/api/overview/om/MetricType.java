package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public enum MetricType {
  /**
   * The Gson and Jackson names must stay identical so that both libraries read and write the same
   * wire value.
   */
  @SerializedName("standard")  @JsonProperty("standard") STANDARD,
  @SerializedName("info")  @JsonProperty("info") INFO,
  @SerializedName("secondary")  @JsonProperty("secondary") SECONDARY,

  /**
   * General tabular data type that can contain a table of data with rows and columns. Consumers of the table like
   * a UI may attempt to handle pagination and will use the pagination values from the paged data table metrics
   * representation.
   */
  @SerializedName("table")  @JsonProperty("table") TABLE,

  /**
   * An extension of a the @{link TABLE} type that is used when paged or select tabular data is retrieved. A common use
   * case for this metric is when used in conjunction with the @{link com.selvirio.stratusphere.api.overview.om.TabularReportRequest} input
   * data and the <code>metricId</code> matches the paged data metric's ID.
   */
  @SerializedName("paged_data_table")  @JsonProperty("paged_data_table") PAGED_DATA_TABLE(true),

  /**
   * An extension of a the @{link TABLE} type that is used when all tabular data is returned and may not be paged. A
   * common use case for this metric is when used in conjunction with the @{link
   * com.selvirio.stratusphere.api.overview.om.TabularReportRequest} input
   * data and the <code>metricId</code> matches the paged data metric's ID.
   * Since this metric should return all data in a simple data table, the pagination values in this metric's
   * representation will <b>not</b> be set.
   */
  @SerializedName("simple_data_table")  @JsonProperty("simple_data_table") SIMPLE_DATA_TABLE(true);

  /**
   * True only for PAGED_DATA_TABLE and SIMPLE_DATA_TABLE. TABLE itself reports false.
   */
  final boolean isTabularData;

  /**
   * Constants declared without an argument are not tabular.
   */
  MetricType() {
    this(false);
  }

  MetricType(boolean isTabularData) {
    this.isTabularData = isTabularData;
  }

  public boolean isTabularData() {
    return isTabularData;
  }

}
