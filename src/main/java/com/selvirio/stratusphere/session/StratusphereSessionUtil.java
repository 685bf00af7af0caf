/*
 * Session access contract for filters and interceptors: lookup by CXF message, request context,
 * servlet pair, or no argument, plus clearing and a user-access check that answers with a
 * Response.
 */
package com.selvirio.stratusphere.session;

import com.selvirio.stratusphere.model.session.StratusphereSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Response;

import org.apache.cxf.message.Message;

public interface StratusphereSessionUtil {

	StratusphereSession getSession();
	void clearSession();
	StratusphereSession getSession(Message message);
	StratusphereSession getSession(ContainerRequestContext containerRequestContext);
	/**
	 * Filters prefer this form whenever a servlet request was injected.
	 */
	StratusphereSession getSession(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse);	
	Response canAccessUserInformation(Integer targetUserId);
	
	
}
