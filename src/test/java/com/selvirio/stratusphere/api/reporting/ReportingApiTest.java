/*
 * Tests the reporting HTTP endpoints of the started server: structured queries with conditions,
 * ordering and aggregates, the legacy query path, category listing with hashed ids, and saving a
 * scheduled custom report. A Python process started once before all tests listens on the port of
 * the reporting service's configured API target, answers the legacy queries from its data file,
 * and is destroyed after all tests. Each test inserts its own rows and tags their names with RUN,
 * so rows from earlier runs or other tests don't match its filters. Requests are built with
 * AdminLogin.request and sent with StartedServer.send.
 */
package com.selvirio.stratusphere.api.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvirio.hashids.HashIdGenerator;
import com.selvirio.stratusphere.AdminLogin;
import com.selvirio.stratusphere.StartedServer;
import com.selvirio.stratusphere.api.reporting.impl.config.ServiceConfiguration;

class ReportingApiTest {

	/**
	 * Shared Jackson mapper; reading into Map.class turns JSON integers into Integer and decimals
	 * into Double, so expected numbers must match the form the server writes.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * nanoTime in base 36 gives a short lowercase tag, for example 1000 becomes "rs"; it is
	 * static, so every test in one run shares it.
	 */
	private static final String RUN = Long.toString(System.nanoTime(), 36);
	/**
	 * Set in startLegacyApi and destroyed in stopLegacyApi, so it lives for the whole class.
	 */
	private static Process legacyApi;

	@BeforeAll
	static void startLegacyApi() throws Exception {
		// The port is read from the reporting service's own configuration, so the process listens
		// exactly where the server sends legacy queries.
		URI target = URI.create(StartedServer.bean("reportingServiceConfiguration", ServiceConfiguration.class).getApiTarget());
		// Output and error go to DISCARD, so the child never blocks writing to pipes that nothing
		// reads.
		legacyApi = new ProcessBuilder("python3", "stubs/legacy-query-api.py", String.valueOf(target.getPort()), "stubs/legacy-query-api.json")
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Tests start only after this wait, so the first legacy query doesn't find the port
		// closed.
		StartedServer.awaitPort(target.getPort());
	}

	@AfterAll
	static void stopLegacyApi() {
		legacyApi.destroy();
	}

	private static JdbcTemplate jdbc() {
		return StartedServer.jdbc();
	}

	/**
	 * Inserts a category row and returns its generated id; a null description is stored as SQL
	 * NULL.
	 */
	private static int category(String name, String description) {
		return jdbc().queryForObject("insert into tnt_config.reportcategory (name, description) values (?, ?) returning id", Integer.class, name, description);
	}

	/**
	 * Encodes a database id the way the API shows ids, so tests can compare listed ids and send
	 * category references.
	 */
	private static String hash(int id) {
		return StartedServer.bean("hashIdGenerator", HashIdGenerator.class).encodeIds(id);
	}

	/**
	 * A POST builder with a JSON body and content type; callers still pass it to
	 * StartedServer.send.
	 */
	private static HttpRequest.Builder post(String path, String json) throws Exception {
		return AdminLogin.request(path).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
	}

