/*
 * Declares a single call that returns a heartbeat as an HTTP response.
 */
package com.selvirio.stratusphere.api.heartbeat;

import javax.ws.rs.core.Response;

public interface HeartbeatApiService
{
	public Response getHeartbeat();
}
