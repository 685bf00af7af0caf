/*
 * Gives CXF phase interceptors a per-instance logger and forwards the phase name to the CXF
 * superclass.
 */
package com.selvirio.stratusphere.session;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLoggingPhaseInterceptor extends AbstractPhaseInterceptor<Message> {

	/**
	 * Named by the runtime subclass, not by this class.
	 */
	private final Logger log = LoggerFactory.getLogger(getClass());
	
	public AbstractLoggingPhaseInterceptor(String p) {
		super(p);
	}	
	
	protected Logger getLog() {
		return log;
	}
}
