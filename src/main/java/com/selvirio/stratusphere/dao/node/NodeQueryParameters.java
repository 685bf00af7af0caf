package com.selvirio.stratusphere.dao.node;

import com.selvirio.stratusphere.model.vms.VirtualManagementSystem;

import java.util.Date;
import java.util.Set;

/**
 * The filters, order and paging of a node query; null means not filtered.
 */
public class NodeQueryParameters
{
	/**
	 * Every setter stores the set it is given, not a copy, so later changes by the caller show up
	 * here.
	 */
	private Set<Integer> ids;
	private Set<Integer> nodeType;
	private Set<Integer> systemIds;
	private Set<Integer> userIds;
	private Set<String> fqhns;
	private Set<String> names;
	private Set<String> vmsIds;
	private Set<VirtualManagementSystem> vms;
	private String match;
	private String orderBy;
	/**
	 * A null offset and limit leave paging off.
	 */
	private Integer offset;
	private Integer limit;
	private Date seenAfter;
	private Date seenBefore;
	/**
	 * Both flags default to false, so nodes without a CID are not filtered out and includeDeleted
	 * is off unless set.
	 */
	private boolean hasCid;
	private boolean includeDeleted;

	public Set<Integer> getIds() {
		return ids;
	}

	public void setIds(Set<Integer> ids) {
		this.ids = ids;
	}

	public Set<Integer> getNodeType() {
		return nodeType;
	}

	public void setNodeType(Set<Integer> nodeType) {
		this.nodeType = nodeType;
	}

	public Set<Integer> getSystemIds() {
		return systemIds;
	}

	public void setSystemIds(Set<Integer> systemIds) {
		this.systemIds = systemIds;
	}

	/**
	 * @return The users that reported from the nodes (needs the seen dates).
	 */
	public Set<Integer> getUserIds() {
		return userIds;
	}

	public void setUserIds(Set<Integer> userIds) {
		this.userIds = userIds;
	}

	/**
	 * @return Fully qualified host name patterns.
	 */
	public Set<String> getFqhns() {
		return fqhns;
	}

	public void setFqhns(Set<String> fqhns) {
		this.fqhns = fqhns;
	}

	/**
	 * @return Name patterns.
	 */
	public Set<String> getNames() {
		return names;
	}

	public void setNames(Set<String> names) {
		this.names = names;
	}

	/**
	 * @return Ids the virtual management system gives the nodes (needs one VMS).
	 */
	public Set<String> getVmsIds() {
		return vmsIds;
	}

	public void setVmsIds(Set<String> vmsIds) {
		this.vmsIds = vmsIds;
	}

	public Set<VirtualManagementSystem> getVms() {
		return vms;
	}

	public void setVms(Set<VirtualManagementSystem> vms) {
		this.vms = vms;
	}

	/**
	 * @return A text the name contains.
	 */
	public String getMatch() {
		return match;
	}

	public void setMatch(String match) {
		this.match = match;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public Integer getOffset() {
		return offset;
	}

	public void setOffset(Integer offset) {
		this.offset = offset;
	}

	public Integer getLimit() {
		return limit;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public Date getSeenAfter() {
		return seenAfter;
	}

	public void setSeenAfter(Date seenAfter) {
		this.seenAfter = seenAfter;
	}

	public Date getSeenBefore() {
		return seenBefore;
	}

	public void setSeenBefore(Date seenBefore) {
		this.seenBefore = seenBefore;
	}

	/**
	 * @return Whether only nodes with a CID (an agent) are wanted.
	 */
	public boolean isHasCid() {
		return hasCid;
	}

	public void setHasCid(boolean hasCid) {
		this.hasCid = hasCid;
	}

	public boolean isIncludeDeleted() {
		return includeDeleted;
	}

	public void setIncludeDeleted(boolean includeDeleted) {
		this.includeDeleted = includeDeleted;
	}
}
