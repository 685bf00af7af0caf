package com.selvirio.stratusphere;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import com.zaxxer.hikari.HikariDataSource;

/**
 * The tests' install step and administrator session: runs {@code stubs/install-setup.sh} once on the started
 * context's database and logs the administrator in through {@code POST /api/v2/auth/login}.
 */
public final class AdminLogin {

	/** The administrator the install step makes. */
	public static final String NAME = "ssadmin";
	/** The administrator's password the tests install. */
	public static final String PASSWORD = "Stand-in-install-1";

	private static boolean installed;
	private static String cookie;

	private AdminLogin() {
	}

	/**
	 * Runs the install step stand-in on the started context's database, once per JVM.
	 */
	public static synchronized void install() throws IOException, InterruptedException {
		if (!installed) {
			HikariDataSource db = StartedServer.bean("dataSource", HikariDataSource.class);
			URI url = URI.create(db.getJdbcUrl().substring("jdbc:".length()));
			ProcessBuilder pb = new ProcessBuilder("sh", "stubs/install-setup.sh", PASSWORD).inheritIO();
			pb.environment().put("PGHOST", url.getHost());
			// getPort() is -1 when the URL names no port, so fall back to 5432, the PostgreSQL
			// default.
			pb.environment().put("PGPORT", String.valueOf(url.getPort() > 0 ? url.getPort() : 5432));
			// Drop the leading slash of the path, "/ss" becoming database "ss".
			pb.environment().put("PGDATABASE", url.getPath().substring(1));
			pb.environment().put("PGUSER", db.getUsername());
			// The script's output goes to the test log; a non-zero exit leaves installed false, so
			// the next call runs the script again.
			if (pb.start().waitFor() != 0) {
				throw new IllegalStateException("install step failed");
			}
			installed = true;
		}
	}

	/**
	 * @return The {@code Cookie} header value of an administrator's UI session (installs and logs in once per JVM).
	 */
	public static synchronized String cookie() throws IOException, InterruptedException {
		// One session serves the whole JVM, so no test may log this cookie out.
		if (cookie == null) {
			install();
			HttpResponse<String> response = StartedServer.send(login(NAME, PASSWORD, false));
			if (response.statusCode() != 200) {
				throw new IllegalStateException("admin login failed: " + response.statusCode() + " " + response.body());
			}
			// Keep only the first Set-Cookie's name=value part: "lwlSessionId=abc; Path=/" becomes
			// "lwlSessionId=abc".
			cookie = response.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
		}
		return cookie;
	}

	/**
	 * @param path A path under {@code /api/v2/}.
	 * @return A request carrying the administrator's session cookie.
	 */
	public static HttpRequest.Builder request(String path) throws IOException, InterruptedException {
		return StartedServer.request(path).header("Cookie", cookie());
	}

	/**
	 * @return A {@code POST /api/v2/auth/login} request with the name and password.
	 */
	public static HttpRequest.Builder login(String name, String pass, boolean apiOnly) {
		// Name and password go into the JSON unescaped, so they must hold no quote or backslash.
		return StartedServer.request("auth/login").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"" + name + "\",\"pass\":\"" + pass + "\",\"apiOnly\":" + apiOnly + "}"));
	}
}
