/*
 * Host model that can sit under a parent object, recording vendor, model, CPU sockets, cores,
 * clock speed, memory in kilobytes and the datastores it uses. Unlike VirtualMachine, its numeric
 * fields are primitives, so an unset value reads as 0 rather than null.
 */
package com.selvirio.stratusphere.model.vms;

import java.util.Collection;

public class Host extends AbstractGroupableVirtualObject {
	private String vendor;
	private String model;
	/**
	 * Sockets and cores are set separately; nothing here derives one from the other or checks that
	 * they fit together.
	 */
	private int numberCpuSockets;
	private int numberCpuCores;
	private float cpuSpeedMhz;
	private long memorySizeKb;
	private Collection<Datastore> datastores;

	public Collection<Datastore> getDatastores() {
		return datastores;
	}

	/**
	 * The given collection is kept as the same reference, so later changes made through it show up
	 * here.
	 */
	public void setDatastores(Collection<Datastore> datastores) {
		this.datastores = datastores;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public int getNumberCpuSockets() {
		return numberCpuSockets;
	}

	public void setNumberCpuSockets(int numberCpuSockets) {
		this.numberCpuSockets = numberCpuSockets;
	}

	public int getNumberCpuCores() {
		return numberCpuCores;
	}

	public void setNumberCpuCores(int numberCpuCores) {
		this.numberCpuCores = numberCpuCores;
	}

	public float getCpuSpeedMhz() {
		return cpuSpeedMhz;
	}

	public void setCpuSpeedMhz(float cpuSpeedMhz) {
		this.cpuSpeedMhz = cpuSpeedMhz;
	}

	public long getMemorySizeKb() {
		return memorySizeKb;
	}

	public void setMemorySizeKb(long memorySizeKb) {
		this.memorySizeKb = memorySizeKb;
	}

}
