/*
 * Fails a login with a random user name and checks that one WARN row of the LOGIN class, written
 * within the last minute, names that user. The response is ignored; only the log row is checked.
 */
package com.selvirio.stratusphere.dao.logrecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.UUID;


import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.selvirio.stratusphere.AdminLogin;
import com.selvirio.stratusphere.StartedServer;

/**
 * The login log rows that auth writes through the log record DAO are read back.
 */
class LoginLogRecordTest {

	@Test
	void failedLoginIsLogged() throws Exception {
		String name = "nobody-" + UUID.randomUUID();
		StartedServer.send(AdminLogin.login(name, "wrong", false));
		JdbcTemplate jdbc = StartedServer.jdbc();
		// queryForMap needs exactly one row matching the name, so a failure logged twice would
		// fail the test.
		Map<String, Object> row = jdbc.queryForMap("select loglevel, logmsgclass, logmsg, logtime > now() - interval '1 minute' as recent"
				+ " from tnt_config.log where logmsg like ?", "%" + name + "%");
		assertEquals(1, row.get("loglevel")); // WARN
		assertEquals(3, row.get("logmsgclass")); // LOGIN
		assertEquals(true, row.get("recent"));
		assertTrue(row.get("logmsg").toString().startsWith("Login failure for user " + name + " from IP address "));
	}
}
