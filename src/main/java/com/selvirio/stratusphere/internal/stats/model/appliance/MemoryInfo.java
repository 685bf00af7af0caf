/*
 * Holds total, used and free sizes in megabytes along with used and free percentages;
 * PartitionInfo reuses it for partition usage.
 */
package com.selvirio.stratusphere.internal.stats.model.appliance;

import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class MemoryInfo {
	private float TotalMb;
	private float UsedMb;
	private float UsedPercent;
	private float FreePercent;
	private float FreeMb;
	
	public MemoryInfo() {
		
	}

	/**
	 * Each field is read from its own key and nothing is derived, so with totalMb "2048" and
	 * usedMb "512" but no usedPercent, UsedPercent stays 0 rather than 25; missing keys and
	 * unparseable text both give 0.
	 */
	public MemoryInfo(Map<String, ?> info) {
		if(info.get("totalMb") != null) {
			this.TotalMb = NumberUtils.toFloat(info.get("totalMb").toString());
		}
		if(info.get("usedMb") != null) {
			this.UsedMb = NumberUtils.toFloat(info.get("usedMb").toString());
		}
		if(info.get("usedPercent") != null) {
			this.UsedPercent = NumberUtils.toFloat(info.get("usedPercent").toString());
		}
		if(info.get("freePercent") != null) {
			this.FreePercent = NumberUtils.toFloat(info.get("freePercent").toString());
		}
		if(info.get("freeMb") != null) {
			this.FreeMb = NumberUtils.toFloat(info.get("freeMb").toString());
		}
	}
	
	public float getTotalMb() {
		return TotalMb;
	}
	public void setTotalMb(float totalMb) {
		TotalMb = totalMb;
	}
	public float getUsedMb() {
		return UsedMb;
	}
	public void setUsedMb(float usedMb) {
		UsedMb = usedMb;
	}
	public float getUsedPercent() {
		return UsedPercent;
	}
	public void setUsedPercent(float usedPercent) {
		UsedPercent = usedPercent;
	}
	public float getFreePercent() {
		return FreePercent;
	}
	public void setFreePercent(float freePercent) {
		FreePercent = freePercent;
	}
	public float getFreeMb() {
		return FreeMb;
	}
	public void setFreeMb(float freeMb) {
		FreeMb = freeMb;
	}
}
