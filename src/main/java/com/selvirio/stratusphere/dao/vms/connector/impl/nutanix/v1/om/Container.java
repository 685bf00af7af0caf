/*
 * Holds one storage-container record, with a getter and setter for each field and no logic of its
 * own. Every field has a boxed or collection type, so any value that was never set reads as null.
 * The class keeps an id and a containerUuid as separate fields. getId, required by
 * Identifiable<String>, returns id.
 */
package com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om;

import com.selvirio.objectbase.Identifiable;

import java.util.List;
import java.util.Map;

public class Container extends AbstractNamedEntity implements Identifiable<String> {

	/**
	 * Long rather than long, so a missing value stays null instead of becoming 0; callers must
	 * check for null before unboxing.
	 */
	private Long maxCapacity;
	
	private Long advertisedCapacity;
	
	private String clusterUuid;
	
	private Integer compressionDelayInSecs;
	
	private Boolean compressionEnabled;
	
	private String containerUuid;
	
	/**
	 * Maps String keys to Integer values; both the getter and the setter pass the map by
	 * reference, without copying it.
	 */
	private Map<String, Integer> downMigrateTimesInSecs;
	
	private String erasureCode;
	
	private Integer erasureCodeDelaySecs;
	
	/**
	 * Separate from containerUuid; only this field backs getId.
	 */
	private String id;
	
	private String ilmPolicy;
	
	private Map<String, String> mappedRemoteContainers;
	
	private Boolean markedForRemoval;
	
	private List<String> nfsWhitelist;
	
	private Boolean nfsWhitelistInherited;
	
	private Integer oplogReplicationFactor;
	
	private List<String> randomIoPreference;
	
	private Integer replicationFactor;
	
	private List<String> seqIoPreference;
	
	/**
	 * Both stats and usageStats keep their values as String, so callers must parse any numeric
	 * reading themselves.
	 */
	private Map<String, String> stats;
	
	private String storagePoolId;
	
	private String storagePoolUuid;
	
	/**
	 * Float, unlike the Long capacity fields, so this field and the next can hold fractional
	 * values.
	 */
	private Float totalExplicitReservedCapacity;
	
	private Float totalImplicitReservedCapacity;
	
	private Map<String, String> usageStats;
	
	private List<String> vstoreNameList;

	public Long getMaxCapacity() {
		return maxCapacity;
	}

	/**
	 * Each setter stores the argument directly, including null, and does no validation.
	 */
	public void setMaxCapacity(Long maxCapacity) {
		this.maxCapacity = maxCapacity;
	}

	public Long getAdvertisedCapacity() {
		return advertisedCapacity;
	}

	public void setAdvertisedCapacity(Long advertisedCapacity) {
		this.advertisedCapacity = advertisedCapacity;
	}

	public String getClusterUuid() {
		return clusterUuid;
	}

	public void setClusterUuid(String clusterUuid) {
		this.clusterUuid = clusterUuid;
	}

	public Integer getCompressionDelayInSecs() {
		return compressionDelayInSecs;
	}

	public void setCompressionDelayInSecs(Integer compressionDelayInSecs) {
		this.compressionDelayInSecs = compressionDelayInSecs;
	}

	/**
	 * Returns Boolean rather than boolean, so it gives null when unset, and if
	 * (c.isCompressionEnabled()) then throws NullPointerException. isMarkedForRemoval and
	 * isNfsWhitelistInherited behave the same way.
	 */
	public Boolean isCompressionEnabled() {
		return compressionEnabled;
	}

	public void setCompressionEnabled(Boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}

	public String getContainerUuid() {
		return containerUuid;
	}

	public void setContainerUuid(String containerUuid) {
		this.containerUuid = containerUuid;
	}

	public Map<String, Integer> getDownMigrateTimesInSecs() {
		return downMigrateTimesInSecs;
	}

	public void setDownMigrateTimesInSecs(Map<String, Integer> downMigrateTimesInSecs) {
		this.downMigrateTimesInSecs = downMigrateTimesInSecs;
	}

	public String getErasureCode() {
		return erasureCode;
	}

