/*
 * Looks up the session during the marshal phase, while the response is being written, and discards
 * the result.
 */
package com.selvirio.stratusphere.session;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.Phase;

public class StratusphereSessionResponseInterceptorImpl extends AbstractStratusphereSessionPhaseInterceptor implements StratusphereSessionResponseInterceptor {
	
	public StratusphereSessionResponseInterceptorImpl() {
		super(Phase.MARSHAL);
	}

	@Override
	public void handleMessage(Message message) throws Fault {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Updating JWT token in response if defined");
		}		
		// Called only for the side effects of the lookup.
		getStratusphereSessionUtil().getSession();
	}	

}
