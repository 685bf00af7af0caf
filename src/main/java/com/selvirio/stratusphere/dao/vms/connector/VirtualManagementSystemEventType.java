/*
 * Categories a VirtualManagementSystemEvent carries in its type field.
 */
package com.selvirio.stratusphere.dao.vms.connector;

public enum VirtualManagementSystemEventType {

	CREATED,
	DELETED,
	RENAMED,
	POWERED_OFF,
	POWERED_ON,
	UNCATEGORIZED;

}
