/*
 * Serves a few Prism REST v1 GET paths on the loopback address from a JSON file read once at
 * construction. `start` binds the server and routes every request under the root to `handle`,
 * which checks the Basic credentials taken from the file and then answers one of three ways: the
 * license, a top-level array as an entity list, or vms/hosts stats built by `stats`. Anything else
 * gets a 404, and `stop` needs `start` to have run first.
 */
package prism;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for Nutanix Prism (not the real product): answers the REST v1 calls under
 * {@code /PrismGateway/services/rest/v1/} that the Nutanix connector makes (license, containers, hosts,
 * virtual_disks, vms, and {@code vms|hosts/<uuid>/stats/}) from a JSON data file, behind HTTP Basic
 * authentication. A stats answer has one value per interval from the requested start (rounded down to
 * the interval) to the end, cycling through the entity's series of each requested metric.
 * Start: {@code java prism.PrismStandIn <data.json> <port>}.
 */
public class PrismStandIn {

	private static final String ROOT = "/PrismGateway/services/rest/v1/";

	private final JsonObject data;
	private HttpServer server;

	public PrismStandIn(Path dataFile) throws IOException {
		data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
	}

	public static void main(String[] args) throws Exception {
		new PrismStandIn(Paths.get(args[0])).start(Integer.parseInt(args[1]));
	}

	/** Serves {@code http://127.0.0.1:<port>/PrismGateway/services/rest/v1/} (port 0: a free one); returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(ROOT, this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String credentials = data.get("userName").getAsString() + ":" + data.get("password").getAsString();
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		JsonElement answer;
		int status = 200;
		String[] path = exchange.getRequestURI().getPath().substring(ROOT.length()).split("/");
		if (!("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).equals(auth)) {
			status = 401;
			answer = message("Authentication required");
		} else if (!exchange.getRequestMethod().equals("GET")) {
			status = 405;
			answer = message("Method not allowed");
		} else if (path.length == 1 && path[0].equals("license")) {
			answer = data.get("license");
		} else if (path.length == 1 && data.has(path[0]) && data.get(path[0]).isJsonArray()) {
			JsonArray entities = data.getAsJsonArray(path[0]);
			JsonObject metadata = new JsonObject();
			metadata.addProperty("grandTotalEntities", entities.size());
			metadata.addProperty("totalEntities", entities.size());
			metadata.addProperty("count", entities.size());
			JsonObject list = new JsonObject();
			list.add("metadata", metadata);
			list.add("entities", entities);
			answer = list;
		} else if (path.length == 3 && path[2].equals("stats") && (path[0].equals("vms") || path[0].equals("hosts"))
				&& find(path[0], path[1]) != null) {
			answer = stats(path[1], query(exchange.getRequestURI().getRawQuery()));
		} else {
			status = 404;
			answer = message("No entity at " + exchange.getRequestURI().getPath());
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JsonObject stats(String uuid, Map<String, String> query) {
		long interval = Long.parseLong(query.getOrDefault("intervalInSecs", "30")) * 1_000_000L;
		long end = Long.parseLong(query.getOrDefault("endTimeInUsecs", String.valueOf(System.currentTimeMillis() * 1000)));
		long start = Long.parseLong(query.getOrDefault("startTimeInUsecs", String.valueOf(end - interval))) / interval * interval;
		JsonObject series = data.getAsJsonObject("samples").getAsJsonObject(uuid);
		JsonArray responses = new JsonArray();
		List<String> metrics = Arrays.asList(query.getOrDefault("metrics", "").split(","));
		for (String metric : metrics) {
			if (series == null || !series.has(metric)) {
				continue;
			}
			JsonArray cycle = series.getAsJsonArray(metric);
			JsonArray values = new JsonArray();
			for (long t = start; t < end; t += interval) {
				// Values are picked from the file's series by interval index modulo its length, so
				// they repeat in a cycle instead of being measured as a real Prism cluster's stats
				// are.
				values.add(cycle.get((int) ((t / interval) % cycle.size())));
			}
			JsonObject response = new JsonObject();
			response.addProperty("metric", metric);
			response.addProperty("startTimeInUsecs", start);
			response.addProperty("intervalInSecs", interval / 1_000_000L);
			response.add("values", values);
			responses.add(response);
		}
		JsonObject answer = new JsonObject();
		answer.add("statsSpecificResponses", responses);
		return answer;
	}

	private JsonObject find(String collection, String uuid) {
		for (JsonElement e : data.getAsJsonArray(collection)) {
			if (e.getAsJsonObject().get("uuid").getAsString().equals(uuid)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private static JsonObject message(String text) {
		JsonObject message = new JsonObject();
		message.addProperty("message", text);
		return message;
	}
}
