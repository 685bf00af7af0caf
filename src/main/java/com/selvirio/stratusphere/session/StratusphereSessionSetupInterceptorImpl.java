/*
 * Loads the session from the incoming CXF message in the pre-invoke phase. The check interceptor
 * orders itself after this one.
 */
package com.selvirio.stratusphere.session;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.Phase;

public class StratusphereSessionSetupInterceptorImpl extends AbstractStratusphereSessionPhaseInterceptor implements StratusphereSessionSetupInterceptor {

	public StratusphereSessionSetupInterceptorImpl() {
		super(Phase.PRE_INVOKE);
	}

	@Override
	public void handleMessage(Message message) throws Fault {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Initializing session");
		}
		// The returned session is discarded, so only the effects of the lookup matter.
		getStratusphereSessionUtil().getSession(message);
	}	
	

}
