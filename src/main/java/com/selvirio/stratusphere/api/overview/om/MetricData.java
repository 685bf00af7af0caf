/*
 * Holds the values shown for one metric: title, units, order, severity, a main value with an
 * optional start point, a chart series, table rows and statistics. Only fields that are not null
 * go into the JSON. clone and override both use setValues. clone copies every field with
 * overrideAll true. override copies only the source fields that are not null and merges nested
 * series and statistics into those already present. The three-argument overrideI18NValues first
 * localizes the statistics, then sets the type of each statistics label by calling the matching
 * statistics getter.
 */
package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.selvirio.objectbase.AbstractI18NOverrideable;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MetricData extends AbstractI18NOverrideable implements MetricObject<MetricData> {

    /** Static field to be displayed? */
    private String title;

    /**
     * Units in the metric data
     */
    private String units;

    /**
     * Order for presentation
     */
    private Integer order;

    /**
     * Color severity (0 = good / green, 1 = fair / yellow, 2 = poor / red).
     * Null will result in no color (UI chooses).
     */
    private Integer severity;

    /** Primary line value */
    private BigDecimal value;

    /** Some metrics are tracked from a starting point, i.e. disk percent free */
    private BigDecimal start;

    /** Map of series for plotting the chart */
    private MetricDataSeries series;

    /** Original series total */
    private Double seriesTotal;

    /** Map of row data for metrics that represent data using a table */
    private Map<String, Serializable> rowData;

    /** Basic Statistics Information */
    private MetricStatistics statistics;

    public MetricStatistics getStatistics() {
        return statistics;
    }

    public void setStatistics(MetricStatistics statistics) {
        this.statistics = statistics;
    }

    public Map<String, Serializable> getRowData() {
        return rowData;
    }

    public void setRowData(Map<String, Serializable> rowData) {
        this.rowData = rowData;
    }

    public MetricDataSeries getSeries() {
        return series;
    }

    public void setSeriesTotal(Double seriesTotal) {
        this.seriesTotal = seriesTotal;
    }

    public Double getSeriesTotal() {
        return seriesTotal;
    }

    public void setSeries(MetricDataSeries series) {
        this.series = series;
    }

    /**
     * Fills a new instance with overrideAll true, so every field comes from this object even when
     * it is null. Series and statistics are cloned and row data is copied into a new map; title,
     * units and the numeric fields are assigned by reference.
     */
    public MetricData clone() {
        MetricData md = new MetricData();
        md.setValues(this, true);
        return md;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getStart() {
        return start;
    }

    public void setStart(BigDecimal start) {
        this.start = start;
    }


    /**
     * The source must not be null. With overrideAll false, a null source field leaves the target's
     * field as it is, so override can add or replace values but never clear them. Example: target
     * value 5 and source value null leaves the target at 5.
     */
    private void setValues(MetricData md, boolean overrideAll) {
        if (md == null) {
            throw new IllegalArgumentException("Source cannot be null");
        }

        if (overrideAll || md.getTitle() != null) {
            setTitle(md.getTitle());
        }

        if (overrideAll || md.getUnits() != null) {
            setUnits(md.getUnits());
        }

        // Series and statistics follow a different rule from the plain fields. When the target has
        // none, or overrideAll is set, the source's object is cloned in, even if that result is
        // null. Otherwise the target's existing object is merged with the source's through
        // override instead of being replaced.
        if (overrideAll || getSeries() == null) {
            setSeries(md.getSeries() != null ? md.getSeries().clone() : null);
        } else {
            //TODO - this could lead to partial series - need to review and test
            if (md.getSeries() != null && getSeries() != null) {
                getSeries().override(md.getSeries());
            }
        }

        if (overrideAll || md.getOrder() != null) {
            setOrder(md.getOrder());
        }

        if (overrideAll || md.getSeverity() != null) {
            setSeverity(md.getSeverity());
        }

        if (overrideAll || md.getValue() != null) {
            setValue(md.getValue());
        }

        if (overrideAll || md.getStart() != null) {
            setStart(md.getStart());
        }

        if (overrideAll || md.getSeriesTotal() != null) {
            setSeriesTotal(md.getSeriesTotal());
        }

        if (overrideAll || md.getRowData() != null) {
            // The new LinkedHashMap keeps the source's entry order and lets either map gain or
            // lose entries without affecting the other; the Serializable values themselves are
            // shared.
            setRowData(md.getRowData() != null ? new LinkedHashMap<>(md.getRowData()) : null);
        }

        if (overrideAll || getStatistics() == null) {
            setStatistics(md.getStatistics() != null ? md.getStatistics().clone() : null);
        } else {
            if (getStatistics() != null && md.getStatistics() != null) {
                getStatistics().override(md.getStatistics());
            }
        }
    }

    /**
     * Override this object with values from the source.
     *
     * @param src Source object
     */
    @Override
    public void override(MetricData src) {
        setValues(src, false);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Integer getSeverity() {
        return severity;
    }

    public void setSeverity(Integer severity) {
        this.severity = severity;
    }

    /**
     * Labels come from the Metric's metadata, so a null metric or null metadata skips the label
     * step; only the statistics are localized in that case.
     */
    public void overrideI18NValues(String keyPrefix, ResourceBundle bundle, Metric metric) throws MissingResourceException {

        //Override statistics, then handle labels after
        if (getStatistics() != null) {
            getStatistics().overrideI18NValues(keyPrefix, bundle, metric);
        }

        //Handle string based metric values
        StatisticsLabels statLabels = metric != null && metric.getMetadata() != null ? metric.getMetadata().getStatisticsLabels() : null;


        if (statLabels != null) {
            MetricStatistics stats = getStatistics();

            if (statLabels != null && stats != null) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Adjust stat labels {} for stats {}", statLabels, stats);
                }

                //Set each label's type from the matching statistics getter; labels without a value are cleared
                statLabels.keySet().forEach(labelName -> {
                    try {
                        StatisticLabel label = statLabels.get(labelName);
                        // Builds the getter name from the label key; for example, key "average"
                        // calls getAverage() on the statistics object. A key with no such public
                        // getter ends in NoSuchMethodException, which is logged, and that label is
                        // left unchanged.
                        Object value = stats.getClass().getMethod("get" + StringUtils.capitalize(labelName)).invoke(stats);

                        if (getLog().isTraceEnabled()) {
                            getLog().trace("Adjusting statistic label for {}({}), value is {}", labelName, label, value);
                        }

                        // A value that is neither a Number nor a String leaves the label as it is.
                        // A null label or a null statistic value sends the label to the else
                        // branch.
                        if (label != null && value != null) {
                            if (value instanceof Number) {
                                label.setType(StatisticLabel.StatisticType.NUMBER);
                            } else if (value instanceof String) {
                                label.setType(StatisticLabel.StatisticType.STRING);
                                // String statistics have no numeric precision, so any precision
                                // carried over from a numeric label is dropped.
                                label.setPrecision(null);
                            }
                        } else {
                            // The key stays in the labels, but its label becomes null, so a
                            // statistic with no value shows no label.
                            statLabels.put(labelName, null);
                        }
                    } catch (NoSuchMethodException ex) {
                        getLog().warn("Failed to check stat label type change", ex);
                    } catch (IllegalAccessException ex) {
                        getLog().warn("Failed to check stat label type change", ex);
                    } catch (InvocationTargetException ex) {
                        getLog().warn("Failed to check stat label type change", ex);
                    }
                });
            }
        }
    }

    /**
     * Only writes a trace log entry; the localization work is done in the three-argument overload.
     */
    public void overrideI18NValues(String keyPrefix, ResourceBundle bundle) throws MissingResourceException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Initializing I18N values, keyPrefix: {}", keyPrefix);
        }
    }

    @Override
    public String toString() {
        // rowData and seriesTotal are left out of this text.
        return "MetricData{" + "title='" + title + '\'' + ", units='" + units + '\'' + ", order=" + order + ", severity=" + severity + ", series=" + series + ", value=" + value + ", stats=" +
               statistics + ", start=" + start + '}';
    }
}
