/*
 * Adds a setter-injected session utility to the logging interceptor base. Subclasses call it
 * without null checks, so it must be set before any message arrives.
 */
package com.selvirio.stratusphere.session;

public abstract class AbstractStratusphereSessionPhaseInterceptor extends AbstractLoggingPhaseInterceptor {

	private StratusphereSessionUtil stratusphereSessionUtil;
		
	public AbstractStratusphereSessionPhaseInterceptor(String p) {
		super(p);
	}

	public StratusphereSessionUtil getStratusphereSessionUtil() {
		return stratusphereSessionUtil;
	}

	public void setStratusphereSessionUtil(StratusphereSessionUtil stratusphereSessionUtil) {
		this.stratusphereSessionUtil = stratusphereSessionUtil;
	}	
	
	
}
