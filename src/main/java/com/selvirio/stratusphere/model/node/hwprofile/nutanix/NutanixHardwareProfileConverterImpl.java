/*
 * Binds the UUID hardware profile converter base to the AHV VM type, supplying "AHV-" as the
 * profile prefix and a regex for reading a prefix back.
 */
package com.selvirio.stratusphere.model.node.hwprofile.nutanix;

import com.selvirio.stratusphere.model.node.hwprofile.AbstractUuidHardwareProfileConverterImpl;
import com.selvirio.stratusphere.model.vms.VmType;

public class NutanixHardwareProfileConverterImpl extends AbstractUuidHardwareProfileConverterImpl {

    /**
     * This constant fits the regex below: "AHV-" matches, with group 1 holding "AHV".
     */
    private static final String HW_PROFILE_PREFIX = "AHV-";

    @Override
    public VmType getVmType() {
        return VmType.AHV;
    }

    @Override
    protected String getProfilePrefix() {
        return HW_PROFILE_PREFIX;
    }

    // Matches any leading run of uppercase letters followed by a dash
    @Override
    protected String getFromProfilePrefix() {
        return "^(\\p{Upper}+)-";
    }
}
