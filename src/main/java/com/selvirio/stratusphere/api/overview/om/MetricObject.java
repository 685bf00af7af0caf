package com.selvirio.stratusphere.api.overview.om;

import com.selvirio.objectbase.Overridable;

import java.io.Serializable;

/**
 * Base interface for metric objects.
 *
 * @param <T> type for the object
 */
public interface MetricObject<T> extends Serializable, Cloneable, Overridable<T> {

}
