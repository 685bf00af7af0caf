/*
 * Holds the number of members of a group as a boxed Integer, which can be null, on top of the
 * domain-child base class.
 */
package com.selvirio.stratusphere.model.user.group;

import com.selvirio.stratusphere.model.domain.AbstractDomainChild;

/**
 * A group of users in a domain.
 */
public class Group extends AbstractDomainChild {
	private Integer memberCount;

	public Integer getMemberCount() {
		return memberCount;
	}

	public void setMemberCount(Integer memberCount) {
		this.memberCount = memberCount;
	}
}
