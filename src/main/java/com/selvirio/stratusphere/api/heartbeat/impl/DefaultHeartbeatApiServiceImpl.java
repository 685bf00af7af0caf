/*
 * Answers a JAX-RS GET heartbeat request with an empty 200 OK response, and declares JSON as the
 * media type it produces and consumes.
 */
package com.selvirio.stratusphere.api.heartbeat.impl;

import com.selvirio.common.rest.api.AbstractRestServiceImpl;
import com.selvirio.stratusphere.api.heartbeat.HeartbeatApiService;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Produces({ "application/json" })
@Consumes({ "application/json" })
public class DefaultHeartbeatApiServiceImpl extends AbstractRestServiceImpl implements HeartbeatApiService
{
	@GET
	@Override
	public Response getHeartbeat()
	{
		// No entity is attached, so callers receive only the 200 status with no body.
		return Response.ok().build();
	}
}
