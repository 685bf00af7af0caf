/*
 * Integration tests that drive the running server's login, check and logout endpoints over HTTP,
 * call the auth service bean directly, and send requests on its NATS authentication topic. They
 * cover password logins, directory binds, client-certificate logins, session cookies, bearer
 * tokens and the expiry of idle API-only sessions. The one-time setup installs the admin login and
 * keeps a JdbcTemplate, which insertUser uses to write users straight into the config tables. Some
 * tests repeat requests in loops, so that a session left behind by an earlier request would show
 * up on a later request that carries no credentials.
 */
package com.selvirio.stratusphere.api.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.jdbc.core.JdbcTemplate;

import com.google.protobuf.Any;
import com.selvirio.stratusphere.AdminLogin;
import com.selvirio.stratusphere.StartedServer;
import com.selvirio.stratusphere.api.auth.impl.DefaultAuthApiServiceImpl;
import com.selvirio.stratusphere.api.cert.CertApiTest;
import com.selvirio.stratusphere.dao.globalopts.GlobalOptsDao;
import com.selvirio.stratusphere.dao.session.SessionDao;
import com.selvirio.stratusphere.model.auth.AuthenticationRequest;
import com.selvirio.stratusphere.model.auth.AuthenticationResult;
import com.selvirio.stratusphere.model.auth.JwtVerifyRequest;
import com.selvirio.stratusphere.model.auth.JwtVerifyResponse;
import com.selvirio.stratusphere.model.session.StratusphereSession;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import io.nats.client.Connection;
import io.nats.client.Nats;

class AuthApiTest {

	/**
	 * Shared by every test and by the static helpers; it is null until install has run.
	 */
	private static JdbcTemplate db;

	/**
	 * Runs once, before any test in the class.
	 */
	@BeforeAll
	static void install() throws Exception {
		AdminLogin.install();
		db = StartedServer.jdbc();
	}

	/**
	 * Writes the policy row first and reads back its generated id through "returning id", then
	 * reuses that id for the identity row so both rows describe one user; roleid is always 100,
	 * and dn may be null.
	 */
	private static int insertUser(String name, int domainId, String dn, int status) {
		int id = db.queryForObject("insert into tnt_config.policyidentity (name, dn, domainid) values (?, ?, ?) returning id", Integer.class, name, dn, domainId);
		db.update("insert into tnt_config.identity (id, status, roleid) values (?, ?, 100)", id, status);
		return id;
	}

	@Test
	void loginGivesSessionAndRefusesWrongOrEmptyPassword() throws Exception {
		HttpResponse<String> ok = StartedServer.send(AdminLogin.login(AdminLogin.NAME, AdminLogin.PASSWORD, false));
		assertEquals(200, ok.statusCode());
		assertTrue(ok.body().matches(".*\"userId\":\\d+.*"), ok.body());
		// The regex swaps the whole body for the captured session id; if nothing matches, the body
		// comes back unchanged and the cookie check below fails.
		String sessionId = ok.body().replaceAll(".*\"sessionId\":\"([^\"]+)\".*", "$1");
		// The trailing ";" makes the cookie value equal the session id exactly, rather than just
		// begin with it.
		assertTrue(ok.headers().firstValue("Set-Cookie").orElse("").startsWith("lwlSessionId=" + sessionId + ";"));
		assertTrue(ok.headers().firstValue("Authorization").orElse("").startsWith("Bearer "));

		// A wrong password is refused with 401, while an empty one gets 204 and no token.
		assertEquals(401, StartedServer.send(AdminLogin.login(AdminLogin.NAME, "wrong", false)).statusCode());
		HttpResponse<String> empty = StartedServer.send(AdminLogin.login(AdminLogin.NAME, "", false));
		assertEquals(204, empty.statusCode());
		assertFalse(empty.headers().firstValue("Authorization").isPresent());
	}

	@Test
	void apiOnlyJwtIsAcceptedBySessionFilter() throws Exception {
		HttpResponse<String> login = StartedServer.send(AdminLogin.login(AdminLogin.NAME, AdminLogin.PASSWORD, true));
		assertEquals(200, login.statusCode());
		// Keeps the whole header value, including its "Bearer " prefix, so it can be sent back
		// unchanged.
		String jwt = login.headers().firstValue("Authorization").orElseThrow();
		assertEquals(200, StartedServer.send(StartedServer.request("auth/check").header("Authorization", jwt)).statusCode());
		// A token with one extra character appended must be refused.
		assertEquals(401, StartedServer.send(StartedServer.request("auth/check").header("Authorization", jwt + "x")).statusCode());
	}

