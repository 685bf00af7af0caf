package com.selvirio.stratusphere.session;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.Phase;

/**
 * Clears the thread-bound session so a pooled thread does not carry one request's session into the
 * next.
 */
public class StratusphereSessionCleanupInterceptorImpl extends AbstractStratusphereSessionPhaseInterceptor implements StratusphereSessionCleanupInterceptor {
	
	public StratusphereSessionCleanupInterceptorImpl() {
		super(Phase.POST_INVOKE);		
		addAfter(org.apache.cxf.interceptor.OutgoingChainInterceptor.class.getName()); // also after a filter refused the request
	}

	public StratusphereSessionCleanupInterceptorImpl(String phase) {
		super(phase); // at receive: the thread may still hold the session of an asynchronous request resumed elsewhere
	}

	@Override
	public void handleMessage(Message message) throws Fault {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Clearing session");
		}
		// Removes the ThreadLocal entry. Later getSession calls on this thread look the session up
		// again.
		getStratusphereSessionUtil().clearSession();
	}
	

}
