/*
 * Gives domain-owned objects a shared set of properties: identity, name, distinguished name,
 * owning Domain, audit times and delete time. Each is a plain field behind the interfaces it
 * implements. Values that come from the owner are read through to the Domain at call time, not
 * copied.
 */
package com.selvirio.stratusphere.model.domain;

import com.selvirio.objectbase.AbstractObject;
import com.selvirio.objectbase.Auditable;
import com.selvirio.objectbase.Identifiable;
import com.selvirio.objectbase.Named;
import com.selvirio.objectbase.SoftDeletable;

import java.io.Serializable;
import java.util.Date;

/**
 * Base of the objects that belong to a {@link Domain} (users, user groups).
 */
public abstract class AbstractDomainChild extends AbstractObject implements Identifiable<Serializable>, DomainOwned, Named, Auditable, SoftDeletable {
	/**
	 * Typed Serializable, so callers must not assume a numeric id; getOwnerId is typed the same
	 * way.
	 */
	private Serializable id;
	private String name;
	private String distinguishedName;
	private Domain owner;
	private Date creationTime;
	private Date updateTime;
	private Date deleteTime;

	@Override
	public Serializable getId() {
		return id;
	}

	public void setId(Serializable id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDistinguishedName() {
		return distinguishedName;
	}

	public void setDistinguishedName(String distinguishedName) {
		this.distinguishedName = distinguishedName;
	}

	@Override
	public Domain getOwner() {
		return owner;
	}

	public void setOwner(Domain owner) {
		this.owner = owner;
	}

	@Override
	public Serializable getOwnerId() {
		// Reads through the owner on each call, so after setOwner the owner id and domain name
		// follow the new owner; both are null while no owner is set.
		return owner != null ? owner.getId() : null;
	}

	@Override
	public String getDomainName() {
		return owner != null ? owner.getName() : null;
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
}
