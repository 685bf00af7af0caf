/*
 * Holds one virtual disk record and converts it into the application's own VirtualDisk model. The
 * record covers its address, links to a VM or volume group, cluster and container references,
 * capacity, NFS file path, uuid, id and string-valued stats maps. Accessors store and return each
 * field as given. toVmsVirtualDisk is the only logic, and it carries over just the capacity and
 * the file path.
 */
package com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om;

import java.util.Map;

public class VirtualDisk extends AbstractEntity {
    private String              diskAddress;
    /**
     * A disk can be linked to a VM by id, uuid and name and to a volume group by id; each is kept
     * independently and no choice between them is enforced.
     */
    private String              attachedVmId;
    private String              attachedVmUuid;
    private String              attachedVolumeGroupId;
    private String              clusterUuid;
    private String              containerId;
    private String              containerUuid;
    private String              attachedVMName;
    /**
     * Boxed, so an unknown capacity stays null; toVmsVirtualDisk checks for that before copying.
     */
    private Long                diskCapacityInBytes;
    private String              nutanixNFSFilePath;
    /**
     * Both maps are stored and returned by reference, not copied.
     */
    private Map<String, String> stats;
    private Map<String, String> usageStats;
    private String              uuid;
    private String              virtualDiskId;


    public String getDiskAddress() {
        return this.diskAddress;
    }

    public void setDiskAddress(String diskAddress) {
        this.diskAddress = diskAddress;
    }

    public String getAttachedVmId() {
        return this.attachedVmId;
    }

    public void setAttachedVmId(String attachedVmId) {
        this.attachedVmId = attachedVmId;
    }

    public String getAttachedVmUuid() {
        return this.attachedVmUuid;
    }

    public void setAttachedVmUuid(String attachedVmUuid) {
        this.attachedVmUuid = attachedVmUuid;
    }

    public String getAttachedVolumeGroupId() {
        return this.attachedVolumeGroupId;
    }

    public void setAttachedVolumeGroupId(String attachedVolumeGroupId) {
        this.attachedVolumeGroupId = attachedVolumeGroupId;
    }

    public String getClusterUuid() {
        return this.clusterUuid;
    }

    public void setClusterUuid(String clusterUuid) {
        this.clusterUuid = clusterUuid;
    }

    public String getContainerId() {
        return this.containerId;
    }

    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    public String getContainerUuid() {
        return this.containerUuid;
    }

    public void setContainerUuid(String containerUuid) {
        this.containerUuid = containerUuid;
    }

    public String getAttachedVMName() {
        return this.attachedVMName;
    }

    public void setAttachedVMName(String attachedVMName) {
        this.attachedVMName = attachedVMName;
    }

    public Long getDiskCapacityInBytes() {
        return this.diskCapacityInBytes;
    }

    public void setDiskCapacityInBytes(Long diskCapacityInBytes) {
        this.diskCapacityInBytes = diskCapacityInBytes;
    }

    public String getNutanixNFSFilePath() {
        return this.nutanixNFSFilePath;
    }

    public void setNutanixNFSFilePath(String nutanixNFSFilePath) {
        this.nutanixNFSFilePath = nutanixNFSFilePath;
    }

    public Map<String, String> getStats() {
        return this.stats;
    }

    public void setStats(Map<String, String> stats) {
        this.stats = stats;
    }

    public Map<String, String> getUsageStats() {
        return this.usageStats;
    }

    public void setUsageStats(Map<String, String> usageStats) {
        this.usageStats = usageStats;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getVirtualDiskId() {
        return this.virtualDiskId;
    }

    public void setVirtualDiskId(String virtualDiskId) {
        this.virtualDiskId = virtualDiskId;
    }

    /**
     * Builds a fresh model disk on every call, so the result shares no state with this object
     * apart from the path string reference. Attachment, container, uuid, id and stats fields are
     * not transferred.
     */
    public com.selvirio.stratusphere.model.vms.VirtualDisk toVmsVirtualDisk() {
        final com.selvirio.stratusphere.model.vms.VirtualDisk vd = new com.selvirio.stratusphere.model.vms.VirtualDisk();
        // Capacity is set only when present. With diskCapacityInBytes 10737418240 the model gets
        // capacity 10737418240; with null the setter is skipped and the model keeps whatever
        // capacity its constructor gave it.
        if (this.getDiskCapacityInBytes() != null) {
            vd.setCapacity(this.getDiskCapacityInBytes());
        }
        // Copied unconditionally, so a missing path becomes a null file name on the model.
        vd.setFilenameOnDatastore(this.getNutanixNFSFilePath());
        return vd;
    }
}
