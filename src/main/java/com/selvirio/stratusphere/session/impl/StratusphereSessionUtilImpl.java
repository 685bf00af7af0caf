/*
 * Resolves the caller's StratusphereSession from a CXF Message, a servlet request or a JAX-RS
 * ContainerRequestContext, and caches it in a ThreadLocal so later calls on the same thread return
 * it without another lookup. The request-based lookups gather a JWT, session id and API token,
 * then funnel into the private six-argument getSession, which runs inside a transaction. There a
 * JWT is verified by a request over a NATS connection; without one, a stored session is loaded by
 * id and optionally checked against an API token. A verified session gets its user and permissions
 * attached, stored sessions get their access data saved, and servlet responses receive renewed
 * cookies and an Authorization header. The NATS connection is opened by init, closed by destroy
 * and guarded by a Monitor, with timed reconnect attempts when opening fails; only clearSession
 * removes the thread-bound session.
 */
package com.selvirio.stratusphere.session.impl;

import com.google.common.util.concurrent.Monitor;
import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;
import com.selvirio.common.db.TransactionFactory;
import com.selvirio.common.executorservice.ListeningScheduledExecutorServiceFactory;
import com.selvirio.common.rest.api.AbstractRestServiceImpl;
import com.selvirio.hashids.HashIdGenerator;
import com.selvirio.stratusphere.dao.globalopts.GlobalOptsDao;
import com.selvirio.stratusphere.dao.session.SessionDao;
import com.selvirio.stratusphere.dao.user.UserDao;
import com.selvirio.stratusphere.model.auth.JwtClaim;
import com.selvirio.stratusphere.model.auth.JwtVerifyRequest;
import com.selvirio.stratusphere.model.auth.JwtVerifyResponse;
import com.selvirio.stratusphere.model.globalopts.GlobalOpts;
import com.selvirio.stratusphere.model.session.StratusphereSession;
import com.selvirio.stratusphere.model.user.Permission;
import com.selvirio.stratusphere.model.user.User;
import com.selvirio.stratusphere.session.StratusphereSessionUtil;

