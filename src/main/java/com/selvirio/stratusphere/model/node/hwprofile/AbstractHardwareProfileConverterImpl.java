/*
 * Base for converters that register themselves in a shared converter registry. init adds this
 * instance to the registry and destroy removes it, so the registry must be set before init is
 * called.
 */
package com.selvirio.stratusphere.model.node.hwprofile;

import com.selvirio.objectbase.AbstractLoggingObject;

public abstract class AbstractHardwareProfileConverterImpl extends AbstractLoggingObject implements HardwareProfileConverter {
	private HardwareProfileConverterUtil hardwareProfileConverterUtil;

	public HardwareProfileConverterUtil getHardwareProfileConverterUtil() {
		return hardwareProfileConverterUtil;
	}

	public void setHardwareProfileConverterUtil(HardwareProfileConverterUtil hardwareProfileConverterUtil) {
		this.hardwareProfileConverterUtil = hardwareProfileConverterUtil;
	}

	/**
	 * Without a registry this does nothing, and the converter is never findable by VM type.
	 */
	public void init() {
		if(hardwareProfileConverterUtil != null) {
			this.hardwareProfileConverterUtil.registerHardwareProfileConverter(this);
		}
	}
	
	public void destroy() {
		if(hardwareProfileConverterUtil != null) {
			this.hardwareProfileConverterUtil.unregisterHardwareProfileConverter(this);
		}
	}
}
