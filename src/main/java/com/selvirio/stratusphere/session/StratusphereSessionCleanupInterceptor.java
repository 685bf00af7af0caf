/*
 * Type marker for the CXF phase interceptor that clears the session.
 */
package com.selvirio.stratusphere.session;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.PhaseInterceptor;

public interface StratusphereSessionCleanupInterceptor extends PhaseInterceptor<Message> {

}
