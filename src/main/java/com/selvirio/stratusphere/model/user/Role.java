package com.selvirio.stratusphere.model.user;

import java.util.Set;

/**
 * A role a user is assigned to, with the permissions it grants; a row of {@code tnt_config.roles}.
 */
public class Role implements Permissioned {
	/**
	 * Boxed, so it stays null until assigned.
	 */
	private Integer id;
	private String name;
	private Set<Permission> permissions;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Set<Permission> getPermissions() {
		// Returns the stored set itself, not a copy, and it may be null if never set.
		return permissions;
	}

	public void setPermissions(Set<Permission> permissions) {
		this.permissions = permissions;
	}
}
