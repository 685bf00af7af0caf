/*
 * Two-way mapping between a management-system id and a hardware-profile string, tagged with the VM
 * type it handles.
 */
package com.selvirio.stratusphere.model.node.hwprofile;

import com.selvirio.stratusphere.model.vms.VmType;

public interface HardwareProfileConverter {
	public String toVirtualManagementSystemId(String hardwareProfile);
	public String toHardwareProfile(String virtualManagementSystemId);
	public VmType getVmType();
}
