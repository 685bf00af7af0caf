/*
 * Holds a user's role, permission set and status value, along with login tracking: the failed
 * login count and time, and the node ids and times of the last login and last sighting. The nested
 * Status enum maps each flag to one bit and gives set, clear and test operations on an int mask.
 */
package com.selvirio.stratusphere.model.user;

import com.selvirio.stratusphere.model.domain.AbstractDomainChild;

import java.util.Date;
import java.util.Set;

public class User extends AbstractDomainChild implements Permissioned {
	private Role role;
	/**
	 * Starts at 0, a value in which no Status bit is set.
	 */
	private Integer status = 0;
	private Integer failedLoginCount;
	private Date lastFailedLoginTime;
	private Integer lastLoginNodeId;
	private Integer lastSeenNodeId;
	private Date lastLoginTime;
	private Date lastSeenTime;

	private Set<Permission> permissions;

	@Override
	public Set<Permission> getPermissions() {
		return permissions;
	}

	public void setPermissions(Set<Permission> permissions) {
		this.permissions = permissions;
	}

	@Deprecated
	public Integer getRoleId() {
		// Returns null when no role is assigned.
		return role != null ? role.getId() : null;
	}

	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getFailedLoginCount() {
		return failedLoginCount;
	}

	public void setFailedLoginCount(Integer failedLoginCount) {
		this.failedLoginCount = failedLoginCount;
	}

	public Date getLastFailedLoginTime() {
		return lastFailedLoginTime;
	}

	public void setLastFailedLoginTime(Date lastFailedLoginTime) {
		this.lastFailedLoginTime = lastFailedLoginTime;
	}

	public Integer getLastLoginNodeId() {
		return lastLoginNodeId;
	}

	public void setLastLoginNodeId(Integer lastLoginNodeId) {
		this.lastLoginNodeId = lastLoginNodeId;
	}

	public Date getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(Date lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public Integer getLastSeenNodeId() {
		return lastSeenNodeId;
	}

	public void setLastSeenNodeId(Integer lastSeenNodeId) {
		this.lastSeenNodeId = lastSeenNodeId;
	}

	public Date getLastSeenTime() {
		return lastSeenTime;
	}

	public void setLastSeenTime(Date lastSeenTime) {
		this.lastSeenTime = lastSeenTime;
	}

	public enum Status {
		CREATED(0), EULA_ACCEPTED(1), ACTIVATED(2), @Deprecated
		REMOVED(3), AUTO_REGISTERED(4), LOCKED(5), API_ACCESS(6);

		int bitValue;

		Status(int bit) {
			// Each constant's number is a bit position, so LOCKED (5) has a bitValue of 32 and
			// API_ACCESS (6) has 64.
			bitValue = 1 << bit;
		}

		private int getBitValue() {
			return bitValue;
		}

		public boolean isSet(int statusBits) {
			// A mask can hold several flags at once; for example, 33 tests true for both CREATED
			// and LOCKED.
			return (statusBits & getBitValue()) > 0;
		}

		public int set(int statusBits) {
			return statusBits | getBitValue();
		}

		/**
		 * set and clear return a new mask and leave their argument unchanged; for example,
		 * LOCKED.clear(33) returns 1.
		 */
		public int clear(int statusBits) {
			return statusBits & ~getBitValue();
		}
	}
}