	public void setErasureCode(String erasureCode) {
		this.erasureCode = erasureCode;
	}

	public Integer getErasureCodeDelaySecs() {
		return erasureCodeDelaySecs;
	}

	public void setErasureCodeDelaySecs(Integer erasureCodeDelaySecs) {
		this.erasureCodeDelaySecs = erasureCodeDelaySecs;
	}

	/**
	 * Returns id even when only containerUuid was set; in that case the result is null.
	 */
	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIlmPolicy() {
		return ilmPolicy;
	}

	public void setIlmPolicy(String ilmPolicy) {
		this.ilmPolicy = ilmPolicy;
	}

	public Map<String, String> getMappedRemoteContainers() {
		return mappedRemoteContainers;
	}

	public void setMappedRemoteContainers(Map<String, String> mappedRemoteContainers) {
		this.mappedRemoteContainers = mappedRemoteContainers;
	}

	public Boolean isMarkedForRemoval() {
		return markedForRemoval;
	}

	public void setMarkedForRemoval(Boolean markedForRemoval) {
		this.markedForRemoval = markedForRemoval;
	}

	/**
	 * Returns the stored list itself, so changes made through it alter this Container.
	 */
	public List<String> getNfsWhitelist() {
		return nfsWhitelist;
	}

	public void setNfsWhitelist(List<String> nfsWhitelist) {
		this.nfsWhitelist = nfsWhitelist;
	}

	public Boolean isNfsWhitelistInherited() {
		return nfsWhitelistInherited;
	}

	public void setNfsWhitelistInherited(Boolean nfsWhitelistInherited) {
		this.nfsWhitelistInherited = nfsWhitelistInherited;
	}

	public Integer getOplogReplicationFactor() {
		return oplogReplicationFactor;
	}

	public void setOplogReplicationFactor(Integer oplogReplicationFactor) {
		this.oplogReplicationFactor = oplogReplicationFactor;
	}

	public List<String> getRandomIoPreference() {
		return randomIoPreference;
	}

	public void setRandomIoPreference(List<String> randomIoPreference) {
		this.randomIoPreference = randomIoPreference;
	}

	public Integer getReplicationFactor() {
		return replicationFactor;
	}

	public void setReplicationFactor(Integer replicationFactor) {
		this.replicationFactor = replicationFactor;
	}

	public List<String> getSeqIoPreference() {
		return seqIoPreference;
	}

	public void setSeqIoPreference(List<String> seqIoPreference) {
		this.seqIoPreference = seqIoPreference;
	}

	/**
	 * Returns the stored map itself, or null if it was never set.
	 */
	public Map<String, String> getStats() {
		return stats;
	}

	public void setStats(Map<String, String> stats) {
		this.stats = stats;
	}

	public String getStoragePoolId() {
		return storagePoolId;
	}

	public void setStoragePoolId(String storagePoolId) {
		this.storagePoolId = storagePoolId;
	}

	public String getStoragePoolUuid() {
		return storagePoolUuid;
	}

	public void setStoragePoolUuid(String storagePoolUuid) {
		this.storagePoolUuid = storagePoolUuid;
	}

	public Float getTotalExplicitReservedCapacity() {
		return totalExplicitReservedCapacity;
	}

	public void setTotalExplicitReservedCapacity(Float totalExplicitReservedCapacity) {
		this.totalExplicitReservedCapacity = totalExplicitReservedCapacity;
	}

	public Float getTotalImplicitReservedCapacity() {
		return totalImplicitReservedCapacity;
	}

	public void setTotalImplicitReservedCapacity(Float totalImplicitReservedCapacity) {
		this.totalImplicitReservedCapacity = totalImplicitReservedCapacity;
	}

	public Map<String, String> getUsageStats() {
		return usageStats;
	}

	public void setUsageStats(Map<String, String> usageStats) {
		this.usageStats = usageStats;
	}

	public List<String> getVstoreNameList() {
		return vstoreNameList;
	}

	public void setVstoreNameList(List<String> vstoreNameList) {
		this.vstoreNameList = vstoreNameList;
	}
}
