/*
 * Holds one host record as a mutable bean with no logic beyond storage. It covers hardware and
 * firmware identity, hypervisor and management endpoints with their credentials, CPU, memory and
 * oplog sizing, maintenance and reboot state, and free-form stats maps. Every field is a reference
 * type and starts as null, so a value never supplied reads as null rather than zero or false. Each
 * accessor pair reads or writes one field without checks. getId exposes the uuid as the identity
 * Identifiable<String> asks for, so the uuid must be set before the host is used anywhere an id is
 * expected.
 */
package com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om;

import com.selvirio.objectbase.Identifiable;

import java.util.List;
import java.util.Map;

/**
 * Beyond what AbstractNamedEntity brings, the only behaviour here is getId reading uuid, so id and
 * uuid can never disagree.
 */
public class Host extends AbstractNamedEntity implements Identifiable<String> {
    /**
     * Board management and BIOS identity are four independent strings; nothing ties a model to its
     * version, so either may be set while the other stays null.
     */
    private String     bmcModel;
    private String     bmcVersion;
    private String     biosModel;
    private String     biosVersion;
    /**
     * Block location, model, model name and serial are kept verbatim with no parsing or format
     * checks.
     */
    private String     blockLocation;
    private String     blockModel;
    private String     blockModelName;
    private String     blockSerial;
    private String     hypervisorFullName;
    /**
     * Boolean values in a map mean a get can return null both for an absent key and for a key
     * mapped to null, so use containsKey when that difference matters. The accessor pair keeps the
     * capitalised field name in its method names.
     */
    private Map<String, Boolean>
                       KeyManagementDeviceToCertificateStatus;
    private String     clusterUuid;
    /**
     * Long rather than long, so an unreported boot time stays null; unboxing it into a primitive
     * without a null check throws NullPointerException.
     */
    private Long       bootTimeInUsecs;
    private String     cpuModel;
    /**
     * Frequency and capacity are stored separately; neither is derived from the other or from the
     * core and socket counts, so read the stored capacity instead of multiplying.
     */
    private Long       cpuFrequencyInHz;
    private Long       cpuCapacityInHz;
    /**
     * The default VHD and default VM locations each come as a location plus a container uuid and a
     * container id, kept side by side with no check that all three name the same container.
     */
    private String     defaultVhdLocation;
    private String     defaultVhdContainerUuid;
    private String     defaultVhdContainerId;
    private String     defaultVmLocation;
    private String     defaultVmContainerUuid;
    private String     defaultVmContainerId;
    private String     failoverClusterNodeState;
    private String     failoverClusterFqdn;
    /**
     * hasCsr, hostInMaintenanceMode, monitored and rebootPending are Boolean objects with three
     * states: true, false, and null when not reported. Testing a getter result directly in an if
     * unboxes it and throws on null.
     */
    private Boolean    hasCsr;
    /**
     * The reason is stored apart from the maintenance flag, so a reason can remain set after the
     * flag turns false.
     */
    private String     hostMaintenanceModeReason;
    private Boolean    hostInMaintenanceMode;
    private String     hypervisorAddress;
    /**
     * The list is held by reference: the setter stores the caller's list and the getter hands back
     * that same instance, so changes through either side show up in the host.
     */
    private List<String>
                       hostNicIds;
    /**
     * Hypervisor and IPMI user names, passwords and the hypervisor key are ordinary String fields,
     * passed in and handed back unchanged by their accessors.
     */
    private String     hypervisorUsername;
    private String     hypervisorType;
    private String     hypervisorState;
    private String     hypervisorPassword;
    private String     hypervisorKey;
    private String     managementServerName;
    private String     ipmiUsername;
    private String     ipmiPassword;
    private String     ipmiAddress;
    private String     metadataStoreStatusMessage;
    private String     metadataStoreStatus;
    /**
     * Null when the memory size was not supplied, not zero.
     */
    private Long       memoryCapacityInBytes;
    private Boolean    monitored;
    private Long       oplogDiskSize;
    /**
     * A Float, unlike the Long size above; the class derives neither value from the other.
     */
    private Float      oplogDiskPct;
    /**
     * The VM, thread, socket and core counts are stored exactly as given; no relation between
     * them, such as threads versus cores, and no sign is checked.
     */
    private Integer    numVMs;
    private Integer    numCpuThreads;
    private Integer    numCpuSockets;
    private Integer    numCpuCores;
    private String     vzoneName;
    /**
     * The only source for getId; while it is null the host's id is null too.
     */
    private String     uuid;
    /**
     * Both stats maps hold string values, so any numeric reading has to be parsed by the caller.
     * Like the NIC list, each map is shared by reference with whoever set or reads it.
     */
    private Map<String, String>
                       usageStats;
    private Map<String, String>
                       stats;
    private String     serviceVMId;
    private String     serviceVMExternalIP;
    private String     serial;
    private Boolean    rebootPending;


