/*
 * Holds the one, five and fifteen minute load averages, filled from a map through the setters.
 */
package com.selvirio.stratusphere.internal.stats.model.appliance;

import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class LoadInfo {
	private float Load1Min;
	private float Load5Min;
	private float Load15Min;
	
	public LoadInfo() {
		
	}

	/**
	 * Each present key is converted through its toString and NumberUtils.toFloat, so "0.75"
	 * becomes 0.75f and unparseable text becomes 0; missing keys leave the field at 0.
	 */
	public LoadInfo(Map<String, ?> info) {
		if(info.get("load1Min") != null) {
			setLoad1Min(NumberUtils.toFloat(info.get("load1Min").toString()));
		}
		if(info.get("load5Min") != null) {
			setLoad5Min(NumberUtils.toFloat(info.get("load5Min").toString()));
		}
		if(info.get("load15Min") != null) {
			setLoad15Min(NumberUtils.toFloat(info.get("load15Min").toString()));
		}
	}
	
	public float getLoad1Min() {
		return Load1Min;
	}
	public void setLoad1Min(float load1Min) {
		Load1Min = load1Min;
	}
	public float getLoad5Min() {
		return Load5Min;
	}
	public void setLoad5Min(float load5Min) {
		Load5Min = load5Min;
	}
	public float getLoad15Min() {
		return Load15Min;
	}
	public void setLoad15Min(float load15Min) {
		Load15Min = load15Min;
	}
}
