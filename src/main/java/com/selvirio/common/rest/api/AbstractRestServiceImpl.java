package com.selvirio.common.rest.api;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import com.selvirio.common.eventbus.AbstractEventBusUser;
import com.selvirio.common.executorservice.ScheduledExecutorServiceFactory;

/**
 * Base of the REST services: builds responses, knows the caller's address and holds the event bus and
 * the executor the services share.
 */
public abstract class AbstractRestServiceImpl extends AbstractEventBusUser {

	private ScheduledExecutorServiceFactory scheduledExecutorServiceFactory;

	public ScheduledExecutorServiceFactory getScheduledExecutorServiceFactory() {
		return scheduledExecutorServiceFactory;
	}

	public void setScheduledExecutorServiceFactory(ScheduledExecutorServiceFactory scheduledExecutorServiceFactory) {
		this.scheduledExecutorServiceFactory = scheduledExecutorServiceFactory;
	}

	/**
	 * Builds a response carrying the entity as it is.
	 *
	 * @param entity The entity, may be null.
	 * @param status The status.
	 * @return The response.
	 */
	protected Response createResponse(Object entity, Status status) {
		return Response.status(status).entity(entity).build();
	}

	/**
	 * Builds a response carrying a {@link RequestError} with the exception's message.
	 *
	 * @param e The cause.
	 * @param status The status.
	 * @return The response.
	 */
	protected Response createErrorResponse(Exception e, Status status) {
		return createResponse(new RequestError(e != null && e.getMessage() != null ? e.getMessage() : status.getReasonPhrase()), status);
	}

	/**
	 * @param request The request.
	 * @return The address of the caller.
	 * @throws UnknownHostException When the address is unreadable.
	 */
	protected InetAddress getRemoteIp(HttpServletRequest request) throws UnknownHostException {
		return InetAddress.getByName(request.getRemoteAddr());
	}
}
