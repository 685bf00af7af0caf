/*
 * Runs the licence status and details checks twice, once with the licence columns set to null and
 * once with BAD_LICENSE, expecting 500 each time. It then inserts a login violation and checks
 * that the admin acknowledgement marks it as acked by the admin.
 */
package com.selvirio.stratusphere.api.license;

import static com.selvirio.stratusphere.license.LicenseDecodingTest.BAD_LICENSE;
import static com.selvirio.stratusphere.license.LicenseDecodingTest.withLicenseColumns;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.UUID;


import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.selvirio.stratusphere.AdminLogin;
import com.selvirio.stratusphere.StartedServer;

/**
 * The licence jobs with no licence stored: status and details are refused, as they are for a licence
 * that does not decode; an admin acknowledges the login violations.
 */
class LicenseApiTest {

	@Test
	void withoutLicenseStatusAndDetailsAreRefusedAndAdminAcksViolations() throws Exception {
		withLicenseColumns(null, null, LicenseApiTest::assertRefused);
		withLicenseColumns(BAD_LICENSE, null, LicenseApiTest::assertRefused);

		JdbcTemplate jdbc = StartedServer.jdbc();
		// A random user name lets the later query find exactly this row.
		String user = "violator-" + UUID.randomUUID();
		jdbc.update("insert into tnt_audit.login_violations (node_id, user_name, login_time, login_count) values (1, ?, now(), 2)", user);
		HttpResponse<String> ack = StartedServer.send(AdminLogin.request("license/ackall").POST(BodyPublishers.noBody()));
		assertEquals(200, ack.statusCode());
		// The body is a count, and other unacknowledged rows can raise it above 1.
		assertTrue(Integer.parseInt(ack.body()) >= 1);
		// acked_by must be the id of the admin's live policyidentity row.
		assertEquals(jdbc.queryForObject("select id from tnt_config.policyidentity where name = ? and delete_time is null", Integer.class, AdminLogin.NAME),
				jdbc.queryForObject("select acked_by from tnt_audit.login_violations where user_name = ? and acked", Integer.class, user));
	}

	private static void assertRefused() throws Exception {
		assertEquals(500, StartedServer.send(StartedServer.request("license/status")).statusCode());
		// Details gets a 20 s timeout; status uses the request's default.
		assertEquals(500, StartedServer.send(StartedServer.request("license/details").timeout(Duration.ofSeconds(20))).statusCode());
	}
}
