/*
 * Each management system kind lists the VM types it handles; NUTANIX is the only one with several.
 */
package com.selvirio.stratusphere.model.vms;

public enum  VirtualManagementSystemType {
    VMWARE_VC_1X(VmType.VMWARE),VMWARE_VC_2X(VmType.VMWARE), XENSERVER_4X(VmType.XEN),NUTANIX(VmType.AHV,VmType.KVM,VmType.VMWARE);

    /**
     * Set once by the constructor from the varargs, in declaration order.
     */
    VmType[] vmTypes;

    VirtualManagementSystemType(VmType ... vmTypes) {
        this.vmTypes = vmTypes;
    }

    public VmType[] getVmTypes() {
        return vmTypes;
    }
}
