/*
 * Tests the overview API through the admin session. One test saves a SYSTEM log record, triggers
 * the refresh job and polls until the system count on the overview rises. The page, metric and
 * options tests check fixed entries by position or name. The date-range test inserts its own
 * summary rows in a random hour and reads back the CPU rating buckets, then deletes the rows.
 */
package com.selvirio.stratusphere.api.overview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.jdbc.core.JdbcTemplate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvirio.stratusphere.AdminLogin;
import com.selvirio.stratusphere.StartedServer;
import com.selvirio.stratusphere.dao.logrecord.LogRecordDao;
import com.selvirio.stratusphere.model.logrecord.LogLevel;
import com.selvirio.stratusphere.model.logrecord.LogRecord;
import com.selvirio.stratusphere.model.logrecord.LogRecordType;

class OverviewApiTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Every path is relative to overview/, so "" asks for the overview itself.
	 */
	private static HttpResponse<String> get(String path) throws Exception {
		return StartedServer.send(AdminLogin.request("overview/" + path));
	}

	private static JsonNode getJson(String path) throws Exception {
		HttpResponse<String> response = get(path);
		assertEquals(200, response.statusCode(), response.body());
		return MAPPER.readTree(response.body());
	}

	private static int systemLogCount() throws Exception {
		// path() gives a missing node rather than null, so an absent EventLogStatus just ends the
		// loop.
		for (JsonNode eventLog : getJson("").path("EventLogStatus")) {
			// The count is taken from the entry of type 0. If there is no such entry, the result
			// is 0.
			if (eventLog.path("type").asInt() == 0) {
				return eventLog.path("count").asInt();
			}
		}
		return 0;
	}

	@Test
	void systemOverviewRefreshedByTheJobReflectsNewRows() throws Exception {
		int before = systemLogCount();
		LogRecord record = new LogRecord();
		record.setTime(new Date());
		record.setLevel(LogLevel.INFO);
		record.setType(LogRecordType.SYSTEM);
		record.setMessage("overview test " + UUID.randomUUID());
		StartedServer.bean("logRecordDao", LogRecordDao.class).save(record);
		// The job runs now instead of on its schedule. The overview count only changes once the
		// job has refreshed it.
		StartedServer.bean("scheduler", Scheduler.class).triggerJob(JobKey.jobKey("OverviewRefreshJob"));
		long until = System.currentTimeMillis() + 10000;
		int after = before;
		// The count is polled every 200 ms for up to 10 s until it differs from the starting
		// value.
		while (after == before && System.currentTimeMillis() < until) {
			Thread.sleep(200);
			after = systemLogCount();
		}
		assertTrue(after > before, "EventLogStatus SYSTEM count " + before + " -> " + after);
	}

	@Test
	void pageByIdAndUnknownPage() throws Exception {
		JsonNode metrics = getJson("page/overview").path("data");
		// The first metric of the overview page is checked by name and the second by title.
		assertEquals("machines-reporting", metrics.path(0).path("name").asText());
		assertEquals("Machine CPU usage", metrics.path(1).path("title").asText());
		assertEquals(404, get("page/no-such-page").statusCode());
	}

	@Test
	void metricByName() throws Exception {
		assertEquals("Machines reporting", getJson("metric/machines-reporting").path("title").asText());
	}

	@Test
	void pageOptions() throws Exception {
		// The option checked is the second period entry.
		assertEquals("week", getJson("page/overview/options").path("data").path("period").path(1).path("name").asText());
	}

	@Test
	void metricDataForDateRange() throws Exception {
		// a date range of its own, rated by CPU: one good (10), one fair (60), two poor (90, 95) machines
		long start = ThreadLocalRandom.current().nextLong(631152000000L, 1262304000000L) / 3600000 * 3600000 + 600000;
		// The four rows use node ids node to node+3, picked at random to keep clear of real nodes.
		int node = ThreadLocalRandom.current().nextInt(1000000, 2000000000);
		JdbcTemplate template = StartedServer.jdbc();
		float[] cpu = { 10, 60, 90, 95 };
		for (int i = 0; i < cpu.length; i++) {
			// Each row spans the same 10 minutes and differs only in node and CPU value.
			template.update("insert into tnt_audit.summaryreports (node_id, start_date, end_date, cpu_usage) values (?, ?, ?, ?)",
					node + i, new Timestamp(start), new Timestamp(start + 600000), cpu[i]);
		}
		try {
			// The series sits at data.data[0].series in the answer.
			JsonNode series = getJson("page/overview/metric/machine-cpu?startDate=" + (start - 1800000) + "&endDate=" + (start + 3600000) + "&include=true")
					.path("data").path("data").path(0).path("series");
			assertEquals(1, series.path("Good").path("value").asInt());
			assertEquals(1, series.path("Fair").path("value").asInt());
			assertEquals(2, series.path("Poor").path("value").asInt());
			// Besides the count, the Poor bucket lists the ids of its two machines.
			assertEquals(2, series.path("Poor").path("ids").size());
		} finally {
			// old rows left behind would be picked up by the inspection data rollup
			template.update("delete from tnt_audit.summaryreports where node_id between ? and ?", node, node + cpu.length - 1);
		}
	}
}
