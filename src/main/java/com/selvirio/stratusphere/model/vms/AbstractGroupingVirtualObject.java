package com.selvirio.stratusphere.model.vms;

import java.util.Collection;

/**
 * G is the group's own type, so sub-groups are the same kind as their group, as Folder and
 * ResourcePool show.
 */
public class AbstractGroupingVirtualObject <M extends AbstractGroupableVirtualObject, G extends AbstractGroupingVirtualObject<M,G>> extends AbstractGroupableVirtualObject {
	/**
	 * Members and sub-groups both stay null until set.
	 */
	private Collection<M> members;
	private Collection<G> subGroups;

	/**
	 * @return Returns the members.
	 */
	public Collection<M> getMembers() {
		return members;
	}

	/**
	 * @param members
	 *            The members to set.
	 */
	public void setMembers(Collection<M> members) {
		this.members = members;
	}

	/**
	 * @return Returns the subGroups.
	 */
	public Collection<G> getSubGroups() {
		return subGroups;
	}

	/**
	 * @param subGroups
	 *            The subGroups to set.
	 */
	public void setSubGroups(Collection<G> subGroups) {
		this.subGroups = subGroups;
	}

}