    public String getBmcModel() {
        return this.bmcModel;
    }

    public void setBmcModel(String bmcModel) {
        this.bmcModel = bmcModel;
    }

    public String getBmcVersion() {
        return this.bmcVersion;
    }

    public void setBmcVersion(String bmcVersion) {
        this.bmcVersion = bmcVersion;
    }

    public String getBiosModel() {
        return this.biosModel;
    }

    public void setBiosModel(String biosModel) {
        this.biosModel = biosModel;
    }

    public String getBiosVersion() {
        return this.biosVersion;
    }

    public void setBiosVersion(String biosVersion) {
        this.biosVersion = biosVersion;
    }

    public String getBlockLocation() {
        return this.blockLocation;
    }

    public void setBlockLocation(String blockLocation) {
        this.blockLocation = blockLocation;
    }

    public String getBlockModel() {
        return this.blockModel;
    }

    public void setBlockModel(String blockModel) {
        this.blockModel = blockModel;
    }

    public String getBlockModelName() {
        return this.blockModelName;
    }

    public void setBlockModelName(String blockModelName) {
        this.blockModelName = blockModelName;
    }

    public String getBlockSerial() {
        return this.blockSerial;
    }

    public void setBlockSerial(String blockSerial) {
        this.blockSerial = blockSerial;
    }

    public String getHypervisorFullName() {
        return this.hypervisorFullName;
    }

    public void setHypervisorFullName(String hypervisorFullName) {
        this.hypervisorFullName = hypervisorFullName;
    }

    public Map<String, Boolean> getKeyManagementDeviceToCertificateStatus() {
        return this.KeyManagementDeviceToCertificateStatus;
    }

    public void setKeyManagementDeviceToCertificateStatus(Map<String, Boolean> KeyManagementDeviceToCertificateStatus) {
        this.KeyManagementDeviceToCertificateStatus = KeyManagementDeviceToCertificateStatus;
    }

    public String getClusterUuid() {
        return this.clusterUuid;
    }

    public void setClusterUuid(String clusterUuid) {
        this.clusterUuid = clusterUuid;
    }

    /**
     * May return null; guard before arithmetic on the result.
     */
    public Long getBootTimeInUsecs() {
        return this.bootTimeInUsecs;
    }

    public void setBootTimeInUsecs(Long bootTimeInUsecs) {
        this.bootTimeInUsecs = bootTimeInUsecs;
    }

    public String getCpuModel() {
        return this.cpuModel;
    }

    public void setCpuModel(String cpuModel) {
        this.cpuModel = cpuModel;
    }

    public Long getCpuFrequencyInHz() {
        return this.cpuFrequencyInHz;
    }

    public void setCpuFrequencyInHz(Long cpuFrequencyInHz) {
        this.cpuFrequencyInHz = cpuFrequencyInHz;
    }

    public Long getCpuCapacityInHz() {
        return this.cpuCapacityInHz;
    }

    public void setCpuCapacityInHz(Long cpuCapacityInHz) {
        this.cpuCapacityInHz = cpuCapacityInHz;
    }

    public String getDefaultVhdLocation() {
        return this.defaultVhdLocation;
    }

    public void setDefaultVhdLocation(String defaultVhdLocation) {
        this.defaultVhdLocation = defaultVhdLocation;
    }

    public String getDefaultVhdContainerUuid() {
        return this.defaultVhdContainerUuid;
    }

    public void setDefaultVhdContainerUuid(String defaultVhdContainerUuid) {
        this.defaultVhdContainerUuid = defaultVhdContainerUuid;
    }

