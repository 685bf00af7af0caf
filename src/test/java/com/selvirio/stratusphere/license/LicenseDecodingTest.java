package com.selvirio.stratusphere.license;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;


import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.selvirio.common.db.DatabaseTableChange;
import com.selvirio.common.db.infoprovider.DatabaseTableChangeEvent;
import com.selvirio.common.eventbus.EventBus;
import com.selvirio.stratusphere.StartedServer;
import com.selvirio.stratusphere.dao.license.impl.jdbc.JdbcLicenseDaoImpl;

/**
 * The licence DAO runs the XML and certificate decoders over the globaloptions row; no licence is ever
 * written, so what it holds yields none.
 */
public class LicenseDecodingTest {

	/** Text that neither decoder takes: XML that does not parse and is no certificate. */
	public static final String BAD_LICENSE = "<license><maxUsers>5";

	/**
	 * Runs the action with the licence columns of globaloptions set as given (the certificate column also
	 * holds the install step's JWT certificate), then puts back what they held; each change is noticed as the
	 * program's table change events make the DAOs read again.
	 */
	public static void withLicenseColumns(String license, String certificate, ThrowingRunnable action) throws Exception {
		JdbcTemplate jdbc = StartedServer.jdbc();
		// The old values are read before the update so that the finally block can put them back
		// even when the action throws.
		String[] held = jdbc.queryForObject("select license, activationcertificate from tnt_config.globaloptions",
				(rs, i) -> new String[] { rs.getString(1), rs.getString(2) });
		setLicenseColumns(jdbc, license, certificate);
		try {
			action.run();
		}
		finally {
			setLicenseColumns(jdbc, held[0], held[1]);
		}
	}

	private static void setLicenseColumns(JdbcTemplate jdbc, String license, String certificate) {
		// There is no where clause, so every globaloptions row gets the given values.
		jdbc.update("update tnt_config.globaloptions set license = ?, activationcertificate = ?", license, certificate);
		// The event is posted only after the update, so a DAO that reads again on it sees the new
		// values.
		StartedServer.bean("eventBus", EventBus.class)
				.post(new DatabaseTableChangeEvent("tnt_config.globaloptions", List.of(DatabaseTableChange.UPDATE)));
	}

	/**
	 * The action may throw checked exceptions, which Runnable does not allow.
	 */
	public interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test
	void nothingValidInGlobalOptionsDecodesToNoLicense() throws Exception {
		JdbcLicenseDaoImpl dao = StartedServer.bean("licenseDao", JdbcLicenseDaoImpl.class);
		// An empty column and text that neither decoder takes must both give no licence.
		withLicenseColumns(null, null, () -> assertNull(dao.getObject(Boolean.TRUE)));
		withLicenseColumns(BAD_LICENSE, null, () -> assertNull(dao.getObject(Boolean.TRUE)));
	}
}
