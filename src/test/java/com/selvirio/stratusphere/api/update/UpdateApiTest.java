/*
 * Tests the appliance update endpoints: the available and ready versions read from files, and the
 * latest, download and upload jobs run by scripts. Starting a job answers 202 with an id and a
 * state, and awaitEnd polls the status endpoint with that id until the state is COMPLETE or ERROR.
 * Only one job may run at a time, so each one is awaited before the next starts. An upload's
 * checksum is the SHA-256 of the uploaded bytes, and an unknown job id gives 404.
 */
package com.selvirio.stratusphere.api.update;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.selvirio.stratusphere.AdminLogin;
import com.selvirio.stratusphere.StartedServer;

/**
 * The update jobs run the appliance scripts (stand-in stubs/appliance-update.sh) and read the appliance
 * files under src/main/resources/update.
 */
class UpdateApiTest {

	/**
	 * Gson reads every JSON number into a Map as Double, which is why builds are compared as
	 * 1500.0.
	 */
	private static final Gson GSON = new Gson();

	@Test
	void updateJobsAnswerFromTheApplianceFilesAndScripts() throws Exception {
		Map<?, ?> available = json(StartedServer.send(admin("available")), 200);
		assertEquals(true, available.get("onlineAvailable"));
		assertEquals(Map.of("version", "6.2.0", "build", 1500.0), available.get("version"));
		assertEquals(Map.of("version", "6.1.0", "build", 1234.0), available.get("currentVersion"));
		assertEquals(List.of(Map.of("version", "6.2.0", "build", 1500.0)), GSON.fromJson(StartedServer.send(admin("ready")).body(), List.class));

		// one run at a time: while latest runs, download is refused
		Map<?, ?> latest = json(StartedServer.send(admin("latest")), 202);
		assertEquals("RUNNING", latest.get("state"));
		assertEquals(409, StartedServer.send(admin("download")).statusCode());
		// Waiting for latest to finish frees the single job slot, so the next download is accepted
		// with 202.
		assertEquals("COMPLETE", awaitEnd(latest).get("state"));
		assertEquals("COMPLETE", awaitEnd(json(StartedServer.send(admin("download")), 202)).get("state"));

		// Random content gives each run a checksum of its own.
		String image = "image " + UUID.randomUUID();
		String boundary = "b" + UUID.randomUUID();
		// The file part must be named updateFile; the body is built by hand with CRLF line ends.
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"updateFile\"; filename=\"update.iso\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n" + image + "\r\n--" + boundary + "--\r\n";
		Map<?, ?> upload = json(StartedServer.send(admin("upload").header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(BodyPublishers.ofString(body))), 202);
		Map<?, ?> installed = awaitEnd(upload);
		assertEquals("COMPLETE", installed.get("state"));
		// The expected checksum is SHA-256 over the UTF-8 bytes of the part content only, without
		// the multipart delimiters.
		assertEquals(DigestUtils.sha256Hex(image.getBytes(StandardCharsets.UTF_8)), installed.get("checksum"));
		// A random id matches no job.
		assertEquals(404, status(UUID.randomUUID().toString()).statusCode());
	}

	/**
	 * Returns at once if the given state is already COMPLETE or ERROR; otherwise polls up to 100
	 * times at 100 ms (about 10 s) and returns the last status even if it hasn't ended, so callers
	 * assert the state.
	 */
	private static Map<?, ?> awaitEnd(Map<?, ?> started) throws Exception {
		Map<?, ?> status = started;
		for (int i = 0; i < 100 && !List.of("COMPLETE", "ERROR").contains(status.get("state")); i++) {
			Thread.sleep(100);
			status = json(status(String.valueOf(started.get("id"))), 200);
		}
		return status;
	}

	/**
	 * Status is a form POST carrying the job id, not a GET.
	 */
	private static HttpResponse<String> status(String id) throws Exception {
		return StartedServer.send(admin("status").header("Content-Type", "application/x-www-form-urlencoded").POST(BodyPublishers.ofString("id=" + id)));
	}

	/**
	 * Fails with the response body as the message when the status code differs, then parses the
	 * body as a JSON object.
	 */
	private static Map<?, ?> json(HttpResponse<String> response, int status) {
		assertEquals(status, response.statusCode(), response.body());
		return GSON.fromJson(response.body(), Map.class);
	}

	private static HttpRequest.Builder admin(String path) throws Exception {
		return AdminLogin.request("update/" + path);
	}
}
