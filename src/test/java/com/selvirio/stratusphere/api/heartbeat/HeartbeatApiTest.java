/*
 * Checks that the heartbeat endpoint answers 200 to a request sent without any session.
 */
package com.selvirio.stratusphere.api.heartbeat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.selvirio.stratusphere.StartedServer;

class HeartbeatApiTest {

	@Test
	void heartbeatAnswersWithoutSession() throws Exception {
		assertEquals(200, StartedServer.send(StartedServer.request("heartbeat")).statusCode());
	}
}
