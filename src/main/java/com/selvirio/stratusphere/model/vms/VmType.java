/*
 * VM platform kinds, used by VirtualManagementSystemType to list what each system supports.
 */
package com.selvirio.stratusphere.model.vms;

public enum VmType {
    VMWARE,
    XEN,
    KVM,
    HYPERV,
    RHEV,
    VBOX,
    AHV,
    AWS,
    AZURE,
    GCP;
}
