/*
 * Lets callers get the set of Permission objects an implementer holds.
 */
package com.selvirio.stratusphere.model.user;

import java.util.Set;

public interface Permissioned {
	public Set<Permission> getPermissions();
}
