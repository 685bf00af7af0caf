/*
 * Contract each connector meets: reporting which kind of virtual management system it serves.
 */
package com.selvirio.stratusphere.dao.vms.connector;

import com.selvirio.stratusphere.model.vms.VirtualManagementSystemType;

public interface VirtualManagementSystemConnector {

	VirtualManagementSystemType getType();

}