	@Test
	void refusedRequestLeavesNoSessionForTheNextRequest() throws Exception {
		String jwt = StartedServer.send(AdminLogin.login(AdminLogin.NAME, AdminLogin.PASSWORD, true)).headers().firstValue("Authorization").orElseThrow();
		for (int i = 0; i < 20; i++) { // the API-only session is refused where a UI session is required
			assertEquals(401, StartedServer.send(StartedServer.request("cert/apiCerts").header("Authorization", jwt)).statusCode());
			// A bare check between refused requests must also fail, on every one of the 20 rounds.
			assertEquals(401, StartedServer.send(StartedServer.request("auth/check")).statusCode());
		}
	}

	@Test
	void asynchronousRequestLeavesNoSessionForTheNextRequest() throws Exception {
		for (int i = 0; i < 30; i++) { // resumed on another thread, the in-chain's end runs there
			// Each of these requests goes through AdminLogin.request and must succeed.
			assertEquals(200, StartedServer.send(AdminLogin.request("inventory/domain")).statusCode());
		}
		// Then more uncredentialed checks than the authenticated requests before them, and every
		// one must be refused.
		for (int i = 0; i < 40; i++) {
			assertEquals(401, StartedServer.send(StartedServer.request("auth/check")).statusCode());
		}
	}

	@Test
	void apiOnlyLoginWithoutApiAccessGivesNoToken() throws Exception {
		// The nanoTime suffix keeps the name unique across runs, so the insert does not clash with
		// earlier rows.
		String name = "noapi" + System.nanoTime();
		// The user goes into the domain flagged system_object, with no dn, so it depends on a
		// stored password.
		int id = insertUser(name, db.queryForObject("select id from tnt_config.domain where system_object", Integer.class), null, 4);
		// Stores the hex SHA-256 of the plain password as a USER password, keyed by the identity
		// id.
		db.update("insert into tnt_config.passwords (type, associated_object_id, password) values ('USER', ?, ?)", id, DigestUtils.sha256Hex("pw1"));
		// The same credentials that pass a normal login must get 403 and no Authorization header
		// when an API-only login is asked for.
		assertEquals(200, StartedServer.send(AdminLogin.login(name, "pw1", false)).statusCode());
		HttpResponse<String> apiOnly = StartedServer.send(AdminLogin.login(name, "pw1", true));
		assertEquals(403, apiOnly.statusCode());
		assertFalse(apiOnly.headers().firstValue("Authorization").isPresent());
	}

	@Test
	void directoryUserBindsToDomainController() throws Exception {
		// An in-memory LDAP directory; listening on port 0 lets the system pick a free port, which
		// getListenPort reads back below.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		// The base entry has to exist before the user entry beneath it can be added.
		directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		directory.add("dn: uid=jdoe,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jdoe", "cn: J Doe", "sn: Doe", "userPassword: s3cret");
		directory.startListening();
		try {
			String domain = "dir" + System.nanoTime();
			int domainId = db.queryForObject("insert into tnt_config.domain (name) values (?) returning id", Integer.class, domain);
			// The controller for the new domain points at the loopback address and the directory's
			// actual port.
			db.update("insert into tnt_config.domaincontroller (domainid, hostname, port, basedn) values (?, '127.0.0.1', ?, 'dc=example,dc=com')", domainId, directory.getListenPort());
			// The dn matches the directory entry, and no password row is written, so the login
			// below depends on the directory accepting the password.
			insertUser("jdoe", domainId, "uid=jdoe,dc=example,dc=com", 4);
			assertEquals(200, StartedServer.send(AdminLogin.login("jdoe@" + domain, "s3cret", false)).statusCode());
			assertEquals(401, StartedServer.send(AdminLogin.login("jdoe@" + domain, "wrong", false)).statusCode());
		} finally {
			// Passing true also closes open connections; it runs even if an assertion fails.
			directory.shutDown(true);
		}
	}

