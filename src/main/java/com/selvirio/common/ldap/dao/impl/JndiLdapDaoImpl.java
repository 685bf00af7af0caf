/*
 * Checks LDAP credentials by opening a JNDI directory context with a simple bind and closing it at
 * once; success is simply the absence of an exception.
 */
package com.selvirio.common.ldap.dao.impl;

import java.net.URI;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import com.selvirio.common.ldap.dao.LdapDao;
import com.selvirio.objectbase.AbstractLoggingObject;

/**
 * {@link LdapDao} over JNDI: a simple bind of the user's DN to the servers' URLs.
 */
public class JndiLdapDaoImpl extends AbstractLoggingObject implements LdapDao {

	@Override
	public void authenticate(URI[] uris, String baseDn, String userDn, String password) throws NamingException {
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		// The JNDI provider takes a space-separated list of URLs and tries each in turn until one
		// connects.
		env.put(Context.PROVIDER_URL, Arrays.stream(uris).map(URI::toString).collect(Collectors.joining(" ")));
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, userDn);
		env.put(Context.SECURITY_CREDENTIALS, password);
		getLog().debug("Binding {} to {}", userDn, env.get(Context.PROVIDER_URL));
		// A rejected bind throws a NamingException to the caller.
		new InitialDirContext(env).close();
	}
}