	@Test
	void runQuerySelectsConditionsAndOrders() throws Exception {
		category("rq-" + RUN + "-a", null); // a NULL cell comes back as a value with nothing set
		category("rq-" + RUN + "-b", "second");
		// Its name lacks the "rq-" + RUN part, so the condition must leave it out; the expected
		// results hold just two rows.
		category("other-" + RUN, "not matched");
		// The ILIKE value has no wildcard, yet both rows whose names only start with it are
		// expected, so this checks that the operation matches on part of the name.
		HttpResponse<String> response = StartedServer.send(post("reporting", "{\"fields\":[{\"name\":\"category_name\"},{\"name\":\"category_description\"}],"
				+ "\"conditions\":[{\"field\":\"category_name\",\"operation\":\"CND_ILIKE\",\"values\":[{\"stringValue\":\"rq-" + RUN + "\"}]}],"
				+ "\"order\":[{\"field\":\"category_name\",\"direction\":\"ORD_DESC\"}]}"));
		assertEquals(200, response.statusCode(), response.body());
		Map<?, ?> result = JSON.readValue(response.body(), Map.class);
		// Field names come back in the order they were requested.
		assertEquals(List.of("category_name", "category_description"), result.get("fields"));
		// ORD_DESC puts -b before -a; each row is a list of cells in field order, each cell a map
		// holding stringValue.
		assertEquals(List.of(Map.of("row", List.of(Map.of("stringValue", "rq-" + RUN + "-b"), Map.of("stringValue", "second"))),
				Map.of("row", List.of(Map.of("stringValue", "rq-" + RUN + "-a"), Map.of()))), result.get("results"));

		// One unknown field makes the whole query fail with 400 and a message naming that field.
		response = StartedServer.send(post("reporting", "{\"fields\":[{\"name\":\"category_name\"},{\"name\":\"no_such_field\"}]}"));
		assertEquals(400, response.statusCode());
		assertTrue(response.body().contains("Invalid field: no_such_field"), response.body());
	}

	@Test
	void runQueryJoinsTablesAndAggregates() throws Exception {
		// One category with two reports gives a single group whose count is known.
		int categoryId = category("agg-" + RUN, null);
		jdbc().update("insert into tnt_config.customreport (name, categoryid) values (?, ?), (?, ?)", "agg-" + RUN + "-1", categoryId, "agg-" + RUN + "-2", categoryId);
		// Grouping by category_name while counting report_name should give one row per category.
		HttpResponse<String> response = StartedServer.send(post("reporting", "{\"fields\":[{\"name\":\"category_name\"},{\"name\":\"report_name\",\"aggregate\":\"AGG_COUNT\"}],"
				+ "\"conditions\":[{\"field\":\"category_name\",\"operation\":\"CND_EQUALS\",\"values\":[{\"stringValue\":\"agg-" + RUN + "\"}]}]}"));
		assertEquals(200, response.statusCode(), response.body());
		// The aggregate column is named field plus suffix: report_name with AGG_COUNT becomes
		// report_name_agg_count. The count is expected as 2.0, so the server must write it as a
		// decimal number.
		assertEquals(Map.of("fields", List.of("category_name", "report_name_agg_count"),
				"results", List.of(Map.of("row", List.of(Map.of("stringValue", "agg-" + RUN), Map.of("numericValue", 2.0))))), JSON.readValue(response.body(), Map.class));
	}

