/*
 * Holds CID key usage and the callback and sampling frequencies that StatsResponse copies in.
 */
package com.selvirio.stratusphere.internal.stats.model.stats;

public class CIDStats {
	private int usedKeys;
	private int callbackFrequency;
	private int samplingFrequency;
	public int getUsedKeys() {
		return usedKeys;
	}
	public void setUsedKeys(int usedKeys) {
		this.usedKeys = usedKeys;
	}
	public int getCallbackFrequency() {
		return callbackFrequency;
	}
	public void setCallbackFrequency(int callbackFrequency) {
		this.callbackFrequency = callbackFrequency;
	}
	public int getSamplingFrequency() {
		return samplingFrequency;
	}
	public void setSamplingFrequency(int samplingFrequency) {
		this.samplingFrequency = samplingFrequency;
	}
	/**
	 * Copies the three int fields into a new object without calling Object.clone, so no Cloneable
	 * check applies and later changes to either copy leave the other untouched.
	 */
	@Override
	public CIDStats clone() {
		CIDStats newStats = new CIDStats();
		newStats.setCallbackFrequency(this.getCallbackFrequency());
		newStats.setSamplingFrequency(getSamplingFrequency());
		newStats.setUsedKeys(getUsedKeys());
		return newStats;
	}
}
