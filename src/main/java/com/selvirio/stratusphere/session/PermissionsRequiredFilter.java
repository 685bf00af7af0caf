/*
 * Request filter with no name binding, so it runs for every matched resource and enforces the
 * permissions declared on the resource method or its class. The method's annotation is looked up
 * first, and the class's only when the method has none. The declared names are joined with commas
 * and parsed into a permission collection, which is tested against the session's collection one
 * entry at a time. A missing session or user gives 401, unmet permissions give 403, and otherwise
 * the request passes untouched.
 */
package com.selvirio.stratusphere.session;

import com.selvirio.common.rest.api.AbstractRequestHandler;
import com.selvirio.stratusphere.model.session.StratusphereSession;
import com.selvirio.stratusphere.model.user.Permission;
import com.selvirio.stratusphere.model.user.User;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.PermissionCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang3.StringUtils;

@Provider
public class PermissionsRequiredFilter extends AbstractRequestHandler {

	/**
	 * Names of the three context-injected fields, returned by both exclude hooks at the bottom.
	 */
	private static final Collection<String> EQUALS_HC_EXCLUDE_FIELDS = Arrays.asList("servletRequest", "servletResponse", "resourceInfo");

	private StratusphereSessionUtil stratusphereSessionUtil;

	@Context
	private HttpServletRequest servletRequest;
	@Context
	private HttpServletResponse servletResponse;

	@Context
	private transient ResourceInfo resourceInfo;

	public StratusphereSessionUtil getStratusphereSessionUtil() {
		return stratusphereSessionUtil;
	}

	public void setStratusphereSessionUtil(StratusphereSessionUtil stratusphereSessionUtil) {
		this.stratusphereSessionUtil = stratusphereSessionUtil;
	}

	@Override
	public void filter(ContainerRequestContext crc) throws IOException {

		final Method method = resourceInfo.getResourceMethod();

		PermissionsRequired mPermsRequired = method.getAnnotation(PermissionsRequired.class);
		if (mPermsRequired == null) {
			mPermsRequired = resourceInfo.getResourceClass().getAnnotation(PermissionsRequired.class);
		}

		Response.Status status = null;

		// An empty array, or one holding only empty strings, joins to empty and skips the check.
		// For example, {""} yields "", but {"", ""} yields ",", which proceeds.
		if (mPermsRequired != null && StringUtils.isNotEmpty(String.join(",", mPermsRequired.permissions()))) {

			if(getLog().isTraceEnabled()) {
				getLog().trace("Method " + method.getName() + " requires permissions " + mPermsRequired.permissions());
			}

			final StratusphereSession session = servletRequest != null ? getStratusphereSessionUtil().getSession(servletRequest, servletResponse) : getStratusphereSessionUtil().getSession(crc);

			if(session != null) {
				final User user = session.getUser();
				if(user != null) {
					final PermissionCollection mPerms = Permission.fromPermissionCollectionDefinition(String.join(",", mPermsRequired.permissions()));
					final PermissionCollection cPerms = session.getPermissions();
					if(getLog().isTraceEnabled()) {
						getLog().trace("Method requires permissions {}, session has {}", mPerms, cPerms);
					}
					// A session without a permission collection fails outright, giving 403.
					boolean permsMet = cPerms != null;
					if(permsMet) {
						Enumeration<java.security.Permission> emPerms = mPerms.elements();
						java.security.Permission p = null;
						// Every required permission must be implied. The loop stops at the first
						// miss, and an empty requirement set passes.
						while(permsMet && emPerms.hasMoreElements()) {
							p = emPerms.nextElement();
							if(getLog().isTraceEnabled()) {
								getLog().trace("Checking permission implied {}", p);
							}
							permsMet&=cPerms.implies(p);
						}
					}
					if(!permsMet) {
						if(getLog().isTraceEnabled()) {
							getLog().trace("All permissions not implied");
						}
						status = Response.Status.FORBIDDEN;
					}
				} else {
					if(getLog().isTraceEnabled()) {
						getLog().trace("No user found in session");
					}
					// A session with no user is treated like no session: 401, not 403.
					status = Response.Status.UNAUTHORIZED;
				}
			} else {
				if(getLog().isTraceEnabled()) {
					getLog().trace("No valid session found");
				}
				status = Response.Status.UNAUTHORIZED;
			}
		}

		// A null status means every check passed or none applied, so the request continues.
		if(status!=null) {
			crc.abortWith(Response.status(status).build());
		}

	}

	protected Collection<String> getHashCodeExcludeFields() {
		return EQUALS_HC_EXCLUDE_FIELDS;
	}

	protected Collection<String> getEqualsExcludeFields() {
		return EQUALS_HC_EXCLUDE_FIELDS;
	}
}
