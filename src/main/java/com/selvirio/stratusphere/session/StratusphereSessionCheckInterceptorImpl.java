/*
 * Deprecated CXF interceptor that checks the session in the pre-invoke phase and throws a 401
 * fault when the check fails. With both flags false, any non-null session passes. The admin flag
 * also requires a user with role id 600, and the UI flag rejects API-only sessions.
 */
package com.selvirio.stratusphere.session;

import com.selvirio.stratusphere.model.session.StratusphereSession;

import javax.ws.rs.core.Response;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.Phase;

@Deprecated
public class StratusphereSessionCheckInterceptorImpl extends AbstractStratusphereSessionPhaseInterceptor implements StratusphereSessionCheckInterceptor {

	private boolean adminRequired;	
	private boolean uiLoginRequired;
	
	public StratusphereSessionCheckInterceptorImpl() {
		super(Phase.PRE_INVOKE);
		// Placing this after the setup interceptor in the same phase makes the setup's
		// message-based lookup run before the no-argument lookup below.
		addAfter(StratusphereSessionSetupInterceptorImpl.class.getName());		
	}

	public boolean isAdminRequired() {
		return adminRequired;
	}

	public void setAdminRequired(boolean adminRequired) {
		this.adminRequired = adminRequired;
	}

	public boolean isUiLoginRequired() {
		return uiLoginRequired;
	}

	public void setUiLoginRequired(boolean uiLoginRequired) {
		this.uiLoginRequired = uiLoginRequired;
	}

	@Override
	public void handleMessage(Message message) throws Fault {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Validating session, admin required {}, ui login required {}", isAdminRequired(), isUiLoginRequired());
		}
		boolean validSession = false;
		StratusphereSession session = getStratusphereSessionUtil().getSession();
		if (session!= null) {
			validSession = true;
			if (isAdminRequired()) {
				// The &= lets each enabled rule only narrow validity. For example, an admin on an
				// API-only session still fails when the UI flag is set.
				validSession &= (session.getUser() != null && session.getUser().getRoleId() == 600);
			}
			if (isUiLoginRequired()) {
				validSession &= !session.isApiOnly();
			}
			if (!validSession && getLog().isDebugEnabled()) {				
				getLog().debug("Session not valid, user role {}, api-only {}", (session.getUser() != null ? session.getUser().getRoleId() : null), session.isApiOnly());
			}
		} else if (getLog().isDebugEnabled()) {
			getLog().debug("No valid session found");
		}
		if (!validSession) {
			Fault fault = new Fault(new Exception("Access Denied"));
			// The fault carries status 401 both for a missing session and for a failed rule.
			fault.setStatusCode(Response.Status.UNAUTHORIZED.getStatusCode());
			throw fault;
		}
	}

}
