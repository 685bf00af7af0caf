/*
 * Common base for connector events, holding a reference to the virtual management system the event
 * concerns, while subclasses add their own payload.
 */
package com.selvirio.stratusphere.dao.vms.connector;

import com.selvirio.objectbase.AbstractLoggingObject;
import com.selvirio.stratusphere.model.vms.VirtualManagementSystem;

public class AbstractVirtualManagementSystemEvent extends AbstractLoggingObject {

	/**
	 * Null until the setter is called; nothing here requires it to be set.
	 */
	private VirtualManagementSystem virtualManagementSystem;

	public VirtualManagementSystem getVirtualManagementSystem() {
		return virtualManagementSystem;
	}

	public void setVirtualManagementSystem(VirtualManagementSystem virtualManagementSystem) {
		this.virtualManagementSystem = virtualManagementSystem;
	}

}
