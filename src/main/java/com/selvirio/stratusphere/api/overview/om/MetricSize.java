/*
 * Has no fields, yet meets the MetricObject contract: clone returns a fresh empty instance and
 * override does nothing.
 */
package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Size information for a metric.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MetricSize implements MetricObject<MetricSize> {

    @Override
    public MetricSize clone() {
        return new MetricSize();
    }

    @Override
    public void override(MetricSize src) {
    }
}