import io.nats.client.Connection;
import io.nats.client.Nats;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.message.Message;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public class StratusphereSessionUtilImpl extends AbstractRestServiceImpl implements StratusphereSessionUtil {

    /**
     * Guards every assignment of natsConnection in initNats and destroyNats; Guava's Monitor is
     * reentrant, which lets initNats call destroyNats while it already holds the monitor.
     */
    private final Monitor natsInitMonitor = new Monitor();

    /**
     * Per-thread cache of the resolved session: each request-based getSession overload returns
     * this value first, and only the private lookup sets it, after a user and permissions have
     * been attached.
     */
    private ThreadLocal<StratusphereSession> threadSessions = new ThreadLocal<>();
    /**
     * Names of the cookies that carry the session id and the JWT; defaultJwtCookiePath is used
     * whenever a matched JWT cookie reports no path of its own.
     */
    private String sessionCookieName;
    private String jwtCookieName;
    private String defaultJwtCookiePath;

    /**
     * Header holding the API token. It is compared only on the session-cookie path, never when a
     * JWT is present, and an empty name disables reading it.
     */
    private String apiTokenHeaderName = "lwlApiToken";
    /**
     * Header checked first for a JWT; a non-null value here skips every cookie lookup. An empty
     * name disables it.
     */
    private String jwtTokenHeaderName = "Authorization";
    private UserDao userDao;
    private SessionDao sessionDao;
    private TransactionFactory transactionFactory;
    private GlobalOptsDao globalOptsDao;
    /**
     * Decodes the string value of the USER_ID claim into numeric ids.
     */
    private HashIdGenerator hashIdGenerator;
    private boolean includeLegacyIdInJwtToken;
    /**
     * Null while disconnected; the JWT path then cannot verify tokens and resolves no session.
     */
    private Connection natsConnection;
    /**
     * Seconds between reconnect attempts after a failed connect; null disables retrying
     * altogether.
     */
    private Long natsReconnectTimeoutSec;
    private String natsServerUrl = "localhost:4223";
    /**
     * When true, a successful JWT check on a servlet request also re-sends the session id cookie,
     * provided the session has an id.
     */
    private boolean returnSessionCookie;
    /**
     * NATS subject that JWT verification requests are sent to.
     */
    private String authenticationTopicName;
    private ListeningScheduledExecutorServiceFactory listeningScheduledExecutorServiceFactory;

    public void setReturnSessionCookie(boolean returnSessionCookie) {
        this.returnSessionCookie = returnSessionCookie;
    }

    public boolean isReturnSessionCookie() {
        return returnSessionCookie;
    }

    public ListeningScheduledExecutorServiceFactory getListeningScheduledExecutorServiceFactory() {
        return listeningScheduledExecutorServiceFactory;
    }

    public void setListeningScheduledExecutorServiceFactory(ListeningScheduledExecutorServiceFactory listeningScheduledExecutorServiceFactory) {
        this.listeningScheduledExecutorServiceFactory = listeningScheduledExecutorServiceFactory;
    }

    public Long getNatsReconnectTimeoutSec() {
        return natsReconnectTimeoutSec;
    }

    public void setNatsReconnectTimeoutSec(Long natsReconnectTimeoutSec) {
        this.natsReconnectTimeoutSec = natsReconnectTimeoutSec;
    }

    public String getAuthenticationTopicName() {
        return authenticationTopicName;
    }

    public void setAuthenticationTopicName(String authenticationTopicName) {
        this.authenticationTopicName = authenticationTopicName;
    }

    /**
     * Opens the NATS connection at startup. A failure is logged rather than thrown, so the service
     * still starts; without a reconnect interval the connection stays null and every JWT lookup
     * yields no session.
     */
    public void init() {
        try {
            initNats();
        } catch (Exception e) {
            getLog().error("Error connecting to NATS, functionality disabled", e);
            if (getNatsReconnectTimeoutSec() != null) {
                scheduleNatsReconnect();
            }
        }
    }

    public void destroy() {
        destroyNats();
    }

    private void destroyNats() {
        if (getLog().isDebugEnabled()) {
            getLog().debug("Destroying NATS connection");
        }
        // Closing under the monitor keeps a concurrent initNats from assigning a new connection in
        // between.
        natsInitMonitor.enter();
        try {
            if (natsConnection != null) {
                natsConnection.close();
                natsConnection = null;
            }
        } catch (Exception e) {
            getLog().error("Failed to close NATS connection", e);
        } finally {
            natsInitMonitor.leave();
        }
    }

    /**
     * Each failed attempt schedules the next one with the same delay, so with 30 configured the
     * attempts run 30s, 60s, 90s and so on after the first failure until initNats succeeds.
     */
    private void scheduleNatsReconnect() {
        getLog().warn("Failed to reconnect to NATS, will retry in {}s", getNatsReconnectTimeoutSec());
        // The task runs once after the delay; it is rescheduled only from its own failure handler,
        // so a success ends the chain.
        getScheduledExecutorServiceFactory().getScheduledExecutorService().schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    initNats();
                }catch(Exception e) {
                    getLog().error("Nats INIT failed on reconnect", e);
                    scheduleNatsReconnect();
                }
            }
        }, getNatsReconnectTimeoutSec(), TimeUnit.SECONDS);
    }

    private void initNats() throws InterruptedException, TimeoutException, IOException {
        natsInitMonitor.enter();
        try {
            // Replacing an existing connection closes it first, so a reconnect never leaves two
            // connections open.
            if (natsConnection != null) {
                destroyNats();
            }
            if (getLog().isDebugEnabled()) {
                getLog().debug("Initializing NATS connection");
            }
            // Nats.connect throws on failure, and since any old connection was already closed,
            // natsConnection stays null.
            natsConnection = Nats.connect(getNatsServerUrl());
        } finally {
            natsInitMonitor.leave();
        }
    }

    public String getNatsServerUrl() {
        return natsServerUrl;
    }

    public void setNatsServerUrl(String natsServerUrl) {
        this.natsServerUrl = natsServerUrl;
    }

    public boolean isIncludeLegacyIdInJwtToken() {
        return includeLegacyIdInJwtToken;
    }

    public void setIncludeLegacyIdInJwtToken(boolean includeLegacyIdInJwtToken) {
        this.includeLegacyIdInJwtToken = includeLegacyIdInJwtToken;
    }

    public HashIdGenerator getHashIdGenerator() {
        return hashIdGenerator;
    }

    public void setHashIdGenerator(HashIdGenerator hashIdGenerator) {
        this.hashIdGenerator = hashIdGenerator;
    }

    public ThreadLocal<StratusphereSession> getThreadSessions() {
        return threadSessions;
    }

    public void setThreadSessions(ThreadLocal<StratusphereSession> threadSessions) {
        this.threadSessions = threadSessions;
    }

    public String getDefaultJwtCookiePath() {
        return defaultJwtCookiePath;
    }

    public void setDefaultJwtCookiePath(String defaultJwtCookiePath) {
        this.defaultJwtCookiePath = defaultJwtCookiePath;
    }

    public String getJwtCookieName() {
        return jwtCookieName;
    }

    public void setJwtCookieName(String jwtCookieName) {
        this.jwtCookieName = jwtCookieName;
    }

    public GlobalOptsDao getGlobalOptsDao() {
        return globalOptsDao;
    }

    public void setGlobalOptsDao(GlobalOptsDao globalOptsDao) {
        this.globalOptsDao = globalOptsDao;
    }

    public TransactionFactory getTransactionFactory() {
        return transactionFactory;
    }

    public void setTransactionFactory(TransactionFactory transactionFactory) {
        this.transactionFactory = transactionFactory;
    }

    public SessionDao getSessionDao() {
        return sessionDao;
    }

    public void setSessionDao(SessionDao sessionDao) {
        this.sessionDao = sessionDao;
    }

    public String getApiTokenHeaderName() {
        return apiTokenHeaderName;
    }

    public void setApiTokenHeaderName(String apiTokenHeaderName) {
        this.apiTokenHeaderName = apiTokenHeaderName;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    public String getSessionCookieName() {
        return sessionCookieName;
    }

    public void setSessionCookieName(String sessionCookieName) {
        this.sessionCookieName = sessionCookieName;
    }

    public String getJwtTokenHeaderName() {
        return jwtTokenHeaderName;
    }

    public void setJwtTokenHeaderName(String jwtTokenHeaderName) {
        this.jwtTokenHeaderName = jwtTokenHeaderName;
    }

    @Override
    public StratusphereSession getSession() {
        // Returns only what an earlier lookup stored for this thread, or null; no lookup happens
        // here.
        if (getLog().isTraceEnabled()) {
            getLog().trace("Getting thread-bound session");
        }
        return threadSessions.get();
    }

    @Override
    public void clearSession() {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Clearing thread-bound session");
        }
        // Removes the thread's entry entirely; until this runs, every request-based getSession on
        // this thread returns the cached session.
        threadSessions.remove();
    }

    @Override
    public Response canAccessUserInformation(Integer userId) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Check access to user: {}", userId);
        }
        Response response = null;
        if (userId != null) {
            StratusphereSession session = getSession();
            if (session != null) {
                if (session.getPermissions() != null) {
                    // For userId 42 the required permission is read access, action r, on
                    // lwlui.inventory.users.42.
                    final Permission userReadPermission = new Permission("lwlui.inventory.users." + userId, "r");
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Checking if {} implies {}", session.getPermissions(), userReadPermission);
                    }
                    if (!session.getPermissions().implies(userReadPermission)) {
                        getLog().error("Session does not have {} permission", userReadPermission);
                        response = Response.status(Response.Status.FORBIDDEN).build();
                    }
                } else {
                    getLog().error("No user found in session");
                    response = Response.status(Response.Status.UNAUTHORIZED).build();
                }
            } else {
                getLog().error("No session found");
                response = Response.serverError().build();
            }
        } else {
            getLog().error("No user id specified");
            response = Response.status(Response.Status.BAD_REQUEST).build();
        }
        if (getLog().isTraceEnabled()) {
            getLog().trace("Result of user check is: {}", response);
        }
        return response;
    }

    @Override
    public StratusphereSession getSession(Message message) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Getting session from Message");
            }
            StratusphereSession session = null;
            Object value = null;
            HttpServletRequest httpReq = null;
            HttpServletResponse httpResp = null;
            ContainerRequestContext crc = null;
            // Scans every entry of the CXF message for a servlet request, servlet response and
            // ContainerRequestContext; if a type occurs more than once, the last one seen wins.
            for (String key : message.keySet()) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Getting session, keyset: {}", message.keySet());
                }
                value = message.get(key);
                if (value instanceof HttpServletRequest) {
                    httpReq = (HttpServletRequest) value;
                } else if (value instanceof HttpServletResponse) {
                    httpResp = (HttpServletResponse) value;
                } else if (value instanceof ContainerRequestContext) {
                    crc = (ContainerRequestContext) value;
                }
            }
            if (getLog().isTraceEnabled()) {
                getLog().trace("Getting session from Message.  HTTP req {}, HTTP resp {}, CRC {}", httpReq, httpResp, crc);
            }
            // The servlet request takes precedence because only that overload supplies a remote IP
            // and a response to write renewed cookies to; with neither value present the result is
            // null.
            if (httpReq != null) {
                session = this.getSession(httpReq, httpResp);
            } else if (crc != null) {
                session = this.getSession(crc);
            }

        return session;
    }

    @Deprecated
    @Override
    public StratusphereSession getSession(ContainerRequestContext crc) {
        // A session already bound to this thread short-circuits the lookup.
        StratusphereSession session = getSession();
        if (session == null) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Getting session from ContainerRequestContext");
            }
            Map<String, Cookie> cookies = crc.getCookies();
            Cookie sessionCookie = null;
            String apiToken = null;
            String jwtToken = null;
            String jwtSourceCookiePath = null;
            // The header wins: a non-null JWT there means cookies are not read at all, so no
            // session cookie or API token is used.
            if (StringUtils.isNotEmpty(getJwtTokenHeaderName())) {
                jwtToken = crc.getHeaders().getFirst(getJwtTokenHeaderName());
            }
            if (jwtToken == null) {
                // no token in the auth header, so look for the tokens in the cookies
                if (cookies != null) {
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Checking for cookie: {}", this.getSessionCookieName());
                    }
                    // Unlike the servlet overload, the API token header and the JWT cookie are
                    // read only when the session cookie is present.
                    sessionCookie = cookies.get(this.getSessionCookieName());
                    if (sessionCookie != null) {
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("Found session cookie");
                        }
                        if (StringUtils.isNotEmpty(getApiTokenHeaderName())) {
                            apiToken = crc.getHeaders().getFirst(getApiTokenHeaderName());
                        }
                        Cookie jwtCookie = cookies.get(this.getJwtCookieName());
                        if (jwtCookie != null) {
                            jwtToken = jwtCookie.getValue();
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("JWT token not found in authorization header but found in cookie {}", this.getJwtCookieName());
                            }
                            // A non-null path marks the token as cookie-sourced, which is what
                            // makes the shared lookup write a renewed JWT cookie when it has a
                            // response to write to.
                            jwtSourceCookiePath = jwtCookie.getPath() != null ? jwtCookie.getPath() : getDefaultJwtCookiePath();
                            // if this points to jwt cookie, use that to set the cookie
                        }
                    }
                }
            }
            // Passes a null remote IP and a null response, so the shared lookup sends an empty
            // remote IP for JWT checks and writes no cookies or headers.
            session = getSession(null, sessionCookie != null ? sessionCookie.getValue() : null, jwtToken, apiToken, null, jwtSourceCookiePath);
        }
        return session;
    }

    @Override
    public StratusphereSession getSession(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        StratusphereSession session = getSession();
        // Same thread-bound short-circuit as the JAX-RS overload.
        if (session == null) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Getting session from HttpServletRequest {}, response {}", httpServletRequest, httpServletResponse);
            }
            String sessionId = null;
            String apiToken = null;
            String jwtToken = null;
            String jwtSourceCookiePath = null;
            if (StringUtils.isNotEmpty(getJwtTokenHeaderName())) {
                jwtToken = httpServletRequest.getHeader(getJwtTokenHeaderName());
            }
            if (jwtToken == null) {
                // Cookies are consulted only without a header JWT; getCookies returns null when
                // the request has none, which leaves every value null.
                javax.servlet.http.Cookie[] cookies = httpServletRequest.getCookies();
                if (cookies != null) {
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Checking for cookie: {}", this.getSessionCookieName());
                    }
                    // Takes the first cookie whose name matches; later duplicates are ignored.
                    for (final javax.servlet.http.Cookie finalCookie : cookies) {
                        if (StringUtils.equals(this.getSessionCookieName(), finalCookie.getName())) {
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Found session cookie");
                            }
                            sessionId = finalCookie.getValue();
                            break;
                        }
                    }
                    // The API token header is read whenever the request has any cookies, even if
                    // no session cookie matched.
                    if (StringUtils.isNotEmpty(getApiTokenHeaderName())) {
                        apiToken = httpServletRequest.getHeader(getApiTokenHeaderName());
                    }
                    // check for jwt cookie -- if set, overrides other values
                    for(final javax.servlet.http.Cookie finalCookie : cookies) {
                        if (StringUtils.equals(this.getJwtCookieName(), finalCookie.getName())) {
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("JWT token not found in authorization header but found in cookie {}", this.getJwtCookieName());
                            }
                            // A cookie value of a.b.c,d.e.f yields a.b.c; a value without a comma
                            // is used whole.
                            jwtToken = finalCookie.getValue().split(",")[0];  // grab the first in the list of jwt tokens in cookie
                            jwtSourceCookiePath = finalCookie.getPath() != null ? finalCookie.getPath() : getDefaultJwtCookiePath();
                            // if this points to jwt cookie, use that to set the cookie
                            break;
                        }
                    }
                }
            }
            try {
                // An UnknownHostException from the remote address becomes a RuntimeException, so
                // an unresolvable client fails the request instead of quietly getting no session.
                session = this.getSession(getRemoteIp(httpServletRequest).getHostAddress(), sessionId, jwtToken, apiToken, httpServletResponse, jwtSourceCookiePath);
            } catch (UnknownHostException e) {
                throw new RuntimeException("Failed to determine remote IP", e);
            }
        }
        return session;
    }

    /**
     * Shared lookup that returns the verified session, already bound to the thread, or null. A
     * non-empty JWT selects the NATS path; otherwise a session id selects the database path.
     * response and jwtSourceCookiePath only affect what is written back after a successful JWT
     * check.
     */
    private StratusphereSession getSession(String remoteIp, String sessionId, String jwtToken, String apiToken, HttpServletResponse response, String jwtSourceCookiePath) {
            return this.getTransactionFactory().getTransaction(false).<StratusphereSession>execute(new TransactionCallback<StratusphereSession>() {
                @Override
                public StratusphereSession doInTransaction(TransactionStatus ts) {
                    StratusphereSession session = null;
                    User sessionUser = null;
                    try {
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("Getting session, IP {}", remoteIp);
                        }
                        GlobalOpts globalOpts = getGlobalOptsDao().get().get();
                        // Loads a stored session only when no JWT was given, so a JWT always
                        // overrides a session cookie; with a JWT, session starts null and stays
                        // null unless verification succeeds.
                        session = StringUtils.isEmpty(jwtToken) && StringUtils.isNotEmpty(sessionId) ? getSessionDao().getById(sessionId).get() : null;
                        boolean validToken = false;
                        if (StringUtils.isNotEmpty(jwtToken)) {
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Verifying jwtToken");
                            }
                            // validate token with nats service
                            InetAddress.getByName(remoteIp); // may throw exception
                            // Protobuf builder setters reject null, so a missing IP is sent as the
                            // empty string.
                            JwtVerifyRequest req = JwtVerifyRequest.newBuilder().setRemoteIp(StringUtils.defaultString(remoteIp)).setToken(jwtToken).build();
                            Connection conn = natsConnection;
                            if (conn == null) {
                                getLog().warn("NATS connection not available, cannot verify JWT token");
                            }
                            // Sends the request packed in an Any and waits up to 2 seconds; the
                            // reply is parsed directly as a JwtVerifyResponse. When no message
                            // comes back, session and validToken stay null and false.
                            io.nats.client.Message message = conn != null ? conn.request(getAuthenticationTopicName(), Any.pack(req).toByteArray(), Duration.ofSeconds(2)) : null;
                            if (message != null) {
                                JwtVerifyResponse jwtResponse = JwtVerifyResponse.parseFrom(message.getData());
                                if (getLog().isTraceEnabled()) {
                                    getLog().trace("Received JWT verify response, valid: {}", jwtResponse.getValid());
                                }
                                if (jwtResponse.getValid()) {
                                    if (getLog().isTraceEnabled()) {
                                        getLog().trace("Token is valid");
                                    }

                                    // adds claims from JwtVerifyResponse to a map
                                    Map<String, JwtClaim> jwtClaims = new HashMap<>(StratusphereSession.Claims.values().length);
                                    if (jwtResponse.getClaimsList() != null) {
                                        jwtResponse.getClaimsList().stream().forEach(c -> {
                                            JwtClaim old = jwtClaims.put(c.getKey(), c);
                                        });
                                    }

                                    // Zero means no user resolved. A USER_ID string must decode to
                                    // exactly one id, so a decoded [7] gives user 7 while [7, 9]
                                    // or nothing leaves 0. Only when USER_ID is missing or has no
                                    // string value does a positive numeric LEGACY_UI_SESSION_ID
                                    // value serve as the user id.
                                    int userId = 0;
                                    JwtClaim claim = jwtClaims.get(StratusphereSession.Claims.USER_ID.toString());
                                    if (claim != null && claim.getStrValue() != null) {
                                        List<Number> userIds = getHashIdGenerator().decodeIds(claim.getStrValue());
                                        if (userIds != null && userIds.size() == 1) {
                                            userId = userIds.get(0).intValue();
                                        } else {
                                            getLog().warn("Incorrect user ids decoded from USER_ID claim: {}", userIds);
                                        }
                                    } else {
                                        claim = jwtClaims.get(StratusphereSession.Claims.LEGACY_UI_SESSION_ID.toString());
                                        if ((claim != null) && (claim.getNumValue() > 0)) {
                                            userId = (int) claim.getNumValue();
                                        }
                                    }
                                    if (userId > 0) {
                                        if (getLog().isTraceEnabled()) {
                                            getLog().trace("Fetching user with ID {}", userId);
                                        }
                                        // The call waits on the DAO; a missing user leaves
                                        // sessionUser null and ends at the warning for a valid
                                        // token without a user.
                                        sessionUser = getUserDao().getById(userId).get();
                                    }
                                    if (sessionUser != null) {
                                        if (getLog().isTraceEnabled()) {
                                            getLog().trace("Found user {} with ID {}", sessionUser.getName(), userId);
                                        }
                                        // The LEGACY_UI_SESSION_ID string names a stored UI
                                        // session to load; without it a fresh, unsaved session is
                                        // built for API-only use and owned by the token's user.
                                        claim = jwtClaims.get(StratusphereSession.Claims.LEGACY_UI_SESSION_ID.toString());
                                        String sessionId = claim != null ? claim.getStrValue() : null;
                                        session = sessionId != null ? getSessionDao().getById(claim.getStrValue()).get() : new StratusphereSession();
                                        if (sessionId == null) { // an API-only token (no UI session): an API-only session, not stored
                                            session.setApiOnly(true);
                                            session.setUserId((Integer) sessionUser.getId());
                                        }
                                        // getById can yield null for an unknown id, which rejects
                                        // the token.
                                        if (session == null) {
                                            getLog().error("Session ID {} not found", sessionId);
                                            session = null;
                                            validToken = false;
                                        } else {
                                            // The session must belong to the token's user: a
                                            // stored session for user 12 presented with a token
                                            // for user 15 is rejected. When the session holds no
                                            // user object, its userId is compared instead.
                                            final Integer dbSessionUserId = session.getUser() != null ? (Integer) session.getUser().getId() : session.getUserId();
                                            if (dbSessionUserId != null && dbSessionUserId.equals(sessionUser.getId())) {
                                                if (getLog().isTraceEnabled()) {
                                                    getLog().trace("Retrieved database session {} from JWT token", session);
                                                }
                                            } else {
                                                getLog().error("Session ID {} associated with user {} but JWT token associated with {}", claim.getStrValue(), dbSessionUserId, sessionUser.getId());
                                                session = null;
                                                validToken = false;
                                            }
                                        }
                                        // On the JWT path validToken becomes true only here, after
                                        // the session lookup and its owner check both pass.
                                        if (session != null) {
                                            validToken = true;
                                        }
                                        // Writing back happens only for servlet requests with a
                                        // valid token. The verifier's returned token always goes
                                        // into the Authorization header, and into the JWT cookie
                                        // only when the request's token came from a cookie.
                                        if ((response != null) && validToken) {
                                            // keep the token presented on this request
                                            session.setCurrentToken(jwtToken);
                                            if (getLog().isTraceEnabled()) {
                                                getLog().trace("Updating JWT token on request");
                                            }
                                            if (jwtSourceCookiePath != null) {
                                                javax.servlet.http.Cookie jwtCookie = new javax.servlet.http.Cookie(getJwtCookieName(), jwtResponse.getToken());
                                                jwtCookie.setPath(jwtSourceCookiePath);
                                                jwtCookie.setSecure(true);
                                                // Max age is the whole seconds left until expiry:
                                                // expires 3,600,000 ms after now gives 3600.
                                                jwtCookie.setMaxAge((int) ((jwtResponse.getExpires() - System.currentTimeMillis()) / 1000L));
                                                if (getLog().isTraceEnabled()) {
                                                    getLog().trace("Adding JWT cookie: {}", jwtCookie);
                                                }
                                                response.addCookie(jwtCookie);
                                            }
                                            // Re-sent only when enabled, named and the session has
                                            // a non-empty id, so sessions without an id never get
                                            // one; the path falls back to the default when the JWT
                                            // came from the header.
                                            if (isReturnSessionCookie() && getSessionCookieName() != null && session != null && StringUtils.isNotEmpty(session.getId())) {
                                                javax.servlet.http.Cookie sessionCookie = new javax.servlet.http.Cookie(getSessionCookieName(), session.getId());
                                                sessionCookie.setPath(jwtSourceCookiePath != null ? jwtSourceCookiePath : getDefaultJwtCookiePath());
                                                sessionCookie.setSecure(true);
                                                sessionCookie.setMaxAge((int) ((jwtResponse.getExpires() - System.currentTimeMillis()) / 1000L));
                                                if (getLog().isTraceEnabled()) {
                                                    getLog().trace("Adding session cookie: {}", sessionCookie);
                                                }
                                                response.addCookie(sessionCookie);
                                            }
                                            response.addHeader("Authorization", "Bearer " + jwtResponse.getToken());
                                        }
                                    } else {
                                        // A valid token whose user id resolved to 0 or to no
                                        // stored user ends here with no session.
                                        getLog().warn("No user found with ID {} in valid JWT token", userId);
                                        session = null;
                                    }
                                } else {
                                    getLog().warn("JWT token verification failed");
                                    session = null;
                                }
                            }

                        } else if (session != null) {
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Found session: " + session);
                            }
                            // An empty API token header accepts the session cookie alone; a
                            // non-empty one must equal the session's stored token after quotes are
                            // stripped, so a header value of abc wrapped in double quotes matches
                            // a stored abc.
                            if (StringUtils.isNotEmpty(apiToken)) {
                                if (getLog().isTraceEnabled()) {
                                    getLog().trace("Verifying apiToken");
                                }
                                String localApiToken = apiToken;
                                if (localApiToken != null) {
                                    localApiToken = localApiToken.replaceAll("\"", ""); // remove quotes from header value
                                }
                                if (getLog().isTraceEnabled()) {
                                    getLog().trace("Comparing API token with session token");
                                }
                                validToken = localApiToken != null && StringUtils.equals(localApiToken, session.getApiToken());
                                if (!validToken) {
                                    getLog().warn("API token mismatch from {}", remoteIp);
                                    session = null;
                                }
                            } else {
                                validToken = true;
                            }
                        } else if (getLog().isTraceEnabled()) {
                            getLog().trace("No session found for ID {}", sessionId);
                        }
                        // Every branch converges here: without a verified JWT or an accepted
                        // session cookie the result is null, whatever was loaded.
                        if (!validToken) {
                            session = null;
                        }

                        if (session != null) {
                            // Attaches the user when the session holds only a user id; a session
                            // whose user cannot be found is dropped below.
                            if (session.getUser() == null) {
                                if (getLog().isTraceEnabled()) {
                                    getLog().trace("Checking for valid user");
                                }
                                User user = getUserDao().getById(session.getUserId()).get();
                                if (getLog().isTraceEnabled()) {
                                    getLog().trace("Found: {}", user);
                                }
                                if (user != null) {
                                    session.setUser(user);
                                }
                            }
                            if (session.getUser() != null) {
                                // Only sessions with an id get their access data saved; API-only
                                // sessions built from a JWT are never written.
                                if (session.getId() != null) {
                                    if (getLog().isTraceEnabled()) {
                                        getLog().trace("Updating session information in database");
                                    }
                                    if (remoteIp != null) {
                                        session.setRemoteIp(InetAddress.getByName(remoteIp));
                                    }
                                    session.setApiLastAccess(new Date());
                                    // A null count starts at 1, and a count of 4 becomes 5.
                                    session.setApiCount((session.getApiCount() != null ? session.getApiCount().intValue() : 0) + 1);
                                    // The call blocks until the save completes; a failure surfaces
                                    // as ExecutionException and fails the whole lookup.
                                    getSessionDao().save(session).get();
                                }
                                // Permissions are rebuilt from the user on each lookup and are
                                // null when the user has none, which canAccessUserInformation
                                // answers with 401.
                                session.setPermissions(session.getUser() != null && session.getUser().getPermissions() != null ?
                                        Permission.toCollection(session.getUser().getPermissions()) : null);
                                if (getLog().isTraceEnabled()) {
                                    getLog().trace("Storing session for thread");
                                }
                                // Binds the session only after user and permissions are set, so
                                // getSession() on this thread sees it complete.
                                StratusphereSessionUtilImpl.this.threadSessions.set(session);
                            } else {
                                getLog().warn("No user found with ID {}", session.getUserId());
                                session = null;
                            }
                        }
                    } catch (UnknownHostException e) {
                        getLog().warn("Invalid remote address: " + remoteIp, e);
                    } catch (InvalidProtocolBufferException e) {
                        getLog().warn("Failed to decode JWT verification response", e);
                    } catch (ExecutionException | InterruptedException e) {
                        throw new RuntimeException("Failed to retrieve session", e);
                    }
                    return session;
                }
            });
    }
}
