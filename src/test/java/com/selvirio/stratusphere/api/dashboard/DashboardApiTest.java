/*
 * Runs one dashboard through create, duplicate create, update, filtered listing and delete over
 * the admin HTTP API. The name and type together identify the dashboard in every call, and a
 * nanoTime-based name keeps runs from colliding.
 */
package com.selvirio.stratusphere.api.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvirio.stratusphere.AdminLogin;
import com.selvirio.stratusphere.StartedServer;

class DashboardApiTest {

	private static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * A null json sends no body, which the GET calls rely on.
	 */
	private static HttpResponse<String> send(String method, String path, String json) throws Exception {
		return StartedServer.send(AdminLogin.request(path).header("Content-Type", "application/json")
				.method(method, json != null ? HttpRequest.BodyPublishers.ofString(json) : HttpRequest.BodyPublishers.noBody()));
	}

	@Test
	void dashboardIsAddedListedUpdatedAndDeleted() throws Exception {
		String name = "dash-" + System.nanoTime();
		// These two fields alone are the dashboard's key. The second POST reuses them and gets
		// 409.
		String key = "\"name\":\"" + name + "\",\"type\":\"overview\"";
		assertEquals(201, send("POST", "dashboard", "{" + key + ",\"description\":\"first\"}").statusCode());
		assertEquals(409, send("POST", "dashboard", "{" + key + ",\"description\":\"again\"}").statusCode());

		assertEquals(200, send("PUT", "dashboard", "{" + key + ",\"description\":\"second\",\"ownerId\":7,\"groupIds\":[3,5]}").statusCode());
		// group ids as the list gives them back, strings
		assertEquals(200, send("PUT", "dashboard", "{" + key + ",\"description\":\"second\",\"ownerId\":7,\"groupIds\":[\"3\",\"5\"]}").statusCode());
		// The dashboard is in groups 3 and 5, so the filter 5,9 matches it through group 5. With
		// groupIds=9 alone, the query below returns an empty array.
		HttpResponse<String> response = send("GET", "dashboard?type=overview&name=" + name + "&groupIds=5,9", null);
		assertEquals(200, response.statusCode(), response.body());
		List<?> dashboards = JSON.readValue(response.body(), List.class);
		assertEquals(1, dashboards.size(), response.body());
		Map<?, ?> dashboard = (Map<?, ?>) dashboards.get(0);
		assertEquals("second", dashboard.get("description"));
		// Jackson reads a small JSON integer as Integer, so this compares with the int 7.
		assertEquals(7, dashboard.get("ownerId"));
		// Group ids come back as strings whether they were sent as numbers or strings.
		assertEquals(List.of("3", "5"), dashboard.get("groupIds"));
		assertEquals(false, dashboard.get("system"));
		assertEquals("[]", send("GET", "dashboard?name=" + name + "&groupIds=9", null).body());

		assertEquals(200, send("DELETE", "dashboard", "{" + key + "}").statusCode());
		// A second delete and an update after deletion both get 404.
		assertEquals(404, send("DELETE", "dashboard", "{" + key + "}").statusCode());
		assertEquals(404, send("PUT", "dashboard", "{" + key + ",\"description\":\"gone\"}").statusCode());
	}
}
