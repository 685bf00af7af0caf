/*
 * Legend labels keyed by name. clone copies the map and clones each label. override puts a clone
 * of every source label, replacing labels with the same key and keeping all other keys; a null
 * source does nothing.
 */
package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MetricLegend extends HashMap<String, LegendLabel> implements MetricObject<MetricLegend> {

    @Override
    public MetricLegend clone() {
        MetricLegend ml = new MetricLegend();

        if (size() > 0) {
            forEach((s, legendLabel) -> {
                LegendLabel label = ml.put(s, legendLabel.clone());
            });
        }

        return ml;
    }

    @Override
    public void override(MetricLegend src) {
        if (src != null) {
            src.forEach((s, legendLabel) -> {
                LegendLabel label = put(s, legendLabel.clone());
            });
        }
    }
}
