package com.selvirio.common.ldap.dao;

import java.net.URI;

import javax.naming.NamingException;

/**
 * Access to directory servers (LDAP / Active Directory domain controllers).
 */
public interface LdapDao {

	/**
	 * Binds as a user to check the user's password.
	 *
	 * @param uris The directory servers, tried in turn.
	 * @param baseDn The base DN of the directory.
	 * @param userDn The user's DN.
	 * @param password The user's password.
	 * @throws NamingException When the bind fails; a {@link javax.naming.AuthenticationException} for wrong credentials.
	 */
	void authenticate(URI[] uris, String baseDn, String userDn, String password) throws NamingException;
}
