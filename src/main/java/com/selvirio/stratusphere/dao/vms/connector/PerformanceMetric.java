package com.selvirio.stratusphere.dao.vms.connector;

import java.util.Date;

/**
 * One sample of a performance counter of a virtual object.
 */
public class PerformanceMetric {

	private Date time;
	private String name;
	private Double value;
	/**
	 * Primitive, so an unset interval reads as 0, not null. NutanixMetricJob sets it to the sample
	 * interval in milliseconds.
	 */
	private long intervalTimeMs;
	private String instance;

	/**
	 * @return The end of the sampled interval.
	 */
	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	/**
	 * @return The counter name.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return The sampled value, null when there is none.
	 */
	public Double getValue() {
		return value;
	}

	public void setValue(Double value) {
		this.value = value;
	}

	/**
	 * @return The length of the sampled interval.
	 */
	public long getIntervalTimeMs() {
		return intervalTimeMs;
	}

	public void setIntervalTimeMs(long intervalTimeMs) {
		this.intervalTimeMs = intervalTimeMs;
	}

	/**
	 * @return The counter instance (e.g. a disk or CPU), empty or null for the whole object.
	 */
	public String getInstance() {
		return instance;
	}

	public void setInstance(String instance) {
		this.instance = instance;
	}
}
