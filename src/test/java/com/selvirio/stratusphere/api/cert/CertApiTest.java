package com.selvirio.stratusphere.api.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import com.selvirio.stratusphere.AdminLogin;
import com.selvirio.stratusphere.StartedServer;
import com.selvirio.stratusphere.api.cert.impl.DefaultCertApiServiceImpl;

public class CertApiTest {

	/**
	 * @return A new self-signed certificate (PEM), valid for a day.
	 */
	public static String newCertificate() throws Exception {
		return newCertificate("/CN=api-client-" + System.nanoTime());
	}

	/**
	 * @param subject The subject, as openssl takes it.
	 * @param extensions Extensions to add, as openssl's {@code -addext} takes them.
	 * @return A new self-signed certificate (PEM), valid for a day.
	 */
	public static String newCertificate(String subject, String... extensions) throws Exception {
		List<String> command = new ArrayList<>(List.of("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "/dev/null", "-subj", subject, "-days", "1"));
		for (String extension : extensions) {
			command.addAll(List.of("-addext", extension));
		}
		Process openssl = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String pem = new String(openssl.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
		assertEquals(0, openssl.waitFor());
		return pem;
	}

	/**
	 * @return The id the cert service gives the certificate.
	 */
	public static String idOf(String pem) throws Exception {
		return DigestUtils.sha256Hex(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII))).getEncoded());
	}

	/**
	 * Waits (up to 10 s) until {@code GET cert/apiCerts} lists the certificate or not.
	 */
	public static void awaitListed(String id, boolean listed) throws Exception {
		boolean found = !listed;
		for (int i = 0; i < 100 && found != listed; i++) {
			Thread.sleep(100);
			found = StartedServer.send(AdminLogin.request("cert/apiCerts")).body().contains("\"id\":\"" + id + "\"");
		}
		assertEquals(listed, found);
	}

	@Test
	void adminAddsListsAndDeletesApiCertificates() throws Exception {
		String pem = newCertificate();
		String id = idOf(pem);
		assertEquals(201, StartedServer.send(AdminLogin.request("cert/apiCerts").header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(pem))).statusCode());
		awaitListed(id, true);
		assertEquals(200, StartedServer.send(AdminLogin.request("cert/apiCerts").header("Content-Type", "application/json").method("DELETE", HttpRequest.BodyPublishers.ofString(id))).statusCode());
		awaitListed(id, false);
	}

	@Test
	void certificateFileDroppedInDirectoryIsPickedUp() throws Exception {
		String pem = newCertificate();
		Path dir = Path.of(StartedServer.bean("certApiService", DefaultCertApiServiceImpl.class).getClientCertificateDirectory());
		Path file = Files.writeString(dir.resolve("dropped-" + System.nanoTime() + ".crt"), pem);
		try {
			awaitListed(idOf(pem), true);
		} finally {
			Files.delete(file);
		}
	}
}
