/*
 * Authentication-priority request filter, carrying no name binding itself, that rejects requests
 * when the matched method or class carries SessionRequired or UiSessionRequired and the rules
 * fail. Each marker is looked up on the method first, then on the class. With a marker present, a
 * missing session gives 401 unless the SessionRequired marker allows local exceptions and the
 * remote address is loopback. An API-only session gives 401 when the UI marker is present.
 * Subclasses add name bindings, and AdminSessionRequiredFilter replaces filter outright.
 */
package com.selvirio.stratusphere.session;

import com.selvirio.common.rest.api.AbstractRequestHandler;
import com.selvirio.stratusphere.model.session.StratusphereSession;

import java.io.IOException;
import java.lang.annotation.Annotation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;
import javax.annotation.Priority;
import javax.ws.rs.Priorities;

@Provider
@Priority(Priorities.AUTHENTICATION)
@Deprecated
public class SessionRequiredFilter extends AbstractRequestHandler {

	private StratusphereSessionUtil stratusphereSessionUtil;
	@Context
	private transient HttpServletRequest servletRequest;	
	@Context
	private transient HttpServletResponse servletResponse;
	@Context
	private transient ResourceInfo resourceInfo;
	
	public StratusphereSessionUtil getStratusphereSessionUtil() {
		return stratusphereSessionUtil;
	}
	public void setStratusphereSessionUtil(
			StratusphereSessionUtil stratusphereSessionUtil) {
		this.stratusphereSessionUtil = stratusphereSessionUtil;
	}
	
	
	/**
	 * The method annotation wins, and the class is searched only when the method lacks one, so a
	 * method cannot cancel a class-level marker.
	 */
	protected <T extends Annotation> T getAnnotation(Class<T> type) {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Checking for annotation: {}", type);
		}
		T annotation = resourceInfo.getResourceMethod().getAnnotation(type);
		if (getLog().isTraceEnabled()) {
			getLog().trace("Found annotation on method {}: {}", resourceInfo.getResourceMethod(), (annotation != null));
		}
		
		if (annotation == null) {
			annotation = resourceInfo.getResourceClass().getAnnotation(type);
			if (getLog().isTraceEnabled()) {
				getLog().trace("Found annotation on class {}: {}", resourceInfo.getResourceClass(), (annotation != null));
			}
		}		
		return annotation;
	}
	
	
	@Override
	public void filter(ContainerRequestContext crc) throws IOException {
		
		
		SessionRequired sessionRequired = getAnnotation(SessionRequired.class);
		// Both markers are looked up even when one is found. A resource may carry both, and the UI
		// rule then applies on top.
		UiSessionRequired uiSessionRequired = getAnnotation(UiSessionRequired.class);
				
		if (getLog().isTraceEnabled()) {
			getLog().trace("Method {}, session required {}, UI only {}", resourceInfo.getResourceMethod(), (sessionRequired != null), (uiSessionRequired != null));
		}
		
		// With neither marker, the request passes without a session lookup.
		if (sessionRequired != null || uiSessionRequired != null) {
			if (getLog().isTraceEnabled()) {
				getLog().trace("Verifying valid session");
			}
			
			// Uses the servlet pair when it was injected, otherwise the request context.
			StratusphereSession session = servletRequest != null ? getStratusphereSessionUtil().getSession(servletRequest, servletResponse) : getStratusphereSessionUtil().getSession(crc);		
			if (session == null) {
				if (getLog().isTraceEnabled()) {
					getLog().trace("No valid session found");
				}
				
				// Only SessionRequired carries the flag, so a UI-only marker never gets the
				// loopback exception.
				if (sessionRequired != null && sessionRequired.allowLocalException()) {
					if (getRemoteIp(crc).isLoopbackAddress()) {
						getLog().warn("No session found but localhost request allowed");
						// Returning skips the abort, so the request proceeds with no session.
						return;
					} else if (getLog().isTraceEnabled()) {
						getLog().trace("No session found, loopback allowed but request not from loopbac");
					}
				}
				crc.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
			} else if (uiSessionRequired != null && session.isApiOnly()) {
				// API-only sessions are rejected where a UI session is required
				getLog().warn("Session found but is API only and UI session required");
				crc.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
			}
		}

	}
	
	
}
