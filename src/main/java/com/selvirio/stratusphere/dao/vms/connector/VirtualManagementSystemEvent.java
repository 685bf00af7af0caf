/*
 * Mutable event describing a change to one virtual object, such as creation or a power state
 * change, with its time, category and a free-text detail.
 */
package com.selvirio.stratusphere.dao.vms.connector;

import com.selvirio.stratusphere.model.vms.AbstractVirtualObject;

import java.util.Date;

public class VirtualManagementSystemEvent extends AbstractVirtualManagementSystemEvent {

	/**
	 * Exposed through getTime and setTime rather than accessors matching the field name.
	 */
	private Date eventTime;
	private VirtualManagementSystemEventType type;
	private AbstractVirtualObject object;
	private String detailMessage;

	/**
	 * Returns the stored Date itself, so callers share it and can modify it.
	 */
	public Date getTime() {
		return eventTime;
	}

	public void setTime(Date eventTime) {
		this.eventTime = eventTime;
	}

	public VirtualManagementSystemEventType getType() {
		return type;
	}

	public void setType(VirtualManagementSystemEventType type) {
		this.type = type;
	}

	public AbstractVirtualObject getObject() {
		return object;
	}

	public void setObject(AbstractVirtualObject object) {
		this.object = object;
	}

	public String getDetailMessage() {
		return detailMessage;
	}

	public void setDetailMessage(String detailMessage) {
		this.detailMessage = detailMessage;
	}

}
