/*
 * Maps a virtual machine record from a Prism v1 list answer and exposes its name through Named.
 * The fields are plain properties. The wrapper types for CPU count and memory let a missing value
 * stay null instead of becoming 0.
 */
package com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om;

import java.util.List;

/**
 * A virtual machine as Prism v1 lists it (its name is under the key {@code vmName}).
 */
public class VirtualMachine extends AbstractEntity implements Named {

    private String       uuid;
    /**
     * Kept as vmName, the record's key, but read and written through getName and setName, so Named
     * users see it like any other entity's name.
     */
    private String       vmName;
    private Integer      numVCpus;
    /**
     * Long because byte counts pass the int range, e.g. 8 GiB is 8589934592 against an int maximum
     * of 2147483647.
     */
    private Long         memoryCapacityInBytes;
    private String       hostUuid;
    private List<String> ipAddresses;
    private List<String> nutanixVirtualDiskUuids;

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String getName() {
        return this.vmName;
    }

    public void setName(String vmName) {
        this.vmName = vmName;
    }

    public Integer getNumVCpus() {
        return this.numVCpus;
    }

    public void setNumVCpus(Integer numVCpus) {
        this.numVCpus = numVCpus;
    }

    public Long getMemoryCapacityInBytes() {
        return this.memoryCapacityInBytes;
    }

    public void setMemoryCapacityInBytes(Long memoryCapacityInBytes) {
        this.memoryCapacityInBytes = memoryCapacityInBytes;
    }

    public String getHostUuid() {
        return this.hostUuid;
    }

    public void setHostUuid(String hostUuid) {
        this.hostUuid = hostUuid;
    }

    public List<String> getIpAddresses() {
        return this.ipAddresses;
    }

    public void setIpAddresses(List<String> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }

    public List<String> getNutanixVirtualDiskUuids() {
        return this.nutanixVirtualDiskUuids;
    }

    public void setNutanixVirtualDiskUuids(List<String> nutanixVirtualDiskUuids) {
        this.nutanixVirtualDiskUuids = nutanixVirtualDiskUuids;
    }
}
