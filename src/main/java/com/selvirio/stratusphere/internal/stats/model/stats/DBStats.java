/*
 * Adds database retention settings to the shared appliance figures: detail retention days, rollup
 * days and whether rollup is on.
 */
package com.selvirio.stratusphere.internal.stats.model.stats;

public class DBStats extends AbstractApplianceStats {
	private int retentionDetailDays;
	private int rollupDays;
	/**
	 * Read through isRollupStatus, which StatsResponse copies into DBRetentionRollupStatus.
	 */
	private boolean rollupStatus;

	public int getRetentionDetailDays() {
		return retentionDetailDays;
	}

	public void setRetentionDetailDays(int retentionDetailDays) {
		this.retentionDetailDays = retentionDetailDays;
	}

	public int getRollupDays() {
		return rollupDays;
	}

	public void setRollupDays(int rollupDays) {
		this.rollupDays = rollupDays;
	}

	public boolean isRollupStatus() {
		return rollupStatus;
	}

	public void setRollupStatus(boolean rollupStatus) {
		this.rollupStatus = rollupStatus;
	}
	
}
