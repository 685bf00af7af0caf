/*
 * Describes a metric with info text, a type, a size and lists of recommendations keyed by name,
 * and leaves null fields out of JSON. clone runs setValues with overrideAll true. override runs it
 * with false, so only source values that are not null are applied, and an existing size is merged
 * rather than replaced.
 */
package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MetricDetails implements MetricObject<MetricDetails> {

    /**
     * Information for the metric
     */
    private String info;

    /**
     * Type of the category
     */
    private MetricType type;

    /**
     * Size information for the metric
     */
    private MetricSize size;

    /**
     * Map of recommendations for this category
     */
    private Map<String, List<String>> recommendations;

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public MetricType getType() {
        return type;
    }

    public void setType(MetricType type) {
        this.type = type;
    }

    public MetricSize getSize() {
        return size;
    }

    public void setSize(MetricSize size) {
        this.size = size;
    }

    public Map<String, List<String>> getRecommendations() {
        return recommendations;
    }

    public void setRecommendations(Map<String, List<String>> recommendations) {
        this.recommendations = recommendations;
    }

    @Override
    public MetricDetails clone() {
        MetricDetails details = new MetricDetails();
        details.setValues(this, true);
        return details;
    }

    /**
     * Sets values from the source object.
     *
     * @param details Source details to override
     * @param overrideAll Override all values in this object
     */
    private void setValues(MetricDetails details, boolean overrideAll) {
        // The source must not be null; the null checks on its fields follow from this.
        if (details == null) {
            throw new IllegalArgumentException("Source cannot be null");
        }

        if (overrideAll || details.getInfo() != null) {
            setInfo(details.getInfo());
        }

        if (overrideAll || details.getType() != null) {
            setType(details.getType());
        }

        // When a size already exists and overrideAll is false, the size is merged through override
        // instead of being replaced by a clone.
        if (overrideAll || getSize() == null) {
            setSize(details.getSize() != null ? details.getSize().clone() : null);
        } else {
            if (getSize() != null && details.getSize() != null) {
                getSize().override(details.getSize());
            }
        }

        // Recommendations are replaced as a whole, not merged: source {a:[x]} over target {b:[y]}
        // leaves {a:[x]}. Each list is copied into a new ArrayList, so changing the copy's lists
        // leaves the source's lists unchanged.
        if (overrideAll || details.getRecommendations() != null) {
            if (details.getRecommendations() != null) {
                setRecommendations(new HashMap<>(details.getRecommendations().size()));
                details.getRecommendations().keySet().stream().forEach(k -> {
                    getRecommendations().put(k, new ArrayList<>(details.getRecommendations().get(k)));
                });
            } else {
                setRecommendations(null);
            }
        }
    }

    /**
     * Override this object with values from the source.
     *
     * @param src Source object
     */
    @Override
    public void override(MetricDetails src) {
        setValues(src, false);
    }

    @Override
    public String toString() {
        return "MetricDetails{" + "info='" + info + '\'' + ", type=" + type + ", size=" + size + ", recommendations=" + recommendations + '}';
    }
}
