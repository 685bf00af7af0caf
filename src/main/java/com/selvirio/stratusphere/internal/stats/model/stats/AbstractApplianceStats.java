/*
 * Holds resource figures shared by hub and database stats: a CPU count, plus RAM and database disk
 * as Float, which can stay null when unknown.
 */
package com.selvirio.stratusphere.internal.stats.model.stats;

public abstract class AbstractApplianceStats {
	private int cpuCount;
	private Float dbDisk;
	private Float ram;
	
	public int getCpuCount() {
		return cpuCount;
	}
	public void setCpuCount(int cpuCount) {
		this.cpuCount = cpuCount;
	}
	public Float getDbDisk() {
		return dbDisk;
	}
	public void setDbDisk(Float dbDisk) {
		this.dbDisk = dbDisk;
	}
	public Float getRam() {
		return ram;
	}
	public void setRam(Float ram) {
		this.ram = ram;
	}
}
