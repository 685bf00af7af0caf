/*
 * Carries the license status that the status endpoint writes as JSON. NON_NULL drops only boxed
 * fields left null; the primitive limits, counts and valid flag are always written, as 0 or false
 * when unset.
 */
package com.selvirio.stratusphere.api.license.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

@JsonInclude(Include.NON_NULL)
public class LicenseStatus {
	
	public static enum Type {
		NAMED,
		CONCURRENT,
		AWS
	}

	public boolean valid;
	public long expiresAt;
	public long maxUsers;
	public long curUsers;
	public long maxMachines;
	public long curMachines;
	public long maxStations;
	public long curStations;
	public Type type;
	/**
	 * These boxed values are copied from license and global-options getters and are left out of
	 * the JSON whenever a getter returns null.
	 */
	public Integer lastActiveCount;
	public Float activeCountAverage;
	public Integer activeCountMin;
	public Integer activeCountMax;
	public Integer concurrentViolationStage;
	public Integer concurrentViolationDaysTotal; //Total days 
	public Integer concurrentViolationDays; //Number of days in violation mode
	public Integer unackedViolationCount;
	
}
