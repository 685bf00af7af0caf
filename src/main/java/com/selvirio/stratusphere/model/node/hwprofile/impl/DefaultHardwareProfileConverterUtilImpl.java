/*
 * Keeps registered converters in a synchronized hash set. Lookup returns the first converter
 * matching the VM types in the order they are given. It returns null when nothing matches or no
 * types are passed. Registering an equal converter twice keeps a single entry.
 */
package com.selvirio.stratusphere.model.node.hwprofile.impl;

import com.selvirio.objectbase.AbstractLoggingObject;
import com.selvirio.stratusphere.model.node.hwprofile.HardwareProfileConverter;
import com.selvirio.stratusphere.model.node.hwprofile.HardwareProfileConverterUtil;
import com.selvirio.stratusphere.model.vms.VmType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

public class DefaultHardwareProfileConverterUtilImpl extends AbstractLoggingObject implements HardwareProfileConverterUtil {
	
	/**
	 * Each single add and remove goes through the set's own lock.
	 */
	private Set<HardwareProfileConverter> hardwareProfileConverters = Collections.synchronizedSet(new HashSet<HardwareProfileConverter>());
	
	public void registerHardwareProfileConverter(HardwareProfileConverter converter) {
		hardwareProfileConverters.add(converter);
	}
	
	public void unregisterHardwareProfileConverter(HardwareProfileConverter converter) {
		hardwareProfileConverters.remove(converter);
	}
	
	public HardwareProfileConverter getHardwareProfileConverterForVmType(VmType... vmTypes) {
		if(getLog().isTraceEnabled()) {
			getLog().trace("Getting HW profile converter for: " + ArrayUtils.toString(vmTypes));
		}
		HardwareProfileConverter converter = null;
		
		// The labelled break stops both loops at the first hit. An earlier type in the arguments
		// wins even if a later one also has a converter. Among converters sharing a type, hash set
		// iteration order decides which one is returned.
		search:
		for(VmType vmType: vmTypes) {
			for(HardwareProfileConverter hwConv: hardwareProfileConverters) {
				if(hwConv.getVmType() == vmType) {
					converter = hwConv;
					break search;
				}
			}
		}
		
		if(getLog().isTraceEnabled()) {
			getLog().trace("Found: " + converter);
		}
		
		return converter;
	}

}
