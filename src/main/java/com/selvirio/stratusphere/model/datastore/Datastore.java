/*
 * Holds one datastore's capacity, free space and type beside its audit and soft-delete times; the
 * copy constructor fills it from the management system's own datastore model, while the times come
 * only through the Auditable and SoftDeletable setters.
 */
package com.selvirio.stratusphere.model.datastore;

import com.selvirio.objectbase.Auditable;
import com.selvirio.objectbase.SoftDeletable;
import com.selvirio.stratusphere.model.vms.AbstractNamedImportable;

import java.io.Serializable;
import java.util.Date;

/**
 * A datastore imported from a virtual management system, a row of {@code tnt_config.datastore}.
 */
public class Datastore extends AbstractNamedImportable<Serializable, String> implements Auditable, SoftDeletable {
	/**
	 * Null until set; neither constructor assigns the three times, so a datastore built from the
	 * management system's model starts with none of them.
	 */
	private Date creationTime;
	private Date updateTime;
	private Date deleteTime;
	private Long sizeKb;
	private Long freeSpaceKb;
	private String type;

	/**
	 * Leaves every field of this class null; values arrive only through the setters.
	 */
	public Datastore() {
	}

	/**
	 * @param vmsDatastore The datastore as the virtual management system reports it.
	 */
	public Datastore(final com.selvirio.stratusphere.model.vms.Datastore vmsDatastore) {
		// The source's id is kept as the management-system id, not as this object's own id; a null
		// source throws NullPointerException on this first call.
		setName(vmsDatastore.getName());
		setVirtualManagementSystemId(vmsDatastore.getId());
		setSizeKb(vmsDatastore.getSizeKb());
		setFreeSpaceKb(vmsDatastore.getFreeSpaceKb());
		setType(vmsDatastore.getType());
	}

	@Override
	public Date getCreationTime() {
		return creationTime;
	}

	@Override
	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}

	@Override
	public Date getUpdateTime() {
		return updateTime;
	}

	@Override
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	@Override
	public Date getDeleteTime() {
		return deleteTime;
	}

	@Override
	public void setDeleteTime(Date deleteTime) {
		this.deleteTime = deleteTime;
	}

	public Long getSizeKb() {
		return sizeKb;
	}

	public void setSizeKb(Long sizeKb) {
		this.sizeKb = sizeKb;
	}

	public Long getFreeSpaceKb() {
		return freeSpaceKb;
	}

	public void setFreeSpaceKb(Long freeSpaceKb) {
		this.freeSpaceKb = freeSpaceKb;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
