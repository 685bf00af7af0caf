/*
 * Chart series keyed by name, each mapped to a detail object, plus a total that is not written to
 * JSON. clone copies every entry and clones each detail. override merges: a key missing here takes
 * a clone of the source detail, an existing detail is overridden in place, and keys found only
 * here are kept.
 */
package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.util.HashMap;

public class MetricDataSeries extends HashMap<String, MetricDataSeriesDetail> implements MetricObject<MetricDataSeries> {

    @JsonIgnore
    private BigDecimal seriesTotal;

    @Override
    public MetricDataSeries clone() {
        MetricDataSeries ns = new MetricDataSeries();
        ns.setValues(this, true);
        return ns;
    }

    private void setValues(MetricDataSeries mds, boolean overrideAll) {
        if (mds == null) {
            throw new IllegalArgumentException("Source cannot be null");
        }

        mds.keySet().stream().forEach(k -> {
            MetricDataSeriesDetail sDetails = mds.get(k);
            MetricDataSeriesDetail tDetails = get(k);

            // For a new key, a null source detail is stored as null; it never clears a detail that
            // already exists.
            if (overrideAll || tDetails == null) {
                put(k, sDetails != null ? sDetails.clone() : null);
            } else {
                if (tDetails != null && sDetails != null) {
                    tDetails.override(sDetails);
                }
            }
        });

        // Source {a, b} over target {b, c} gives {a, b, c}, with b merged; the total is replaced
        // only when the source's total is not null.
        if (overrideAll || mds.getSeriesTotal() != null) {
            setSeriesTotal(mds.getSeriesTotal());
        }
    }

    @Override
    public void override(MetricDataSeries src) {
        setValues(src, false);
    }

    public BigDecimal getSeriesTotal() {
        return seriesTotal;
    }

    public void setSeriesTotal(BigDecimal seriesTotal) {
        this.seriesTotal = seriesTotal;
    }
}