	@Test
	void legacyQueryAnswersLaterByQueryId() throws Exception {
		// The run tag makes each query text differ between runs.
		String query = "{\"api\":{\"inspector\":\"machines\",\"fields\":[\"name\",\"os\"],\"run\":\"" + RUN + "\"}}";
		// With wait=false the server answers 202 at once with a queryId; the query JSON is
		// URL-encoded into the json parameter.
		HttpResponse<String> response = StartedServer.send(AdminLogin.request("reporting/query?wait=false&json=" + URLEncoder.encode(query, StandardCharsets.UTF_8)));
		assertEquals(202, response.statusCode(), response.body());
		String queryId = (String) JSON.readValue(response.body(), Map.class).get("queryId");
		// The loop starts from the 202 answer, so it polls apistatus at least once, up to 50 times
		// at 100 ms (about 5 s), until a 200 arrives.
		for (int i = 0; i < 50 && response.statusCode() != 200; i++) {
			Thread.sleep(100);
			response = StartedServer.send(AdminLogin.request("reporting/apistatus?qid=" + queryId));
		}
		assertEquals(200, response.statusCode(), response.body());
		Map<?, ?> status = JSON.readValue(response.body(), Map.class);
		assertEquals(queryId, status.get("queryId"));
		// A positive responseSize shows the legacy answer was stored under that queryId.
		assertTrue(((Number) status.get("responseSize")).intValue() > 0, response.body());

		// A boundary with the run tag won't appear in the body; the form is written by hand with
		// CRLF line ends and a closing boundary ending in "--".
		String boundary = "b" + RUN;
		String form = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"json\"\r\n\r\n{\"inspector\":\"users\",\"run\":\"" + RUN + "\"}\r\n--" + boundary + "--\r\n";
		// Posting the query as a multipart form without wait=false expects a direct 200 answer
		// carrying the table.
		response = StartedServer.send(AdminLogin.request("reporting/query").header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofString(form)));
		assertEquals(200, response.statusCode(), response.body());
		// Expects exactly two rows, whose name values are the listed ones in that order.
		assertEquals(List.of("alice", "bob"), ((List<Map<?, ?>>) JSON.readValue(response.body(), Map.class).get("table")).stream().map(r -> r.get("name")).toList());
	}

	@Test
	void categoriesAreListedWithHashedIds() throws Exception {
		String hash1 = hash(category("cat-" + RUN + "-1", "one"));
		String hash2 = hash(category("cat-" + RUN + "-2", null));
		HttpResponse<String> response = StartedServer.send(AdminLogin.request("reporting/categories"));
		assertEquals(200, response.statusCode(), response.body());
		List<?> categories = JSON.readValue(response.body(), List.class);
		// Comparing whole maps checks the id, name and description of the row together.
		assertTrue(categories.contains(Map.of("id", hash1, "name", "cat-" + RUN + "-1", "description", "one")), response.body());
		// A null description must be left out of the JSON entirely, since this map has no
		// description key.
		assertTrue(categories.contains(Map.of("id", hash2, "name", "cat-" + RUN + "-2")), response.body());
	}

	@Test
	void customReportIsSavedWithItsScheduleOnce() throws Exception {
		int categoryId = category("custom-" + RUN, null);
		// The category is referenced by its hashed id; apiQuery is a JSON string nested inside the
		// JSON body.
		String report = "{\"name\":\"report-" + RUN + "\",\"category\":{\"id\":\"" + hash(categoryId)
				+ "\"},\"format\":\"CSV\",\"apiQuery\":\"{\\\"inspector\\\":\\\"machines\\\"}\",\"period\":\"LAST_7_DAYS\","
				+ "\"schedule\":{\"frequency\":\"WEEKLY\",\"hour\":6,\"min\":30,\"daysOfWeek\":[1,3]},\"emailTo\":[\"a@example.com\"]}";
		// 202 means accepted; the stored rows are then read straight from the database.
		assertEquals(202, StartedServer.send(post("reporting/custom", report)).statusCode());
		// Joins the report to its job through scheduleid and to the job's attribute; queryForMap
		// needs exactly one row, so the job must have a single attribute. "same" compares the
		// attribute value with the report id as text.
		Map<String, Object> row = jdbc().queryForMap("select r.categoryid, r.additional_filters, r.emailaddresses, j.command, j.schedule, a.name, a.value = r.id::text as same"
				+ " from tnt_config.customreport r join tnt_config.job j on j.id = r.scheduleid join tnt_config.jobattribute a on a.jobid = j.id where r.name = ?", "report-" + RUN);
		assertEquals(categoryId, row.get("categoryid"));
		// The period is stored as "time::" plus its name.
		assertEquals("time::LAST_7_DAYS", row.get("additional_filters"));
		assertEquals("a@example.com", row.get("emailaddresses"));
		assertEquals("bean:customReportJob", row.get("command"));
		// Quartz cron fields are seconds, minutes, hours, day of month, month, day of week; minute
		// 30 is kept, the hour isn't pinned, and each day of week is shifted up by one, so 1,3
		// becomes 2,4.
		assertTrue(((String) row.get("schedule")).matches("0 30 \\d+ \\? \\* 2,4"), (String) row.get("schedule"));
		assertEquals("CUSTOM_REPORT_ID", row.get("name"));
		assertEquals(Boolean.TRUE, row.get("same"));
		// Saving the same report name again is refused with 409.
		assertEquals(409, StartedServer.send(post("reporting/custom", report)).statusCode());
	}
}
