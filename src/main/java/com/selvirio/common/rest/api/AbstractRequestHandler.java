package com.selvirio.common.rest.api;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.PhaseInterceptorChain;
import org.apache.cxf.transport.http.AbstractHTTPDestination;

import com.selvirio.objectbase.AbstractLoggingObject;

/**
 * Base of the request filters; they compare by identity, as CXF keeps only one of equal filters.
 */
public abstract class AbstractRequestHandler extends AbstractLoggingObject implements ContainerRequestFilter {

	/**
	 * @param crc The request.
	 * @return The address of the caller, read from the servlet request of the current exchange.
	 */
	protected InetAddress getRemoteIp(ContainerRequestContext crc) {
		Message message = PhaseInterceptorChain.getCurrentMessage();
		HttpServletRequest request = message != null ? (HttpServletRequest) message.get(AbstractHTTPDestination.HTTP_REQUEST) : null;
		try {
			return request != null ? InetAddress.getByName(request.getRemoteAddr()) : null;
		}
		catch (UnknownHostException e) {
			getLog().warn("Unreadable remote address: {}", request.getRemoteAddr());
			return null;
		}
	}
}
