/*
 * Pairs a partition path with its usage figures, read from a map's path and usage entries.
 */
package com.selvirio.stratusphere.internal.stats.model.appliance;

import java.util.Map;

public class PartitionInfo {

	private String Path;
	private MemoryInfo Usage;
	
	public PartitionInfo() {
		
	}
	
	public PartitionInfo(Map<String, ?> partitionInfo) {
		// A missing path becomes the text "null".
		this.Path = String.valueOf(partitionInfo.get("path"));
		// The usage entry must be a map with the same keys MemoryInfo reads.
		this.Usage = new MemoryInfo((Map<String, ?>) partitionInfo.get("usage"));
	}

	public String getPath() {
		return Path;
	}

	public void setPath(String path) {
		Path = path;
	}

	public MemoryInfo getUsage() {
		return Usage;
	}

	public void setUsage(MemoryInfo usage) {
		Usage = usage;
	}
}
