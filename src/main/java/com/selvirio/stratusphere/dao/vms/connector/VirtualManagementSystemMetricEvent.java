/*
 * Event carrying a collection of performance metrics for one virtual object over a time period,
 * alongside the system reference from the base event.
 */
package com.selvirio.stratusphere.dao.vms.connector;

import com.selvirio.stratusphere.model.vms.AbstractVirtualObject;

import java.util.Collection;
import java.util.Date;

public class VirtualManagementSystemMetricEvent extends AbstractVirtualManagementSystemEvent {

	private AbstractVirtualObject object;
	private Collection<PerformanceMetric> metrics;
	/**
	 * Neither the array's length nor the order of its dates is checked here, so callers must agree
	 * on both.
	 */
	private Date[] metricPeriod;

	public AbstractVirtualObject getObject() {
		return object;
	}

	public void setObject(AbstractVirtualObject object) {
		this.object = object;
	}

	public Collection<PerformanceMetric> getMetrics() {
		return metrics;
	}

	public void setMetrics(Collection<PerformanceMetric> metrics) {
		this.metrics = metrics;
	}

	public Date[] getMetricPeriod() {
		return metricPeriod;
	}

	public void setMetricPeriod(Date[] metricPeriod) {
		this.metricPeriod = metricPeriod;
	}

}