	@Test
	void clientCertificateListedByCertServiceLogsIn() throws Exception {
		String pem = CertApiTest.newCertificate();
		// Newlines in the PEM are escaped so that it fits inside a JSON string.
		String body = "{\"clientCert\":\"" + pem.replace("\n", "\\n") + "\",\"apiOnly\":true}";
		HttpRequest.Builder login = StartedServer.request("auth/login").header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
		// Refused before the certificate is listed.
		assertEquals(403, StartedServer.send(login).statusCode());
		assertEquals(201, StartedServer.send(AdminLogin.request("cert/apiCerts").header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(pem))).statusCode());
		// Listing is not immediate, so the test polls until GET cert/apiCerts shows the id.
		CertApiTest.awaitListed(CertApiTest.idOf(pem), true);
		// a copy of a listed certificate proves nothing: it has to be presented in the TLS handshake, or come from the front end over NATS
		assertEquals(403, StartedServer.send(login).statusCode());
		// The same login is then made by calling the service directly, where the TLS side can be
		// simulated.
		AuthInfo authInfo = new AuthInfo();
		authInfo.setClientCert(pem);
		authInfo.setApiOnly(true);
		DefaultAuthApiServiceImpl auth = StartedServer.bean("authApiService", DefaultAuthApiServiceImpl.class);
		// Accepted only when the handshake presented the listed certificate; a different presented
		// certificate gives 403 even though the body still holds the listed PEM.
		assertEquals(200, auth.login(presenting(pem), authInfo).getStatus());
		assertEquals(403, auth.login(presenting(CertApiTest.newCertificate()), authInfo).getStatus());
		// Over NATS, the certificate text alone is enough.
		assertTrue(natsLogin(AuthenticationRequest.newBuilder().setClientCert(pem).setApiOnly(true)).getSuccess());
		// Removes the certificate again; the response status is not checked.
		StartedServer.send(AdminLogin.request("cert/apiCerts").header("Content-Type", "application/json").method("DELETE", HttpRequest.BodyPublishers.ofString(CertApiTest.idOf(pem))));
	}

	@Test
	void clientCertificateLogsInTheUserOfItsDnOrOfTheUpnItCarries() throws Exception {
		String name = "cert" + System.nanoTime();
		int domainId = db.queryForObject("select id from tnt_config.domain where system_object", Integer.class);
		// The dn is written as "CN=<name>, O=Test", while openssl takes the subject as
		// "/O=Test/CN=<name>"; the login below must match the user across these two forms.
		int byDn = insertUser(name, domainId, "CN=" + name + ", O=Test", 4);
		int byUpn = insertUser(name + "u", domainId, null, 4);
		// The second user has no dn and can only be found through its principal name.
		db.update("update tnt_config.identity set principalname = ? where id = ?", name + "@test.local", byUpn);
		assertEquals(byDn, natsLogin(AuthenticationRequest.newBuilder().setClientCert(CertApiTest.newCertificate("/O=Test/CN=" + name))).getUserId());
		// Adds a subjectAltName otherName that carries the principal name <name>@test.local.
		String upn = "subjectAltName=otherName:1.3.6.1.4.1.311.20.2.3;UTF8:" + name + "@test.local";
		AuthenticationRequest.Builder byPrincipalName = AuthenticationRequest.newBuilder().setClientCertPrincipalName(name + "@test.local");
		// The subject CN matches no user, so only the principal name carried in the certificate
		// can lead to byUpn.
		assertEquals(byUpn, natsLogin(byPrincipalName.setClientCert(CertApiTest.newCertificate("/CN=unknown" + name, upn))).getUserId());
		// a principal name that the certificate does not carry names no one
		assertFalse(natsLogin(byPrincipalName.setClientCert(CertApiTest.newCertificate("/CN=unknown" + name))).getSuccess());
	}

	/**
	 * @return The answer to a login that the front end sends over NATS.
	 */
	private static AuthenticationResult natsLogin(AuthenticationRequest.Builder request) throws Exception {
		// Opens a new NATS connection for each call and closes it through try-with-resources;
		// Any.pack wraps the request together with its type URL, and the reply is awaited for up
		// to 5 s.
		DefaultAuthApiServiceImpl auth = StartedServer.bean("authApiService", DefaultAuthApiServiceImpl.class);
		try (Connection nats = Nats.connect(auth.getNatsServerUrl())) {
			return AuthenticationResult.parseFrom(nats.request(auth.getAuthenticationTopicName(), Any.pack(request.build()).toByteArray(), Duration.ofSeconds(5)).getData());
		}
	}

	/**
	 * @return A request over TLS, in whose handshake the client presented the certificate.
	 */
	private static HttpServletRequest presenting(String pem) throws Exception {
		// Parses the PEM into a one-element X509Certificate array, the form read from the servlet
		// attribute below.
		Object presented = new X509Certificate[] {(X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)))};
		// Only getRemoteAddr and the certificate attribute are answered; every other call returns
		// null, so the code under test must not call request methods that return primitives, since
		// unboxing null would throw.
		return (HttpServletRequest) Proxy.newProxyInstance(AuthApiTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) ->
				method.getName().equals("getRemoteAddr") ? "127.0.0.1" : method.getName().equals("getAttribute") && "javax.servlet.request.X509Certificate".equals(args[0]) ? presented : null);
	}

	@Test
	void checkAndLogoutWithSessionCookie() throws Exception {
		// Keeps only "lwlSessionId=<id>" by dropping the attributes after the first ";".
		String cookie = StartedServer.send(AdminLogin.login(AdminLogin.NAME, AdminLogin.PASSWORD, false)).headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
		assertEquals(200, StartedServer.send(StartedServer.request("auth/check").header("Cookie", cookie)).statusCode());
		assertEquals(200, StartedServer.send(StartedServer.request("auth/logout").header("Cookie", cookie).POST(HttpRequest.BodyPublishers.noBody())).statusCode());
		// After logout, the same cookie is refused, and a logout with no cookie gives 401.
		assertEquals(401, StartedServer.send(StartedServer.request("auth/check").header("Cookie", cookie)).statusCode());
		assertEquals(401, StartedServer.send(StartedServer.request("auth/logout").POST(HttpRequest.BodyPublishers.noBody())).statusCode());
	}

	@Test
	void natsAnswersAuthenticationAndJwtVerification() throws Exception {
		DefaultAuthApiServiceImpl auth = StartedServer.bean("authApiService", DefaultAuthApiServiceImpl.class);
		try (Connection nats = Nats.connect(auth.getNatsServerUrl())) {
			AuthenticationRequest request = AuthenticationRequest.newBuilder().setName(AdminLogin.NAME).setPass(AdminLogin.PASSWORD).build();
			// Authentication and JWT verification are both sent on the same topic, each wrapped in
			// Any.
			AuthenticationResult result = AuthenticationResult.parseFrom(nats.request(auth.getAuthenticationTopicName(), Any.pack(request).toByteArray(), Duration.ofSeconds(5)).getData());
			assertTrue(result.getSuccess());
			assertTrue(result.getUserId() > 0);
			// Verifies the token just issued, as coming from the loopback address.
			JwtVerifyRequest verify = JwtVerifyRequest.newBuilder().setToken(result.getJwtToken()).setRemoteIp("127.0.0.1").build();
			JwtVerifyResponse response = JwtVerifyResponse.parseFrom(nats.request(auth.getAuthenticationTopicName(), Any.pack(verify).toByteArray(), Duration.ofSeconds(5)).getData());
			assertTrue(response.getValid());
			assertFalse(response.getToken().isEmpty());
			assertTrue(response.getClaimsList().stream().anyMatch(c -> c.getKey().equals("USER_ID")));
		}
	}

	@Test
	void inactiveApiSessionsExpire() throws Exception {
		SessionDao sessions = StartedServer.bean("sessionDao", SessionDao.class);
		// The expiry setting is in minutes; for example 30 min × 60000 gives 1,800,000 ms.
		long timeoutMs = StartedServer.bean("globalOptsDao", GlobalOptsDao.class).get().get().getSessionExpirationTimeMin() * 60000L;
		// Last access one minute past the timeout, so this session must be removed, while the next
		// one, accessed just now, must stay.
		StratusphereSession idle = apiSession(new Date(System.currentTimeMillis() - timeoutMs - 60000));
		StratusphereSession active = apiSession(new Date());
		// Fires the expiry job right away instead of waiting for its schedule.
		StartedServer.bean("scheduler", Scheduler.class).triggerJob(new JobKey("InactiveApiSessionExpireJob", "DefaultAuthApiServiceImpl"));
		// Polls for up to 100 × 100 ms = 10 s, and stops as soon as the idle session is gone.
		for (int i = 0; i < 100 && sessions.getById(idle.getId()).get() != null; i++) {
			Thread.sleep(100);
		}
		assertEquals(null, sessions.getById(idle.getId()).get());
		assertTrue(sessions.getById(active.getId()).get() != null);
	}

	/**
	 * Saves an API-only session for user 0 from the loopback address, with its login time equal to
	 * its last access, and returns the saved session whose id the test reads.
	 */
	private static StratusphereSession apiSession(Date lastAccess) throws Exception {
		StratusphereSession session = new StratusphereSession();
		session.setApiOnly(true);
		session.setApiLastAccess(lastAccess);
		session.setLoginTime(lastAccess);
		session.setRemoteIp(InetAddress.getLoopbackAddress());
		session.setUserId(0);
		return StartedServer.bean("sessionDao", SessionDao.class).save(session).get();
	}
}
