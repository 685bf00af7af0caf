/*
 * Request filter bound by the admin marker and ordered at authorization priority. It overrides the
 * inherited filter, so only the role check below runs, not the session or UI checks of the parent.
 */
package com.selvirio.stratusphere.session;

import com.selvirio.stratusphere.model.session.StratusphereSession;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;
import javax.annotation.Priority;
import javax.ws.rs.Priorities;

@Provider
@Priority(Priorities.AUTHORIZATION)
@AdminSessionRequired
public class AdminSessionRequiredFilter extends SessionRequiredFilter {

	/**
	 * The overridden getter reads this field, not the parent's, so the utility must be injected
	 * through this class's setter.
	 */
	private StratusphereSessionUtil stratusphereSessionUtil;
	@Context
	private HttpServletRequest servletRequest;
	@Context
	private HttpServletResponse servletResponse;
	
	@Override
	public StratusphereSessionUtil getStratusphereSessionUtil() {
		return stratusphereSessionUtil;
	}
	@Override
	public void setStratusphereSessionUtil(
			StratusphereSessionUtil stratusphereSessionUtil) {
		this.stratusphereSessionUtil = stratusphereSessionUtil;
	}
	@Override
	public void filter(ContainerRequestContext crc) throws IOException {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Verifying valid admin session");
		}
		
		// When a servlet request was injected, the lookup uses the servlet pair; otherwise it
		// falls back to the request context.
		StratusphereSession session = servletRequest != null ? getStratusphereSessionUtil().getSession(servletRequest, servletResponse) : getStratusphereSessionUtil().getSession(crc);		
		// A null session, a null user, or any role id other than 600 all end in 403.
		if (session == null || session.getUser() == null || session.getUser().getRoleId() != 600) {
			if (getLog().isTraceEnabled()) {
				getLog().trace("No valid admin session found");
			}
			crc.abortWith(Response.status(Response.Status.FORBIDDEN).build());
		}
	}
	
	
}
