package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.selvirio.objectbase.AbstractI18NOverrideable;

import java.math.BigDecimal;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Null fields are left out of the JSON, so unset flags are absent rather than false.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MetricMetadata extends AbstractI18NOverrideable implements MetricObject<MetricMetadata> {

    /**
     * This value represents the order that the metric displays compared to the same metrics in other cardlets.
     */
    private Integer pin;

    /**
     * The maximum amount of entries in a data set that is shown on the page/cardlet
     */
    private Integer pageLimit;

    /**
     * Some metrics are compared to some limit (i.e. disk percent free). In these cases, this metric should
     * be non-null.
     */
    private BigDecimal acceptableLimit;

    /**
     * Is this metric at the end of a drill down?
     * @deprecated - Use {@link #getDrillDown()}
     */
    @Deprecated
    private Boolean isEnd;

    /**
     * Whether the metric can be drilled down; the inverse of isEnd
     */
    private Boolean drillDown;

    /**
     * Should the metric always show
     */
    private Boolean alwaysShow;

    /**
     * Should the metric show recommendations?
     */
    private Boolean showRecommendations;

    /**
     * Should the metric show the summary?
     */
    private Boolean summary;

    /**
     * Indicate if the metric has a details only view
     */
    @JsonIgnore
    private Boolean detailsOnly;

    /**
     * Not written to JSON, but clone and override still copy it.
     */
    @JsonIgnore
    private Boolean includeStatistics;

    /**
     * Information about the items in the metric table
     */
    private TableInformation tableInfo;

    /**
     * Statistics labels for auxiliary stats
     */
    private StatisticsLabels statisticsLabels;

    /**
     * Highlight for the metric
     */
    private String highlight;

    public StatisticsLabels getStatisticsLabels() {
        return statisticsLabels;
    }

    public void setStatisticsLabels(StatisticsLabels statisticsLabels) {
        this.statisticsLabels = statisticsLabels;
    }

    public Boolean getIncludeStatistics() {
        return includeStatistics;
    }

    public void setIncludeStatistics(Boolean includeStatistics) {
        this.includeStatistics = includeStatistics;
    }

    public BigDecimal getAcceptableLimit() {
        return acceptableLimit;
    }

    public void setAcceptableLimit(BigDecimal acceptableLimit) {
        this.acceptableLimit = acceptableLimit;
    }

    public Integer getPageLimit() {
        return pageLimit;
    }

    public void setPageLimit(Integer pageLimit) {
        this.pageLimit = pageLimit;
    }

    public Boolean getAlwaysShow() {
        return alwaysShow;
    }

    public void setAlwaysShow(Boolean alwaysShow) {
        this.alwaysShow = alwaysShow;
    }

    public String getHighlight() {
        return highlight;
    }

    public void setHighlight(String highlight) {
        this.highlight = highlight;
    }

    public Integer getPin() {
        return pin;
    }

    public void setPin(Integer pin) {
        this.pin = pin;
    }

    public Boolean getDetailsOnly() {
        return detailsOnly;
    }

    public void setDetailsOnly(Boolean detailsOnly) {
        this.detailsOnly = detailsOnly;
    }

    /**
     * Falls back to the inverse of `drillDown` when `isEnd` is unset. With isEnd=null and
     * drillDown=true this gives false. When both are null it gives null.
     */
    @JsonProperty("isEnd")
    @Deprecated
    public Boolean getEnd() {
        return isEnd != null ? isEnd : drillDown != null ? !drillDown : null; // drill down flips end
    }

    @JsonProperty("isEnd")
    @Deprecated
    public void setEnd(Boolean end) {
        isEnd = end;
    }

    /**
     * Mirror of `getEnd`. With drillDown=null and isEnd=true this gives false.
     */
    public Boolean getDrillDown() {
        return drillDown != null ? drillDown : isEnd != null ? !isEnd : null;
    }

    public void setDrillDown(Boolean drillDown) {
        this.drillDown = drillDown;
    }

    public Boolean getShowRecommendations() {
        return showRecommendations;
    }

    public void setShowRecommendations(Boolean showRecommendations) {
        this.showRecommendations = showRecommendations;
    }

    /**
     * The field is declared below. JSON uses the name "isChronological" in both directions.
     */
    @JsonProperty("isChronological")
    public Boolean getChronological() {
        return isChronological;
    }

    @JsonProperty("isChronological")
    public void setChronological(Boolean chronological) {
        isChronological = chronological;
    }

    /**
     * Indicates that the data is to be treated chronologically
     */
    private Boolean isChronological;

    public Boolean getSummary() {
        return summary;
    }

    public void setSummary(Boolean summary) {
        this.summary = summary;
    }

    public TableInformation getTableInfo() {
        return tableInfo;
    }

    public void setTableInfo(TableInformation tableInfo) {
        this.tableInfo = tableInfo;
    }

    /**
     * Copies every field, nulls included. Table info and statistics labels are copied too, so the
     * clone shares neither with this object.
     */
    public MetricMetadata clone() {
        MetricMetadata md = new MetricMetadata();
        md.setValues(this, true);
        return md;
    }

    /**
     * `src` must not be null. When `overrideAll` is true every field is taken from `src`, even
     * null ones. Otherwise only fields `src` sets are taken, and the rest of this object stays as
     * it is.
     */
    private void setValues(MetricMetadata src, boolean overrideAll) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Setting values from metadata {}, override all {}", src, overrideAll);
        }

        if (overrideAll || src.getPin() != null) {
            setPin(src.getPin());
        }

        // Both `isEnd` and `drillDown` are copied through their derived getters, so they land as
        // matching opposites. A source holding only drillDown=true sets isEnd=false and
        // drillDown=true here.
        if (overrideAll || src.getEnd() != null) {
            setEnd(src.getEnd());
        }

        if (overrideAll || src.getChronological() != null) {
            setChronological(src.getChronological());
        }

        if (overrideAll || src.getAlwaysShow() != null) {
            setAlwaysShow(src.getAlwaysShow());
        }

        if (overrideAll || src.getAcceptableLimit() != null) {
            setAcceptableLimit(src.getAcceptableLimit());
        }

        if (overrideAll || src.getPageLimit() != null) {
            setPageLimit(src.getPageLimit());
        }

        if (overrideAll || src.getHighlight() != null) {
            setHighlight(src.getHighlight());
        }

        if (overrideAll || src.getShowRecommendations() != null) {
            setShowRecommendations(src.getShowRecommendations());
        }

        if (overrideAll || src.getDrillDown() != null) {
            setDrillDown(src.getDrillDown());
        }

        if (overrideAll || src.getSummary() != null) {
            setSummary(src.getSummary());
        }

        // If both sides have table info, the existing instance is merged in place. Otherwise it is
        // replaced by a copy of the source, or by null in full-override mode.
        if (overrideAll || src.getTableInfo() != null) {
            if (src.getTableInfo() != null && getTableInfo() != null) {
                getTableInfo().override(src.getTableInfo());
            } else {
                setTableInfo(src.getTableInfo() != null ? new TableInformation(src.getTableInfo()) : null);
            }
        }

        if (overrideAll || src.getDetailsOnly() != null) {
            setDetailsOnly(src.getDetailsOnly());
        }

        if (overrideAll || src.getIncludeStatistics() != null) {
            setIncludeStatistics(src.getIncludeStatistics());
        }

        // Same merge-or-copy rule as table info.
        if (overrideAll || src.getStatisticsLabels() != null) {
            if (src.getStatisticsLabels() != null && getStatisticsLabels() != null) {
                getStatisticsLabels().override(src.getStatisticsLabels());
            } else {
                setStatisticsLabels(src.getStatisticsLabels() != null ? src.getStatisticsLabels().clone() : null);
            }
        }
    }

    /**
     * Override this object with values from the source.
     *
     * @param src Source object
     */
    @Override
    public void override(MetricMetadata src) {
        setValues(src, false);
    }

    @Override
    public String toString() {
        return "MetricMetadata{" + "pin=" + pin + ", acceptableLimit=" + acceptableLimit + ", pageLimit=" + pageLimit + ", drillDown=" + drillDown + ", summary=" + summary + ", isEnd=" + isEnd +
               ", showRecommendations=" + showRecommendations + ", alwaysShow=" + alwaysShow + ", tableInfo=" + tableInfo + ", statisticsLabels=" + statisticsLabels + ", detailsOnly=" +
               detailsOnly + ", includeStatistics=" + includeStatistics + ", isChronological=" + isChronological + ", highlight='" + highlight + '\'' + '}';
    }

    /**
     * Prefix "card" becomes "card.metadata", and a null prefix becomes "metadata". Statistics
     * labels also receive the metric, which only this overload passes on.
     */
    public void overrideI18NValues(String keyPrefix, ResourceBundle bundle, Metric metric) throws MissingResourceException {
        //If not null, use the keyprefix plus metadata
        String mdKeyPrefix = keyPrefix != null ? keyPrefix + ".metadata" : "metadata";

        //Pass everything in and deal with component specifics
        overrideI18NValues(mdKeyPrefix, bundle);

        //Now deal with the stat label use case
        if (getStatisticsLabels() != null) {
            getStatisticsLabels().overrideI18NValues(mdKeyPrefix, bundle, metric);
        }
    }

    /**
     * Only table info is localised here. Callers that need statistics labels localised must use
     * the overload that takes a `Metric`.
     */
    public void overrideI18NValues(String keyPrefix, ResourceBundle bundle) throws MissingResourceException {
        if (getTableInfo() != null) {
            getTableInfo().overrideI18NValues(keyPrefix, bundle);
        }
    }

}
