/*
 * Builds an appliance status snapshot from a loosely typed map, turning each nested map into a
 * CPUInfo, MemoryInfo, PartitionInfo or LoadInfo object. The map constructor reads the keys type,
 * platform, version, cpuInfo, memoryInfo, partitionInfo and loadInfo and passes each value through
 * its setter, so the conversion rules live in the setters.
 */
package com.selvirio.stratusphere.internal.stats.model.appliance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

public class ApplianceStatus {
	private ApplianceType Type;
	private AppliancePlatform platform;
	private String Version;
	private Collection<CPUInfo> CPUInfo;
	private MemoryInfo MemoryInfo;
	private Collection<PartitionInfo> PartitionInfo;
	private LoadInfo LoadInfo;
	
	/**
	 * Starts with empty lists and zeroed info objects so those getters return objects rather than
	 * null; type, platform and version stay null.
	 */
	public ApplianceStatus() {
		this.CPUInfo = new ArrayList<>();
		this.MemoryInfo = new MemoryInfo();
		this.PartitionInfo = new ArrayList<>();
		this.LoadInfo = new LoadInfo();
	}

	public ApplianceStatus(Map<String, ?> map) {
		Object value = null;
		// The type value must be the exact name of an ApplianceType constant, or valueOf throws
		// IllegalArgumentException; a missing key becomes the text "null" and throws too.
		setType(ApplianceType.valueOf(String.valueOf(map.get("type"))));
		value = map.get("platform");
		// A missing platform gives UNKNOWN; otherwise the text after PLATFORM_ picks the constant,
		// so "PLATFORM_AWS" yields AWS.
		setPlatform(value != null ? AppliancePlatform.fromStatus(value.toString()) : AppliancePlatform.UNKNOWN);
		setVersion(String.valueOf(map.get("version")));
		setCPUInfo((Collection<Map<String, ?>>) map.get("cpuInfo"));
		setMemoryInfo((Map<String, ?>) map.get("memoryInfo"));
		setPartitionInfo((Collection<Map<String, ?>>) map.get("partitionInfo"));
		setLoadInfo((Map<String, ?>) map.get("loadInfo"));
	}
	
	public AppliancePlatform getPlatform() {
		return platform;
	}

	public void setPlatform(AppliancePlatform platform) {
		this.platform = platform;
	}

	public Collection<CPUInfo> getCPUInfo() {
		return CPUInfo;
	}
	/**
	 * Takes raw maps, not CPUInfo objects, and builds a new list with one CPUInfo per map; null
	 * gives an empty list.
	 */
	public void setCPUInfo(Collection<Map<String, ?>> CPUInfo) {
		if(CPUInfo != null) { 
			this.CPUInfo = CPUInfo.stream()
					.map(CPUInfo::new)
					.collect(Collectors.toList());
		} else {
			this.CPUInfo = new ArrayList<>();
		}
	}
	public ApplianceType getType() {
		return Type;
	}
	public void setType(ApplianceType type) {
		Type = type;
	}
	public String getVersion() {
		return Version;
	}
	public void setVersion(String version) {
		Version = version;
	}
	public MemoryInfo getMemoryInfo() {
		return MemoryInfo;
	}
	public void setMemoryInfo(Map<String, ?> memoryInfo) {
		MemoryInfo = new MemoryInfo(memoryInfo);
	}
	public Collection<PartitionInfo> getPartitionInfo() {
		return PartitionInfo;
	}
	public void setPartitionInfo(Collection<Map<String, ?>> partitionInfo) {
		if(partitionInfo != null) {
			this.PartitionInfo = partitionInfo.stream()
					.map(PartitionInfo::new)
					.collect(Collectors.toList());
		} else {
			this.PartitionInfo = new ArrayList<>();
		}
		
	}
	public LoadInfo getLoadInfo() {
		return LoadInfo;
	}
	public void setLoadInfo(Map<String, ?> loadInfo) {
		LoadInfo = new LoadInfo(loadInfo);
	}
}
