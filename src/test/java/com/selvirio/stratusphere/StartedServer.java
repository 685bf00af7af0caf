package com.selvirio.stratusphere;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.sql.DataSource;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The program's context as its start loads it, started once for all tests on a port of their own.
 */
public final class StartedServer {

	public static final int PORT = Integer.getInteger("test.api.port", 18080);
	private static ClassPathXmlApplicationContext context;
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	private StartedServer() {
	}

	public static synchronized ClassPathXmlApplicationContext context() {
		if (context == null) {
			// Must be set before the context is created, so the context starts with the test port.
			System.setProperty("api.port", String.valueOf(PORT));
			context = new ClassPathXmlApplicationContext("stratusphere-api.xml");
			// Nothing else closes the context; it stays up until the JVM exits.
			context.registerShutdownHook();
		}
		return context;
	}

	public static <T> T bean(String name, Class<T> type) {
		return context().getBean(name, type);
	}

	public static HttpRequest.Builder request(String path) {
		// Starts the context first, so the server exists before any request to it is built.
		context();
		return HttpRequest.newBuilder(URI.create("http://localhost:" + PORT + "/api/v2/" + path));
	}

	public static HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** A template over the program's own data source. */
	public static JdbcTemplate jdbc() {
		// A new template on each call, over the one data source the program itself uses.
		return new JdbcTemplate(bean("dataSource", DataSource.class));
	}

	/** Waits up to five seconds for a stand-in to listen on a port of this machine. */
	public static void awaitPort(int port) throws InterruptedException {
		// 50 tries of 100 ms make the five seconds; if the port never opens this returns quietly,
		// and the caller's next step fails instead.
		for (int i = 0; i < 50; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			}
			catch (IOException e) {
				Thread.sleep(100);
			}
		}
	}
}
