/*
 * Holds one series entry and meets the MetricObject copy-and-merge contract. clone gives a copy
 * with its own id list. override merges another entry's non-null fields into this one. Null fields
 * are left out of the JSON.
 */
package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a data series: its value, its place in the series and the identifiers of the objects counted.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MetricDataSeriesDetail implements MetricObject<MetricDataSeriesDetail> {

    private Short position;
    private BigDecimal value;
    /**
     * May be null, and is then omitted from the JSON like the other fields.
     */
    private List<Serializable> ids;

    public MetricDataSeriesDetail() {
    }

    public MetricDataSeriesDetail(Short position, BigDecimal value, List<Serializable> ids) {
        this.position = position;
        this.value = value;
        this.ids = ids;
    }

    public Short getPosition() {
        return position;
    }

    public void setPosition(Short position) {
        this.position = position;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public List<Serializable> getIds() {
        return ids;
    }

    public void setIds(List<Serializable> ids) {
        this.ids = ids;
    }

    @Override
    public MetricDataSeriesDetail clone() {
        // The id list is copied, so adding to the clone's ids leaves this entry's list unchanged;
        // Short and BigDecimal are immutable, so sharing them is enough, and a null list stays
        // null.
        return new MetricDataSeriesDetail(position, value, ids != null ? new ArrayList<>(ids) : null);
    }

    @Override
    public void override(MetricDataSeriesDetail src) {
        if (src.getPosition() != null) {
            setPosition(src.getPosition());
        }
        if (src.getValue() != null) {
            setValue(src.getValue());
        }
        if (src.getIds() != null) {
            setIds(new ArrayList<>(src.getIds()));
        }
    }

    @Override
    public String toString() {
        return "MetricDataSeriesDetail{" + "position=" + position + ", value=" + value + ", ids=" + ids + '}';
    }
}
