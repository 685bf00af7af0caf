/*
 * Bundles the date range, machine and user filters, drill-down origin, sorting and paging that a
 * metric query runs with. Every field is a nullable wrapper or object, so an unset value stays
 * null rather than becoming zero or false. The dates, includeIds, sorting and paging have setters.
 * The machine, user, group and system-application filters and drillDownFrom have only getters, so
 * no code in this class assigns them.
 */
package com.selvirio.stratusphere.api.overview.om;

import java.util.Date;

/**
 * The parameters a metric's data is queried with.
 */
public class QueryParameters {

    /**
     * The order rows are sorted in.
     */
    public enum SortOrder {
        ASC, DESC
    }

    /**
     * The metric and label a drill-down starts from.
     */
    public static class DrillDown {
        /**
         * Both fields are final and set only by the constructor, so a drill-down origin cannot
         * change after it is built.
         */
        private final Metric sourceMetric;
        private final String sourceLabel;

        public DrillDown(Metric sourceMetric, String sourceLabel) {
            this.sourceMetric = sourceMetric;
            this.sourceLabel = sourceLabel;
        }

        public Metric getSourceMetric() {
            return sourceMetric;
        }

        public String getSourceLabel() {
            return sourceLabel;
        }
    }

    private Date startDate;
    private Date endDate;
    /**
     * Typed Number, so code reading these ids must not assume Integer or Long and should convert
     * through the Number methods.
     */
    private Number machineId;
    private Number machineGroupId;
    private Number userId;
    private Number userGroupId;
    /**
     * Boolean wrappers: reading an unset value into a primitive boolean throws a
     * NullPointerException on unboxing.
     */
    private Boolean includeSystemApplications;
    private Boolean includeIds;
    private DrillDown drillDownFrom;
    private String sortColumn;
    private SortOrder sortOrder;
    /**
     * Integer rather than int, so paging can be left unset (null) instead of defaulting to 0.
     */
    private Integer offset;
    private Integer limit;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Number getMachineId() {
        return machineId;
    }

    public Number getMachineGroupId() {
        return machineGroupId;
    }

    public Number getUserId() {
        return userId;
    }

    public Number getUserGroupId() {
        return userGroupId;
    }

    public Boolean getIncludeSystemApplications() {
        return includeSystemApplications;
    }

    public Boolean getIncludeIds() {
        return includeIds;
    }

    public void setIncludeIds(Boolean includeIds) {
        this.includeIds = includeIds;
    }

    public DrillDown getDrillDownFrom() {
        return drillDownFrom;
    }

    public String getSortColumn() {
        return sortColumn;
    }

    public void setSortColumn(String sortColumn) {
        this.sortColumn = sortColumn;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }
}
