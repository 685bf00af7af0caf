/*
 * Holds a node group's member count, distinguished name and domain beside the times of the
 * Auditable and SoftDeletable contracts; the class declares no constructor of its own, so every
 * field is filled only through its setter.
 */
package com.selvirio.stratusphere.model.node.group;

import com.selvirio.objectbase.Auditable;
import com.selvirio.objectbase.SoftDeletable;
import com.selvirio.stratusphere.model.domain.Domain;
import com.selvirio.stratusphere.model.vms.AbstractNamedImportable;

import java.io.Serializable;
import java.util.Date;

/**
 * A group of nodes, owned by the virtual management system or the domain it was imported from.
 */
public class Group extends AbstractNamedImportable<Serializable, String> implements Auditable, SoftDeletable {
	private Date creationTime;
	private Date updateTime;
	private Date deleteTime;
	/**
	 * A boxed Integer, so null means no count was recorded, which is distinct from a group of zero
	 * members.
	 */
	private Integer memberCount;
	private String distinguishedName;
	/**
	 * Null when the group is tied to no domain; the getter returns the held object itself.
	 */
	private Domain domain;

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

	public Integer getMemberCount() {
		return memberCount;
	}

	public void setMemberCount(Integer memberCount) {
		this.memberCount = memberCount;
	}

	public String getDistinguishedName() {
		return distinguishedName;
	}

	public void setDistinguishedName(String distinguishedName) {
		this.distinguishedName = distinguishedName;
	}

	public Domain getDomain() {
		return domain;
	}

	public void setDomain(Domain domain) {
		this.domain = domain;
	}
}
