/*
 * Registry of converters, where converters add and remove themselves and callers look one up by
 * trying VM types in order.
 */
package com.selvirio.stratusphere.model.node.hwprofile;

import com.selvirio.stratusphere.model.vms.VmType;

public interface HardwareProfileConverterUtil  {
	public void registerHardwareProfileConverter(HardwareProfileConverter hwProfileConv);
	public void unregisterHardwareProfileConverter(HardwareProfileConverter hwProfileConv);
	public HardwareProfileConverter getHardwareProfileConverterForVmType(VmType... vmTypes);
}