    public String getDefaultVhdContainerId() {
        return this.defaultVhdContainerId;
    }

    public void setDefaultVhdContainerId(String defaultVhdContainerId) {
        this.defaultVhdContainerId = defaultVhdContainerId;
    }

    public String getDefaultVmLocation() {
        return this.defaultVmLocation;
    }

    public void setDefaultVmLocation(String defaultVmLocation) {
        this.defaultVmLocation = defaultVmLocation;
    }

    public String getDefaultVmContainerUuid() {
        return this.defaultVmContainerUuid;
    }

    public void setDefaultVmContainerUuid(String defaultVmContainerUuid) {
        this.defaultVmContainerUuid = defaultVmContainerUuid;
    }

    public String getDefaultVmContainerId() {
        return this.defaultVmContainerId;
    }

    public void setDefaultVmContainerId(String defaultVmContainerId) {
        this.defaultVmContainerId = defaultVmContainerId;
    }

    public String getFailoverClusterNodeState() {
        return this.failoverClusterNodeState;
    }

    public void setFailoverClusterNodeState(String failoverClusterNodeState) {
        this.failoverClusterNodeState = failoverClusterNodeState;
    }

    public String getFailoverClusterFqdn() {
        return this.failoverClusterFqdn;
    }

    public void setFailoverClusterFqdn(String failoverClusterFqdn) {
        this.failoverClusterFqdn = failoverClusterFqdn;
    }

    public Boolean getHasCsr() {
        return this.hasCsr;
    }

    public void setHasCsr(Boolean hasCsr) {
        this.hasCsr = hasCsr;
    }

    public String getHostMaintenanceModeReason() {
        return this.hostMaintenanceModeReason;
    }

    public void setHostMaintenanceModeReason(String hostMaintenanceModeReason) {
        this.hostMaintenanceModeReason = hostMaintenanceModeReason;
    }

    /**
     * Returns a Boolean that may be null; compare with Boolean.TRUE.equals(...) to treat null as
     * not in maintenance without an exception.
     */
    public Boolean getHostInMaintenanceMode() {
        return this.hostInMaintenanceMode;
    }

    public void setHostInMaintenanceMode(Boolean hostInMaintenanceMode) {
        this.hostInMaintenanceMode = hostInMaintenanceMode;
    }

    public String getHypervisorAddress() {
        return this.hypervisorAddress;
    }

    public void setHypervisorAddress(String hypervisorAddress) {
        this.hypervisorAddress = hypervisorAddress;
    }

    /**
     * Returns the stored list itself, or null if it was never set; no empty-list default is
     * substituted.
     */
    public List<String> getHostNicIds() {
        return this.hostNicIds;
    }

    public void setHostNicIds(List<String> hostNicIds) {
        this.hostNicIds = hostNicIds;
    }

    public String getHypervisorUsername() {
        return this.hypervisorUsername;
    }

    public void setHypervisorUsername(String hypervisorUsername) {
        this.hypervisorUsername = hypervisorUsername;
    }

    public String getHypervisorType() {
        return this.hypervisorType;
    }

    public void setHypervisorType(String hypervisorType) {
        this.hypervisorType = hypervisorType;
    }

    public String getHypervisorState() {
        return this.hypervisorState;
    }

    public void setHypervisorState(String hypervisorState) {
        this.hypervisorState = hypervisorState;
    }

    public String getHypervisorPassword() {
        return this.hypervisorPassword;
    }

    public void setHypervisorPassword(String hypervisorPassword) {
        this.hypervisorPassword = hypervisorPassword;
    }

    public String getHypervisorKey() {
        return this.hypervisorKey;
    }

    public void setHypervisorKey(String hypervisorKey) {
        this.hypervisorKey = hypervisorKey;
    }

    public String getManagementServerName() {
        return this.managementServerName;
    }

    public void setManagementServerName(String managementServerName) {
        this.managementServerName = managementServerName;
    }

    public String getIpmiUsername() {
        return this.ipmiUsername;
    }

    public void setIpmiUsername(String ipmiUsername) {
        this.ipmiUsername = ipmiUsername;
    }

