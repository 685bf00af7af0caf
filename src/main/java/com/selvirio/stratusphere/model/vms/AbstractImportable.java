/*
 * Base for objects imported from a virtual management system. It holds an identifier of type I,
 * the owning VirtualManagementSystem and the import time, and meets the Importable contract by
 * returning that system as the owner. getOwnerId and getVirtualManagementSystemName both read
 * through getOwner and return null while no owner is set, so their values depend on setOwner
 * having been called.
 */
package com.selvirio.stratusphere.model.vms;

import com.selvirio.objectbase.Identifiable;
import com.selvirio.oval.AbstractValidatingObject;

import java.io.Serializable;
import java.util.Date;

abstract public class AbstractImportable<I, T> extends AbstractValidatingObject implements
		Identifiable<I>, Importable<VirtualManagementSystem> {
	private I id;
	private VirtualManagementSystem virtualManagementSystem;
	@Deprecated
	private String virtualManagementSystemId;
	private Date importTime;

	@Override
	public I getId() {
		return id;
	}

	public void setId(I id) {
		this.id = id;
	}

	@Override
	public Serializable getOwnerId() {
		// With no owner this returns null instead of throwing a NullPointerException.
		return getOwner() != null ? getOwner().getId() : null;
	}

	@Deprecated
	public String getVirtualManagementSystemId() {
		return virtualManagementSystemId;
	}

	@Deprecated
	public void setVirtualManagementSystemId(String virtualManagementSystemId) {
		this.virtualManagementSystemId = virtualManagementSystemId;
	}

	@Override
	public VirtualManagementSystem getOwner() {
		return virtualManagementSystem;
	}

	public void setOwner(VirtualManagementSystem virtualManagementSystem) {
		this.virtualManagementSystem = virtualManagementSystem;
	}

	@Override
	public Date getImportTime() {
		return importTime;
	}

	public void setImportTime(Date importTime) {
		this.importTime = importTime;
	}

	public String getVirtualManagementSystemName() {
		return getOwner() != null ? getOwner().getName() : null;
	}
}
