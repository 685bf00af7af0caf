/*
 * Supplies the VMware VM type and the "VMware-" profile prefix to the inherited UUID
 * hardware-profile conversion.
 */
package com.selvirio.stratusphere.model.node.hwprofile.vmware;

import com.selvirio.stratusphere.model.node.hwprofile.AbstractUuidHardwareProfileConverterImpl;
import com.selvirio.stratusphere.model.vms.VmType;

public class VmwareHardwareProfileConverterImpl extends AbstractUuidHardwareProfileConverterImpl {
    /**
     * The trailing hyphen is part of the prefix that getProfilePrefix returns.
     */
    private final static String HW_PROFILE_PREFIX = "VMware-";

    @Override
    public VmType getVmType() {
        return VmType.VMWARE;
    }

    @Override
    protected String getProfilePrefix() {
        return HW_PROFILE_PREFIX;
    }
}
