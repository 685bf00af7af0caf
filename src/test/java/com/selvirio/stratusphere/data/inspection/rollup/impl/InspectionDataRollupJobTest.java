/*
 * Inserts two five-minute summary reports for a random node at an hour 26 hours back, runs the
 * hourly rollup and checks the hourly row, then runs the daily rollup and checks the daily row.
 * Each rollup is started by clearing its last run time and triggering its Quartz job, and
 * completion is detected by polling for rows marked rolled_up.
 */
package com.selvirio.stratusphere.data.inspection.rollup.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;


import org.junit.jupiter.api.Test;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.jdbc.core.JdbcTemplate;

import com.selvirio.stratusphere.StartedServer;

/**
 * Summary report rows are rolled up into the hourly table, and the hourly rows into the daily table.
 */
class InspectionDataRollupJobTest {

	private final JdbcTemplate jdbc = StartedServer.jdbc();

	/**
	 * Quartz jobs are named "InspectionDataRollup_" plus the period, for example
	 * InspectionDataRollup_HOURS.
	 */
	private static void trigger(ChronoUnit period) throws Exception {
		Scheduler scheduler = StartedServer.bean("scheduler", Scheduler.class);
		JobKey key = JobKey.jobKey("InspectionDataRollup_" + period);
		JobDetail job = scheduler.getJobDetail(key);
		// a rollup from a source period waits four of its run periods after its last run
		job.getJobDataMap().remove("lastExecutionTimeMs");
		// addJob with replace set stores the changed job data map, so the cleared time is seen by
		// the run triggered next.
		scheduler.addJob(job, true, true);
		scheduler.triggerJob(key);
	}

	/**
	 * Polls the count up to 300 times at 200 ms, about 60 s, and reports whether it turned
	 * positive.
	 */
	private boolean waitFor(String countSql, Object... args) throws InterruptedException {
		for (int i = 0; i < 300 && jdbc.queryForObject(countSql, Integer.class, args) == 0; i++) {
			Thread.sleep(200);
		}
		return jdbc.queryForObject(countSql, Integer.class, args) > 0;
	}

	@Test
	void reportsAreRolledUpHourlyThenDaily() throws Exception {
		StartedServer.bean("inspectionDataRollupService", InspectionDataRollupServiceImpl.class);
		// A random id of a million or more keeps this node's rows apart from other tests and runs.
		int node = ThreadLocalRandom.current().nextInt(1_000_000, Integer.MAX_VALUE);
		// Integer division cuts the time down to a whole hour before going back 26 hours; at 100 h
		// 20 min the result is 74 h. A day-old hour always lies in a finished day, so the daily
		// rollup can take it.
		long hour = (System.currentTimeMillis() / 3_600_000 - 26) * 3_600_000;
		String insert = "insert into tnt_audit.summaryreports (node_id, start_date, end_date, login_ids, cpu_usage) values (?, ?, ?, ?::int[], ?)";
		jdbc.update(insert, node, new Timestamp(hour), new Timestamp(hour + 300_000), "{1,2}", 10);
		jdbc.update(insert, node, new Timestamp(hour + 300_000), new Timestamp(hour + 600_000), "{2,3}", 30);
		// Taken one second earlier so the log line of the coming rollup is not missed by a small
		// clock difference.
		Timestamp inserted = new Timestamp(System.currentTimeMillis() - 1000);

		trigger(ChronoUnit.HOURS);
		assertTrue(waitFor("select count(*) from tnt_audit.summaryreports where node_id = ? and rolled_up", node));
		assertTrue(waitFor("select count(*) from tnt_config.log where logtime >= ? and logmsg like 'Hourly rollup completed%'", inserted));
		String select = "select start_date, end_date, cpu_usage, login_ids::text as login_ids, rollup_count from lwl_rollup.srs_%s where node_id = ?";
		Map<String, Object> hourly = jdbc.queryForMap(String.format(select, "ho"), node);
		assertEquals(new Timestamp(hour), hourly.get("start_date"));
		assertEquals(new Timestamp(hour + 600_000), hourly.get("end_date"));
		// The average of 10 and 30.
		assertEquals(20f, hourly.get("cpu_usage"));
		// The union of {1,2} and {2,3} without the duplicate.
		assertEquals("{1,2,3}", hourly.get("login_ids"));
		// Two source rows were merged.
		assertEquals(2, hourly.get("rollup_count"));

		trigger(ChronoUnit.DAYS);
		// The hourly row being marked rolled_up shows the daily rollup has run.
		assertTrue(waitFor("select count(*) from lwl_rollup.srs_ho where node_id = ? and rolled_up", node));
		Map<String, Object> daily = jdbc.queryForMap(String.format(select, "da"), node);
		assertEquals(new Timestamp(hour), daily.get("start_date"));
		assertEquals(20f, daily.get("cpu_usage"));
		assertEquals("{1,2,3}", daily.get("login_ids"));
		// Only the one hourly row went into the daily row.
		assertEquals(1, daily.get("rollup_count"));
	}
}