    public String getIpmiPassword() {
        return this.ipmiPassword;
    }

    public void setIpmiPassword(String ipmiPassword) {
        this.ipmiPassword = ipmiPassword;
    }

    public String getIpmiAddress() {
        return this.ipmiAddress;
    }

    public void setIpmiAddress(String ipmiAddress) {
        this.ipmiAddress = ipmiAddress;
    }

    public String getMetadataStoreStatusMessage() {
        return this.metadataStoreStatusMessage;
    }

    public void setMetadataStoreStatusMessage(String metadataStoreStatusMessage) {
        this.metadataStoreStatusMessage = metadataStoreStatusMessage;
    }

    public String getMetadataStoreStatus() {
        return this.metadataStoreStatus;
    }

    public void setMetadataStoreStatus(String metadataStoreStatus) {
        this.metadataStoreStatus = metadataStoreStatus;
    }

    public Long getMemoryCapacityInBytes() {
        return this.memoryCapacityInBytes;
    }

    public void setMemoryCapacityInBytes(Long memoryCapacityInBytes) {
        this.memoryCapacityInBytes = memoryCapacityInBytes;
    }

    public Boolean getMonitored() {
        return this.monitored;
    }

    public void setMonitored(Boolean monitored) {
        this.monitored = monitored;
    }

    public Long getOplogDiskSize() {
        return this.oplogDiskSize;
    }

    public void setOplogDiskSize(Long oplogDiskSize) {
        this.oplogDiskSize = oplogDiskSize;
    }

    public Float getOplogDiskPct() {
        return this.oplogDiskPct;
    }

    public void setOplogDiskPct(Float oplogDiskPct) {
        this.oplogDiskPct = oplogDiskPct;
    }

    public Integer getNumVMs() {
        return this.numVMs;
    }

    public void setNumVMs(Integer numVMs) {
        this.numVMs = numVMs;
    }

    public Integer getNumCpuThreads() {
        return this.numCpuThreads;
    }

    public void setNumCpuThreads(Integer numCpuThreads) {
        this.numCpuThreads = numCpuThreads;
    }

    public Integer getNumCpuSockets() {
        return this.numCpuSockets;
    }

    public void setNumCpuSockets(Integer numCpuSockets) {
        this.numCpuSockets = numCpuSockets;
    }

    public Integer getNumCpuCores() {
        return this.numCpuCores;
    }

    public void setNumCpuCores(Integer numCpuCores) {
        this.numCpuCores = numCpuCores;
    }

    public String getVzoneName() {
        return this.vzoneName;
    }

    public void setVzoneName(String vzoneName) {
        this.vzoneName = vzoneName;
    }

    /**
     * getId returns this same value, so the two always match.
     */
    public String getUuid() {
        return this.uuid;
    }

    /**
     * Changing the uuid also changes getId, so a map already keyed by this host's earlier id keeps
     * the old key.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Returns the stored map without copying; null when unset.
     */
    public Map<String, String> getUsageStats() {
        return this.usageStats;
    }

    public void setUsageStats(Map<String, String> usageStats) {
        this.usageStats = usageStats;
    }

    public Map<String, String> getStats() {
        return this.stats;
    }

    public void setStats(Map<String, String> stats) {
        this.stats = stats;
    }

    public String getServiceVMId() {
        return this.serviceVMId;
    }

    public void setServiceVMId(String serviceVMId) {
        this.serviceVMId = serviceVMId;
    }

    public String getServiceVMExternalIP() {
        return this.serviceVMExternalIP;
    }

    public void setServiceVMExternalIP(String serviceVMExternalIP) {
        this.serviceVMExternalIP = serviceVMExternalIP;
    }

    public String getSerial() {
        return this.serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    /**
     * Null when the state was not reported; unboxing it directly throws.
     */
    public Boolean getRebootPending() {
        return this.rebootPending;
    }

    public void setRebootPending(Boolean rebootPending) {
        this.rebootPending = rebootPending;
    }

    /**
     * Delegates to getUuid, so the id follows every later setUuid call: after setUuid("abc") both
     * getUuid and getId return "abc", and before any call both return null.
     */
    @Override
    public String getId() {
        return this.getUuid();
    }
}
