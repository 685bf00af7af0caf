/*
 * Holds one CPU's id and usage percentage; the map constructor reads cpuId and percentUsed only
 * when they are present and leaves absent ones at zero.
 */
package com.selvirio.stratusphere.internal.stats.model.appliance;

import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class CPUInfo {
	private int CPUId;
	private float PercentUsed;

	public CPUInfo() {
		
	}

	public CPUInfo(Map<String, ?> info) {
		if(info.get("cpuId") != null) {
			this.CPUId = NumberUtils.toInt(info.get("cpuId").toString(), 0);
		}
		if(info.get("percentUsed") != null) {
			// Text that does not parse as a number, such as "n/a", becomes 0.
			this.PercentUsed = NumberUtils.toFloat(info.get("percentUsed").toString());
		}
	}
	
	public int getCPUId() {
		return CPUId;
	}
	
	public void setCPUId(int cPUId) {
		CPUId = cPUId;
	}
	
	public float getPercentUsed() {
		return PercentUsed;
	}
	
	public void setPercentUsed(float percentUsed) {
		PercentUsed = percentUsed;
	}
}
