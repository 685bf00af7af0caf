package com.selvirio.stratusphere.api.overview.om;

/**
 * An object containing evaluated {@link Metric} data.
 *
 * @param <T> the type of the object.
 * @deprecated Use {@link MetricObject} instead.
 */
@Deprecated
public interface MetricDataValue<T> extends MetricObject<T> {
}
