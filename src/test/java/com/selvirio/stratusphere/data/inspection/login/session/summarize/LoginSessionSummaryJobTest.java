/*
 * Inserts three raw session event rows for a random user name, triggers the summary job by its key
 * and polls until no row for that name is left unsummarized. The one summary row must span all
 * windows, list every event, merge the session data and count the events by type.
 */
package com.selvirio.stratusphere.data.inspection.login.session.summarize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Map;
import java.util.UUID;


import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.jdbc.core.JdbcTemplate;

import com.selvirio.stratusphere.StartedServer;

/**
 * Unsummarized login session events are merged into one summary row per session and marked summarized.
 */
class LoginSessionSummaryJobTest {

	@Test
	void sessionEventsAreMergedIntoTheSummary() throws Exception {
		StartedServer.bean("loginSessionSummaryJob", LoginSessionSummaryJob.class);
		JdbcTemplate jdbc = StartedServer.jdbc();
		String name = "user-" + UUID.randomUUID();
		// Truncated to a whole second an hour ago, so Timestamps compare equal after the database
		// round trip; for example 5,123,456 ms becomes 5,123,000 before the hour is taken off.
		long t0 = System.currentTimeMillis() / 1000 * 1000 - 3_600_000;
		Timestamp login = new Timestamp(t0);
		String insert = "insert into tnt_audit.summaryreport_login_session_stats (node_id, start_date, end_date, login_time, name, "
				+ "session_id, session_type, session_data, event_type, event_time) values (7, ?, ?, ?, ?, 3, 'RDP', ?::hstore, ?, ?)";
		// The first two rows share the window t0 to t0 + 5 min; the third covers t0 + 5 min to t0
		// + 15 min.
		jdbc.update(insert, new Timestamp(t0), new Timestamp(t0 + 300_000), login, name, "a=>1", "SESSION_LOGON", new Timestamp(t0 + 60_000));
		// an event at the same time as another
		jdbc.update(insert, new Timestamp(t0), new Timestamp(t0 + 300_000), login, name, "a=>1", "REMOTE_CONNECT", new Timestamp(t0 + 60_000));
		jdbc.update(insert, new Timestamp(t0 + 300_000), new Timestamp(t0 + 900_000), login, name, "b=>2", "SESSION_LOCK",
				new Timestamp(t0 + 660_000));

		// The job key is the class's simple name in the default group.
		StartedServer.bean("scheduler", Scheduler.class).triggerJob(JobKey.jobKey(LoginSessionSummaryJob.class.getSimpleName()));
		String unsummarized = "select count(*) from tnt_audit.summaryreport_login_session_stats where name = ? and not summarized";
		// Polls up to 300 times at 200 ms, about 60 s.
		for (int i = 0; i < 300 && jdbc.queryForObject(unsummarized, Integer.class, name) > 0; i++) {
			Thread.sleep(200);
		}
		assertEquals(0, jdbc.queryForObject(unsummarized, Integer.class, name));
		Map<String, Object> summary = jdbc.queryForMap("select start_date, end_date, active_time, array_to_string(events, ',') as events, "
				+ "session_data::text as session_data, event_counts -> 'SESSION_LOCK' as locks "
				+ "from tnt_audit.summaryreport_login_session_summary where name = ?", name);
		assertEquals(new Timestamp(t0), summary.get("start_date"));
		// The summary runs from the earliest start to the latest end: t0 to t0 + 900,000 ms.
		assertEquals(new Timestamp(t0 + 900_000), summary.get("end_date"));
		// 600,000 ms matches the gap from the first event time to the last, 660,000 − 60,000.
		assertEquals(600_000L, summary.get("active_time"));
		// The two events at the same time may come in either order, so both orders are accepted.
		assertTrue(summary.get("events").toString().matches("(SESSION_LOGON,REMOTE_CONNECT|REMOTE_CONNECT,SESSION_LOGON),SESSION_LOCK"),
				summary.get("events").toString());
		// The hstore data of both windows is merged into one value.
		assertEquals("\"a\"=>\"1\", \"b\"=>\"2\"", summary.get("session_data"));
		// event_counts is read with ->, so the count of SESSION_LOCK events comes back as the text
		// "1".
		assertEquals("1", summary.get("locks"));
	}
}
