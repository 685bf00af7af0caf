/*
 * Holds a host record: its name, the source system's identifier as text, a string map of hardware
 * facts, and creation, update and delete timestamps. The converting constructor copies a vms Host,
 * storing only the hardware values that are present or positive, each as text under a Hardware
 * constant's name.
 */
package com.selvirio.stratusphere.model.host;

import com.selvirio.objectbase.Auditable;
import com.selvirio.objectbase.SoftDeletable;
import com.selvirio.stratusphere.model.vms.AbstractNamedImportable;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Host extends AbstractNamedImportable<Serializable, String> implements Auditable, SoftDeletable {
	
	/**
	 * Keys are Hardware constant names and values are text, so numeric entries must be parsed by
	 * readers; this stays null after the no-argument constructor.
	 */
	private Map<String, String> hardwareInformation;
	
	private Date creationTime;
    private Date updateTime;
	private Date deleteTime;
    
    /**
     * Holds the source host's id as text, or null when that id is null.
     */
    private String virtualManagementSystemId;

	public static enum Hardware{
		VENDOR, 
		MODEL,
		MEMORY_GB,
		CPU_SOCKET_COUNT,
		CPU_CORE_COUNT,
		CPU_SPEED_MHZ,
	}
	
	public Host(){ }
	
	public Host(final com.selvirio.stratusphere.model.vms.Host vmHost){
		this.setName(vmHost.getName());
		this.setVirtualManagementSystemId(vmHost.getId() != null ? vmHost.getId().toString() : null);
		final Map<String, String> hwInfo = new HashMap<>();
		// The map is attached before it is filled, so the puts below land in the stored map.
		this.setHardwareInformation(hwInfo);
		if(StringUtils.isNotEmpty(vmHost.getVendor())){
			hwInfo.put(Hardware.VENDOR.name(), vmHost.getVendor());
		}
		if(StringUtils.isNotEmpty(vmHost.getModel())){
			hwInfo.put(Hardware.MODEL.name(), vmHost.getModel());
		}
		// Kilobytes become gigabytes by dividing by 1024*1024, e.g. 16777216 KB gives "16.0"; zero
		// or negative sizes are skipped, so a missing key means no value was given.
		if(vmHost.getMemorySizeKb() > 0){
			hwInfo.put(Hardware.MEMORY_GB.name(), Double.toString(vmHost.getMemorySizeKb() / (1024d*1024d)));
		}
		if(vmHost.getCpuSpeedMhz() > 0){
			// Float.toString renders 2400 MHz as "2400.0".
			hwInfo.put(Hardware.CPU_SPEED_MHZ.name(), Float.toString(vmHost.getCpuSpeedMhz()));
		}
		if(vmHost.getNumberCpuCores() > 0){
			hwInfo.put(Hardware.CPU_CORE_COUNT.name(), Integer.toString(vmHost.getNumberCpuCores()));
		}
		if(vmHost.getNumberCpuSockets() > 0){
			hwInfo.put(Hardware.CPU_SOCKET_COUNT.name(), Integer.toString(vmHost.getNumberCpuSockets()));
		}
	}

	public String getVirtualManagementSystemId() {
		return virtualManagementSystemId;
	}

	public void setVirtualManagementSystemId(String virtualManagementSystemId) {
		this.virtualManagementSystemId = virtualManagementSystemId;
	}

	public Map<String, String> getHardwareInformation() {
		return hardwareInformation;
	}

	public void setHardwareInformation(Map<String, String> hardwareInformation) {
		this.hardwareInformation = hardwareInformation;
	}

	@Override
	public Date getCreationTime() {
		return creationTime;
	}

	@Override
	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}

	@Override
	public Date getUpdateTime() {
		return updateTime;
	}

	@Override
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	@Override
	public Date getDeleteTime() {
		return deleteTime;
	}

	@Override
	public void setDeleteTime(Date deleteTime) {
		this.deleteTime = deleteTime;
	}
}
