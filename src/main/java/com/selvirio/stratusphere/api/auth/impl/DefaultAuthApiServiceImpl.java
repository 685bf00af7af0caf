/*
 * Authenticates callers and issues RS256-signed JWTs, both as REST endpoints (login, logout,
 * check) and as a NATS subscriber that answers login and token-renewal requests published to the
 * configured topic. A login is routed by its content: a client certificate is matched against
 * approved API certificates or a user's DN or UPN, and a name and password are checked against
 * stored local passwords or against the domain's LDAP controllers. Every outcome is recorded
 * through logAuthFailure or logAuthSuccess, which also keep the per-user failure count and the
 * LOCKED status bit that isUserLockedOrDisabled reads on the next attempt. Token signing,
 * verification and the issuer all come from the key pair held in GlobalOpts. init must run after
 * the setters to connect to NATS and schedule the Quartz job that purges idle API-only sessions,
 * and destroy undoes both.
 */
package com.selvirio.stratusphere.api.auth.impl;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.common.hash.Hashing;
import com.google.common.util.concurrent.Monitor;
import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.selvirio.common.db.TransactionFactory;
import com.selvirio.common.ldap.dao.LdapDao;
import com.selvirio.common.rest.api.AbstractRestServiceImpl;
import com.selvirio.hashids.HashIdGenerator;
import com.selvirio.stratusphere.api.auth.AuthApiService;
import com.selvirio.stratusphere.api.auth.AuthInfo;
import com.selvirio.stratusphere.api.auth.AuthStatus;
import com.selvirio.stratusphere.api.cert.CertApiService;
import com.selvirio.stratusphere.dao.domain.DomainDao;
import com.selvirio.stratusphere.dao.globalopts.GlobalOptsDao;
import com.selvirio.stratusphere.dao.logrecord.LogRecordDao;
import com.selvirio.stratusphere.dao.password.PasswordDao;
import com.selvirio.stratusphere.dao.session.SessionDao;
import com.selvirio.stratusphere.dao.user.UserDao;
import com.selvirio.stratusphere.model.auth.AuthenticationRequest;
import com.selvirio.stratusphere.model.auth.AuthenticationResult;
import com.selvirio.stratusphere.model.auth.JwtClaim;
import com.selvirio.stratusphere.model.auth.JwtVerifyRequest;
import com.selvirio.stratusphere.model.auth.JwtVerifyResponse;
import com.selvirio.stratusphere.model.domain.Domain;
import com.selvirio.stratusphere.model.domain.DomainController;
import com.selvirio.stratusphere.model.globalopts.GlobalOpts;
import com.selvirio.stratusphere.model.logrecord.LogLevel;
import com.selvirio.stratusphere.model.logrecord.LogRecord;
import com.selvirio.stratusphere.model.logrecord.LogRecordType;
import com.selvirio.stratusphere.model.password.Password;
import com.selvirio.stratusphere.model.session.StratusphereSession;
import com.selvirio.stratusphere.model.user.Permission;
import com.selvirio.stratusphere.model.user.User;
import com.selvirio.stratusphere.passwordutil.PasswordUtil;
import com.selvirio.stratusphere.session.SessionRequired;
import com.selvirio.stratusphere.session.StratusphereSessionUtil;
import com.trustednetworktech.common.net.StaticDelegateSSLSocketFactory;
import com.trustednetworktech.common.security.CertUtil;
import com.trustednetworktech.common.security.SecurityUtil;

import io.nats.client.Connection;
import io.nats.client.Dispatcher;
import io.nats.client.Nats;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.naming.AuthenticationException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.eclipse.microprofile.openapi.annotations.Operation;
import org.eclipse.microprofile.openapi.annotations.enums.SecuritySchemeIn;
import org.eclipse.microprofile.openapi.annotations.enums.SecuritySchemeType;
import org.eclipse.microprofile.openapi.annotations.headers.Header;
import org.eclipse.microprofile.openapi.annotations.media.Content;
import org.eclipse.microprofile.openapi.annotations.media.Schema;
import org.eclipse.microprofile.openapi.annotations.parameters.Parameter;
import org.eclipse.microprofile.openapi.annotations.responses.APIResponse;
import org.eclipse.microprofile.openapi.annotations.responses.APIResponses;
import org.eclipse.microprofile.openapi.annotations.security.SecurityScheme;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

@Produces({"application/json"})
@Consumes({"application/json"})
@Path("/")
public class DefaultAuthApiServiceImpl
        extends AbstractRestServiceImpl implements AuthApiService {

    // Type identifier of the subject-alternative-name "other name" entry that
    // isCertificatePrincipalName compares against the requested principal name.
    private static final ASN1ObjectIdentifier UPN_OID = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2.3");

    // Guards natsConnection and natsAuthDispatcher, so that initNats (including its reconnect
    // retries on the executor thread) and destroyNats never build or tear down the connection at
    // the same time.
    private final Monitor natsInitMonitor = new Monitor();
    // Cookie name used for the session cookies set by login and check; check sets no cookie while
    // this is empty.
    private String sessionCookieName;

    private UserDao userDao;
    private PasswordUtil passwordUtil;
    private SessionDao sessionDao;
    private TransactionFactory transactionFactory;
    private DomainDao domainDao;
    private LdapDao ldapDao;
    private Scheduler scheduler;
    // Still used as the repeat interval of the Quartz purge job in scheduleJob; how old a session
    // must be before it is purged comes from GlobalOpts instead.
    @Deprecated
    private long apiSessionInactivityThresholdMs;

    private StratusphereSessionUtil stratusphereSessionUtil;
    // Non-null only while a purge job is registered with the scheduler; scheduleJob and
    // unscheduleJob use it to avoid registering the job twice.
    private JobKey inactivtityPurgeJobKey;

    private CertApiService certApiService;
    private GlobalOptsDao globalOptsDao;
    private LogRecordDao logRecordDao;
    private PasswordDao passwordDao;
    private Connection natsConnection;
    private Dispatcher natsAuthDispatcher;
    // When null, a failed NATS connection at init is only logged and never retried.
    private Long natsReconnectTimeoutSec;

    // Default used when no server URL is configured; passed unchanged to Nats.connect.
    private String natsServerUrl = "localhost:4223";
    private String authenticationTopicName;
    private HashIdGenerator hashIdGenerator;

    // When set, createJwtToken also writes the session's numeric user ID as the legacy user-ID
    // claim, which renewJwtToken then prefers over the hashed user-ID claim.
    private boolean includeLegacyIdInJwtToken;

    /**
     * Get the URL for the NATs server, in the format "hostname:port"
     *
     * @return server URL
     */
    public String getNatsServerUrl() {
        return natsServerUrl;
    }

    /**
     * Set teh URL for the NATs server, in the format "hostname:port"
     *
     * @param natsServerUrl server URL
     */
    public void setNatsServerUrl(String natsServerUrl) {
        this.natsServerUrl = natsServerUrl;
    }

    /**
     * Check if legacy IDs should be included in the JWT token
     *
     * @return boolean, defaults false
     */
    public boolean isIncludeLegacyIdInJwtToken() {
        return includeLegacyIdInJwtToken;
    }

    /**
     * Set if legacy IDs should be included in the JWT token.
     *
     * @param includeLegacyIdInJwtToken boolean
     */
    public void setIncludeLegacyIdInJwtToken(boolean includeLegacyIdInJwtToken) {
        this.includeLegacyIdInJwtToken = includeLegacyIdInJwtToken;
    }

    public String getSessionCookieName() {
        return sessionCookieName;
    }

    /**
     * Set the name of a session cookie, for non-API calls.
     *
     * @param sessionCookieName cookie name
     */
    public void setSessionCookieName(String sessionCookieName) {
        this.sessionCookieName = sessionCookieName;
    }

    public HashIdGenerator getHashIdGenerator() {
        return hashIdGenerator;
    }

    /**
     * Set the ID hash generator.
     *
     * @param hashIdGenerator ID hash generator
     */
    public void setHashIdGenerator(HashIdGenerator hashIdGenerator) {
        this.hashIdGenerator = hashIdGenerator;
    }

    public Long getNatsReconnectTimeoutSec() {
        return natsReconnectTimeoutSec;
    }

    /**
     * Set the time, in seconds, to wait to reconnect to NATs.
     *
     * @param natsReconnectTimeoutSec time in seconds
     */
    public void setNatsReconnectTimeoutSec(Long natsReconnectTimeoutSec) {
        this.natsReconnectTimeoutSec = natsReconnectTimeoutSec;
    }

    public String getAuthenticationTopicName() {
        return authenticationTopicName;
    }

    /**
     * Set the authentication topic name for NATs server communications.
     *
     * @param authenticationTopicName topic name
     */
    public void setAuthenticationTopicName(String authenticationTopicName) {
        this.authenticationTopicName = authenticationTopicName;
    }

    public PasswordDao getPasswordDao() {
        return passwordDao;
    }

    public void setPasswordDao(PasswordDao passwordDao) {
        this.passwordDao = passwordDao;
    }

    public LogRecordDao getLogRecordDao() {
        return logRecordDao;
    }

    public void setLogRecordDao(LogRecordDao logRecordDao) {
        this.logRecordDao = logRecordDao;
    }

    public GlobalOptsDao getGlobalOptsDao() {
        return globalOptsDao;
    }

    public void setGlobalOptsDao(GlobalOptsDao globalOptsDao) {
        this.globalOptsDao = globalOptsDao;
    }

    public CertApiService getCertApiService() {
        return certApiService;
    }

    public void setCertApiService(CertApiService certApiService) {
        this.certApiService = certApiService;
    }

    public LdapDao getLdapDao() {
        return ldapDao;
    }

    /**
     * Set the LDAP DAO.  <i>May</i> be optional if no non-system domains are used.
     *
     * @param ldapDao ldapDao
     */
    public void setLdapDao(LdapDao ldapDao) {
        this.ldapDao = ldapDao;
    }

    public StratusphereSessionUtil getStratusphereSessionUtil() {
        return stratusphereSessionUtil;
    }

    /**
     * Set the helper class to access the current session.
     *
     * @param stratusphereSessionUtil helper
     */
    public void setStratusphereSessionUtil(StratusphereSessionUtil stratusphereSessionUtil) {
        this.stratusphereSessionUtil = stratusphereSessionUtil;
    }

    /**
     * Get the interval, in milliseconds, at which inactive API sessions are purged.
     *
     * @return interval in milliseconds
     * @deprecated The expiration time comes from the {@link GlobalOpts}
     */
    public long getApiSessionInactivityThresholdMs() {
        return apiSessionInactivityThresholdMs;
    }

    /**
     * Set the interval, in milliseconds, at which inactive API sessions are purged.
     *
     * @param apiSessionInactivityThresholdMs interval value
     * @deprecated The expiration time comes from the {@link GlobalOpts}
     */
    public void setApiSessionInactivityThresholdMs(long apiSessionInactivityThresholdMs) {
        this.apiSessionInactivityThresholdMs = apiSessionInactivityThresholdMs;
    }

    // Removes the purge job, if one is registered; the key is cleared even when there is no
    // scheduler or deletion fails, so a later scheduleJob always registers a fresh job.
    private void unscheduleJob() {
        if (inactivtityPurgeJobKey != null) {
            if (getScheduler() != null) {
                try {
                    getScheduler().deleteJob(inactivtityPurgeJobKey);
                } catch (SchedulerException e) {
                    getLog().warn("Failed to unscheduler API session inactivity purge job");
                }
            }
            inactivtityPurgeJobKey = null;
        }
    }

    // Registers a job that repeats forever, its interval taken from the deprecated millisecond
    // setting; any job already registered is removed first, because the same identity would
    // otherwise clash.
    private void scheduleJob() {
        if (inactivtityPurgeJobKey != null) {
            // unschedule
            unscheduleJob();
        }

        JobDataMap map = new JobDataMap();
        // The job data carries this instance under this class's fully qualified name.
        map.put(DefaultAuthApiServiceImpl.class.getName(), this);

        JobDetail apiSessionPurgeJob = JobBuilder.newJob(InactiveApiSessionExpireJob.class)
                .setJobData(map)
                .withIdentity("InactiveApiSessionExpireJob", getClass().getSimpleName())
                .build();

        // Job and trigger share one name and use the simple class name as group, so there is at
        // most one such job for each class name in a scheduler.
        Trigger apiExpireTrigger = TriggerBuilder.newTrigger()
                .withIdentity("InactiveApiSessionExpireJob", getClass().getSimpleName())
                .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                        .withIntervalInMilliseconds(getApiSessionInactivityThresholdMs())
                        .repeatForever()
                )
                .build();

        try {
            getScheduler().scheduleJob(apiSessionPurgeJob, apiExpireTrigger);
            // The key is recorded only after scheduling succeeds, so a failure leaves the instance
            // with no registered job, and the exception stops init.
            inactivtityPurgeJobKey = apiSessionPurgeJob.getKey();
        } catch (SchedulerException e) {
            throw new IllegalStateException("Failed to initialize filesystem monitoring", e);
        }
    }

    // Deletes API-only sessions whose last API access is older than the session expiration time in
    // GlobalOpts, all inside one read-write transaction; it is package-private and is not called
    // from anywhere else in this class.
    void purgeInactiveSessions() {
        getTransactionFactory().getTransaction(false).execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus ts) {
                try {
                    GlobalOpts globalOpts = getGlobalOptsDao().get().get();

                    getLog().trace("Checking for API-only sessions older than {} min", globalOpts.getSessionExpirationTimeMin());

                    List<StratusphereSession> sessions = getSessionDao().getAll().get();

                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Found {} total sessions", sessions != null ? sessions.size() : 0);
                    }

                    if (sessions != null) {
                        for (StratusphereSession session : sessions) {
                            // Sessions without an API last-access time are never purged. Example:
                            // with an expiration of 30 minutes the limit is 30 * 60 * 1000 =
                            // 1,800,000 ms, so a session last used 31 minutes ago (1,860,000 ms)
                            // is deleted and one used 29 minutes ago is kept.
                            if (session.isApiOnly()
                                    && session.getApiLastAccess() != null
                                    && System.currentTimeMillis() - session.getApiLastAccess().getTime() >= (globalOpts.getSessionExpirationTimeMin() * 60 * 1000)) {
                                // expire this session
                                if (getLog().isTraceEnabled()) {
                                    getLog().trace("Deleting API session {}, last access {}", session.getId(), session.getApiLastAccess());
                                }
                                // Each deletion has its own try block, so one failed delete is
                                // logged and the loop goes on with the remaining sessions.
                                try {
                                    getSessionDao().delete(session).get();
                                } catch (ExecutionException | InterruptedException e) {
                                    getLog().error("Failed to delete session with ID " + session.getId(), e);
                                }
                            }
                        }
                    }
                } catch (ExecutionException | InterruptedException e) {
                    getLog().error("Error purging inactive sessions", e);
                }
            }
        });
    }

    // Both steps are attempted even if the first fails, and each reference is nulled only when its
    // close succeeds.
    private void destroyNats() {
        if (getLog().isDebugEnabled()) {
            getLog().debug("Destroying NATS connection");
        }

        natsInitMonitor.enter();

        try {
            try {
                // The subscription is dropped before the connection is closed, so no message is
                // dispatched on a connection that is being closed.
                if (natsAuthDispatcher != null) {
                    natsAuthDispatcher.unsubscribe(getAuthenticationTopicName());
                    natsAuthDispatcher = null;
                }
            } catch (Exception e) {
                getLog().error("Failed to close subscription", e);
            }

            try {
                if (natsConnection != null) {
                    natsConnection.close();
                    natsConnection = null;
                }
            } catch (Exception e) {
                getLog().error("Failed to close NATS connection", e);
            }
        } finally {
            natsInitMonitor.leave();
        }
    }

    @Override
    public void destroy() {
        // The purge job is stopped before NATS is closed, and the superclass cleanup runs last.
        unscheduleJob();

        destroyNats();

        super.destroy();
    }

    // Retries initNats on the shared scheduled executor after natsReconnectTimeoutSec seconds; on
    // each new failure it schedules itself again, so retries go on at that interval until a
    // connection succeeds.
    private void scheduleNatsReconnect() {
        getLog().warn("Failed to reconnect to NATS, will retry in {}s", getNatsReconnectTimeoutSec());
        getScheduledExecutorServiceFactory().getScheduledExecutorService().schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    initNats();
                } catch (InterruptedException | TimeoutException | IOException e) {
                    getLog().error("Nats INIT failed on reconnect", e);
                    scheduleNatsReconnect();
                }
            }
        }, getNatsReconnectTimeoutSec(), TimeUnit.SECONDS);
    }

    // Turns a NATS payload into one of the two request messages. A payload wrapped in a protobuf
    // Any is unpacked into whichever type it declares; anything else, including an Any of neither
    // type or bytes that do not parse as Any, is read as a bare AuthenticationRequest.
    private Message decodeNatsMessage(io.nats.client.Message msg) throws InvalidProtocolBufferException {
        Message obj = null;

        try {
            Any any = Any.parseFrom(msg.getData());
            // Only these two request types are accepted; the loop stops at the first type the Any
            // declares.
            for (Class clazz : new Class[]{AuthenticationRequest.class, JwtVerifyRequest.class}) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Checking ANY message type {}", clazz);
                }

                if (any.is(clazz)) {
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Matched type, unpacking");
                    }
                    obj = any.unpack(clazz);
                    break;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Any unpack failed, assuming auth request");
            }
        }

        // If this fallback parse also fails, the InvalidProtocolBufferException reaches the
        // dispatcher, which logs it as an invalid message and still replies.
        if (obj == null) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("ANY match failed, assuming auth request");
            }

            obj = AuthenticationRequest.parseFrom(msg.getData());
        }

        return obj;
    }

    // Opens the NATS connection and subscribes a dispatcher that answers each request on its
    // reply-to subject. An existing connection is destroyed first, so calling this again, as
    // scheduleNatsReconnect does, replaces the connection rather than leaking it.
    private void initNats() throws InterruptedException, TimeoutException, IOException {
        natsInitMonitor.enter();

        try {
            // destroyNats enters the same monitor; Guava's Monitor is reentrant, so this nested
            // call does not block the thread that already holds it.
            if (natsConnection != null) {
                destroyNats();
            }

            if (getLog().isDebugEnabled()) {
                getLog().debug("Initializing NATS connection");
            }
            natsConnection = Nats.connect(getNatsServerUrl());

            if (getLog().isDebugEnabled()) {
                getLog().debug("Initializing authentication subscription");
            }

            natsAuthDispatcher = natsConnection.createDispatcher(msg -> {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Received message: {}", msg);
                }
                // Requests are answered only through their reply-to subject; one without it gets
                // no reply and is only logged.
                if (StringUtils.isNotEmpty(msg.getReplyTo())) {
                    Message result = null;

                    try {
                        Message obj = decodeNatsMessage(msg);

                        if (obj instanceof AuthenticationRequest) {
                            if (getLog().isTraceEnabled()) {
                                // the request carries the password, so it is not logged
                                getLog().trace("Received auth request");
                            }
                            // login is called without a servlet request, so the remote address
                            // comes from the request message and the certificate path skips the
                            // TLS-handshake comparison.
                            AuthStatus status = login(null, new AuthInfo((AuthenticationRequest) obj)).readEntity(AuthStatus.class);

                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Auth status: {}", status);
                            }

                            // success is always set; the token and user ID are added only on
                            // success and only when present, because protobuf builder setters
                            // reject null values.
                            AuthenticationResult.Builder aBuilder = AuthenticationResult.newBuilder().setSuccess(status.isSuccess());

                            if (status.isSuccess()) {
                                if (status.getJwtToken() != null) {
                                    aBuilder = aBuilder.setJwtToken(status.getJwtToken());
                                }

                                // an API-only certificate login has no user
                                if (status.getUserId() != null) {
                                    aBuilder = aBuilder.setUserId(status.getUserId());
                                }
                            }

                            result = aBuilder.build();

                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Generated auth result: {}", result);
                            }
                        } else if (obj instanceof JwtVerifyRequest) {
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Received JWT verify: {}", obj);
                            }

                            // The reply is the JwtVerifyResponse itself, built from the token, the
                            // caller's IP and an optional permission definition string.
                            result = renewJwtToken(((JwtVerifyRequest) obj).getToken(), ((JwtVerifyRequest) obj).getRemoteIp(), ((JwtVerifyRequest) obj).getPermissions());
                        } else {
                            throw new IllegalArgumentException("Unhandled type: " + (obj != null ? obj.getClass() : null));
                        }
                    } catch (InvalidProtocolBufferException e) {
                        getLog().error("Invalid message received from {}", msg.getReplyTo(), e);
                    } catch (Exception e) {
                        getLog().error("Error processing message received from {}", msg.getReplyTo(), e);
                    } finally {
                        // A reply is published even after an error, with a null payload when no
                        // result was built, so the requester learns of the failure at once instead
                        // of waiting for its own timeout.
                        natsConnection.publish(msg.getReplyTo(), result != null ? result.toByteArray() : null);
                    }
                } else {
                    getLog().warn("Ignoring authentication message with no reply-to");
                }
            });

            // The handler is attached before the topic is subscribed, so the first message on the
            // topic already has somewhere to go.
            natsAuthDispatcher.subscribe(getAuthenticationTopicName());
        } finally {
            natsInitMonitor.leave();
        }
    }

    // Must run after all setters. A NATS connection failure does not stop startup; the purge job
    // is scheduled either way, and retries start only when a reconnect interval is configured.
    public void init() {
        // touch the static class
        StaticDelegateSSLSocketFactory.getDefault();

        try {
            initNats();
        } catch (IOException | InterruptedException | TimeoutException e) {
            getLog().error("Error connecting to NATS, functionality disabled", e);
            if (getNatsReconnectTimeoutSec() != null) {
                scheduleNatsReconnect();
            }
        }

        scheduleJob();
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    /**
     * Set the Quartz Scheduler to use to schedule the task to expire sessions
     * where inactivity has exceeded the system inactivity threshold.
     *
     * @param scheduler scheduler
     */
    public void setScheduler(Scheduler scheduler) {
        // Swapping schedulers moves the purge job from the old one to the new one; the first
        // assignment schedules nothing, since init does that, and setting null only removes the
        // job.
        boolean existingScheduler = this.scheduler != null;
        if (existingScheduler) {
            unscheduleJob();
        }

        this.scheduler = scheduler;

        if (existingScheduler && this.scheduler != null) {
            scheduleJob();
        }
    }

    public DomainDao getDomainDao() {
        return domainDao;
    }

    public void setDomainDao(DomainDao domainDao) {
        this.domainDao = domainDao;
    }

    public TransactionFactory getTransactionFactory() {
        return transactionFactory;
    }

    /**
     * Set the {@link TransactionFactory} instance to use to start/access transactions.
     *
     * @param transactionFactory transaction factory
     */
    public void setTransactionFactory(TransactionFactory transactionFactory) {
        this.transactionFactory = transactionFactory;
    }

    public SessionDao getSessionDao() {
        return sessionDao;
    }

    /**
     * Set the {@link SessionDao} instance to use to reference sessions.
     *
     * @param sessionDao session DAO
     */
    public void setSessionDao(SessionDao sessionDao) {
        this.sessionDao = sessionDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    /**
     * Set the {@link UserDao} instance to use to reference user accounts.
     *
     * @param userDao user DAO
     */
    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    public PasswordUtil getPasswordUtil() {
        return passwordUtil;
    }

    /**
     * Set the {@link PasswordUtil} instance to use to check passwords.
     *
     * @param passwordUtil password utility
     */
    public void setPasswordUtil(PasswordUtil passwordUtil) {
        this.passwordUtil = passwordUtil;
    }

    // Returns true when the account cannot log in: when the ACTIVATED bit is missing, or when the
    // LOCKED bit is set and the retry period has not yet passed. Only the local result changes;
    // the stored LOCKED bit stays until logAuthSuccess clears it.
    private boolean isUserLockedOrDisabled(GlobalOpts globalOpts, User user) {
        // check to see if user is disabled or locked:
        // - a disabled account never matches
        // - a locked account is allowed again once the last failed login is longer ago than the configured retry period

        boolean valid = false;
        boolean disabled = !User.Status.ACTIVATED.isSet(user.getStatus());
        boolean locked = User.Status.LOCKED.isSet(user.getStatus());

        if (getLog().isDebugEnabled()) {
            getLog().debug("Checking user pre-auth: " +
                    user.getName() +
                    ", locked: " +
                    locked +
                    ", disabled:" +
                    disabled +
                    ", login failures: " +
                    user.getFailedLoginCount() +
                    ", last failure: " +
                    user.getLastFailedLoginTime() +
                    ", max allowed failures: " +
                    globalOpts.getMaximumNumberFailedLogins() +
                    ", retry period: " +
                    globalOpts.getLockedAccountRetryPeriodMinutes());
        }

        if (!disabled && locked) {
            // user is locked, check if there is a configured retry period and if enough time has elapsed
            if (getLog().isDebugEnabled()) {
                getLog().debug("Account is locked, checking retry period");
            }

            if (globalOpts.getLockedAccountRetryPeriodMinutes() > 0) {
                // Elapsed minutes are compared as a float. Example: a retry period of 15 with the
                // last failure 20 minutes ago gives 1,200,000 / 60000 = 20 >= 15, so the attempt
                // goes ahead; after 10 minutes it does not. A retry period of 0 or less keeps the
                // account locked.
                if (new Long(System.currentTimeMillis() - user.getLastFailedLoginTime().getTime()).floatValue() / 60000f >= globalOpts.getLockedAccountRetryPeriodMinutes()) {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("Account is locked but last failure greater than retry period.  Allowing login attempt");
                    }
                    locked = false;
                }
            }
        }

        return locked || disabled;
    }

    // Succeeds only when the account is usable, its stored password matches, and that password
    // either has no expiration time or one still in the future.
    private boolean authLocalUser(GlobalOpts globalOpts, User user, String authPassword) throws InterruptedException, ExecutionException {
        boolean authSucceed = !isUserLockedOrDisabled(globalOpts, user);

        if (!authSucceed) {
            // checking user is locked or disabled
            return authSucceed;
        }

        // The password row is found by type "USER" and the user's ID; a user without a row can
        // never log in locally.
        Password pwd = getPasswordDao().getByTypeAndAssociatedId("USER", (Integer) user.getId()).get();
        if (pwd != null) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Authenticating local user, comparing provided password (NOTDISPLAYED) to {}", pwd.getPassword());
            }

            // The comparison goes through PasswordUtil and its future, so the stored value's
            // format is its concern; a mismatch here means no expiration check is made.
            authSucceed = getPasswordUtil().isSame(authPassword, pwd.getPassword()).get();

            if (authSucceed && pwd.getExpirationTime() != null) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Authentication succeeded, checking password expiration: {}", pwd.getExpirationTime());
                }
                // The password must expire strictly after now; one expiring at this instant
                // already fails.
                authSucceed = pwd.getExpirationTime().compareTo(new Date()) > 0;
                if (!authSucceed) {
                    getLog().trace("Authentication failed, password is expired");
                }
            }
        } else {
            getLog().warn("No password found for user {}, failing authentication", user);
            authSucceed = false;
        }

        return authSucceed;
    }

    // Checks the password by binding to the domain's LDAP controllers as the user's distinguished
    // name; any exception from the bind counts as failure, so success means the bind returned
    // normally. A missing LDAP DAO throws, which login reports as an internal error.
    private boolean authRemoteUser(GlobalOpts globalOpts, Domain domain, User user, String authPassword) throws InterruptedException, ExecutionException {
        if (getLdapDao() == null) {
            throw new IllegalStateException("No LDAP provider available");
        }

        boolean authSucceed = !isUserLockedOrDisabled(globalOpts, user);

        if (!authSucceed) {
            // checking user is locked or disabled
            return authSucceed;
        }

        if (getLog().isTraceEnabled()) {
            getLog().trace("Authenticating remote user, domain: {}", domain.getName());
        }

        // All controllers of the domain are offered to the bind as alternative URIs.
        Iterable<DomainController> dcIt = getDomainDao().getDomainControllers((Integer) domain.getId()).get();

        String baseDn = null;
        List<URI> uris = new ArrayList<>();

        for (DomainController dc : dcIt) {
            // Only the first controller's base DN is used, even if others hold a different one.
            if (baseDn == null) {
                baseDn = dc.getBaseDn();
            }
            uris.add(URI.create((dc.isEncrypted() ? "ldaps" : "ldap") + "://" + dc.getHostname() + (dc.getPort() != null && dc.getPort() > 0 ? ":" + dc.getPort() : "")));
        }

        if (getLog().isTraceEnabled()) {
            getLog().trace("Attempting LDAP auth, username: {}, pass: (NOTDISPLAYED), URIs: {}, base DN: {}", user.getDistinguishedName(), uris, baseDn);
        }

        try {
            getLdapDao().authenticate(uris.toArray(new URI[0]), baseDn, user.getDistinguishedName(), authPassword);
            authSucceed = true;
        } catch (Exception e) {
            Throwable rootCause = ExceptionUtils.getRootCause(e);

            // A root cause of javax.naming.AuthenticationException means bad credentials and fails
            // quietly; any other cause, such as an unreachable server, is also a failure but is
            // logged as an error.
            if (!(rootCause instanceof AuthenticationException)) {
                // something not good happened - log to error
                getLog().error("Unexpected LDAP error, not allow authentication", e);
            }

            authSucceed = false;
        }

        return authSucceed;
    }

    /**
     * @return whether the certificate carries the principal name as its UPN (subject alternative name)
     */
    private static boolean isCertificatePrincipalName(X509Certificate cert, String principalName) throws CertificateEncodingException {
        // GeneralNames.fromExtensions returns null when the certificate has no subject alternative
        // name extension, which the loop below treats as no names.
        GeneralNames altNames = GeneralNames.fromExtensions(new JcaX509CertificateHolder(cert).getExtensions(), Extension.subjectAlternativeName);

        for (GeneralName altName : altNames != null ? altNames.getNames() : new GeneralName[0]) {
            // Only "other name" entries are examined; email, DNS and other alternative name kinds
            // are skipped.
            OtherName otherName = altName.getTagNo() == GeneralName.otherName ? OtherName.getInstance(altName.getName()) : null;
            // A match needs the configured type identifier and the principal name, compared
            // ignoring case, so "Alice@Example" matches "alice@example".
            if (otherName != null && UPN_OID.equals(otherName.getTypeID()) && principalName.equalsIgnoreCase(otherName.getValue().toString())) {
                return true;
            }
        }

        return false;
    }

    // Authenticates by client certificate and returns 200 on success, 403 otherwise. API-only
    // callers must present one of the approved API certificates and receive no token; other
    // callers are mapped to a user by subject DN, or by UPN when no user has that DN, and receive
    // a JWT.
    private Response authCertificate(AuthInfo authInfo, InetAddress remoteAddress, HttpServletRequest request) {
        AuthStatus status = new AuthStatus();

        try {
            // Text containing "= BEGIN" after its first character is Base64-decoded before
            // parsing; any other text is parsed as given.
            String decodedCert = authInfo.getClientCert().indexOf("= BEGIN") > 0 ? new String(Base64.getDecoder().decode(authInfo.getClientCert())) : authInfo.getClientCert();

            // Parse failures land in the outer catch and become the "Invalid certificate" error
            // with 403.
            X509Certificate clientCert = CertUtil.decodeCertificate(decodedCert);

            // over HTTP the certificate proves nothing by itself: it has to be the one the client presented in the TLS handshake
            // (requests over NATS come from the front end, which holds that connection)
            X509Certificate[] presented = request != null ? (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate") : null;
            // Only the first certificate of the presented chain, the client's own, is compared.
            if (request != null && (presented == null || !clientCert.equals(presented[0]))) {
                throw new CertificateException("Client certificate was not presented in the TLS handshake");
            }

            if (getLog().isTraceEnabled()) {
                getLog().trace("Encoded cert {}, decoded cert {}", authInfo.getClientCert(), clientCert);
            }

            // Lookups, the token and the login records all happen in one read-write transaction;
            // errors inside it set "Internal error" instead of propagating.
            getTransactionFactory().getTransaction(false).execute(new TransactionCallbackWithoutResult() {
                @Override
                protected void doInTransactionWithoutResult(TransactionStatus ts) {
                    try {
                        GlobalOpts globalOpts = getGlobalOptsDao().get().get();

                        User user = null;
                        if (authInfo.isApiOnly()) {
                            Collection<X509Certificate> authCerts = getCertApiService().getApiCertificates();

                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Attempting to validate cert DN {} against {} certificates", clientCert.getSubjectX500Principal(), authCerts.size());
                            }

                            // allow API-only clients to use cert auth - match the cert against the list of "approved" certificates
                            for (X509Certificate cert : authCerts) {
                                // current time check
                                try {
                                    // Expired or not-yet-valid approved certificates are skipped
                                    // with a warning, so a matching certificate outside its
                                    // validity period never succeeds.
                                    cert.checkValidity();
                                    // Equality is full certificate equality, so a certificate with
                                    // the same subject but different content does not match.
                                    if (cert.equals(clientCert)) {
                                        status.setSuccess(true);
                                        logAuthSuccess(null, remoteAddress);
                                        break;
                                    }
                                } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                                    getLog().warn("Ignoring expired/not-yet-valid certificate, DN = {}, from = {}, to = {}", cert.getSubjectX500Principal(), cert.getNotBefore(), cert.getNotAfter());
                                }
                            }
                        } else {
                            // verify the certificate against the user subject DN
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Checking for user with DN {} for certificate", clientCert.getSubjectX500Principal());
                            }

                            // The lookup key is the subject principal's string form, so the stored
                            // DN must match that exact formatting.
                            user = getUserDao().getByDn(clientCert.getSubjectX500Principal().toString()).get();
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Found user {} with DN {}", user, clientCert.getSubjectX500Principal());
                            }

                            // The UPN route is taken only when no user has the DN, a principal
                            // name was supplied, and the certificate itself carries that name, so
                            // a caller cannot name an account the certificate does not list.
                            if (user == null && !StringUtils.isEmpty(authInfo.getClientCertPrincipalName()) && isCertificatePrincipalName(clientCert, authInfo.getClientCertPrincipalName())) {
                                if (getLog().isTraceEnabled()) {
                                    getLog().trace("No user found by DN, checking principal name {}", authInfo.getClientCertPrincipalName());
                                }
                                // user account DN may not be assigned, the certificate's UPN then names the user
                                user = getUserDao().getByPrincipalName(authInfo.getClientCertPrincipalName()).get();
                                if (getLog().isTraceEnabled()) {
                                    getLog().trace("Found user {} with principal name {}", user, authInfo.getClientCertPrincipalName());
                                }
                            }

                            if (user != null) {
                                // A locked or disabled account is refused here too, with the same
                                // retry-period rule as password logins.
                                status.setSuccess(!isUserLockedOrDisabled(getGlobalOptsDao().get().get(), user));

                                if (status.isSuccess()) {
                                    status.setUserId((Integer) user.getId());

                                    // The session only carries values into the token and is never
                                    // saved, so a certificate login leaves no session row behind.
                                    StratusphereSession session = new StratusphereSession();
                                    session.setUserId((Integer) user.getId());

                                    if (authInfo.getLegacySessionId() != null) {
                                        session.setId(authInfo.getLegacySessionId());
                                    }

                                    status.setJwtToken(createJwtToken(session, remoteAddress, user));

                                    logAuthSuccess(user, remoteAddress);
                                }
                            }
                        }

                        if (!status.isSuccess()) {
                            // The account argument is null, so certificate failures never raise a
                            // user's failure count or lock the account; with no user the record
                            // reads as an unknown or invalid certificate.
                            logAuthFailure(globalOpts, null, user != null ? user.getName() : null, user != null ? user.getOwner() : null, user != null && user.getOwner() != null ? user.getOwner().getName() : null, remoteAddress, true);
                        }
                    } catch (ExecutionException | InterruptedException | UnknownHostException | CertificateEncodingException | RuntimeException e) {
                        getLog().error("Failed to fetch information to check user certificate", e);
                        status.setError("Internal error");
                    }
                }
            });
        } catch (CertificateException | IOException e) {
            getLog().error("Failed to parse client certificate", e);
            status.setError("Invalid certificate");
        }

        if (getLog().isTraceEnabled()) {
            getLog().trace("Cert auth status: {}", status);
        }

        // The failure code is 403 whatever the cause, including parse errors and internal errors.
        return createResponse(status, status.isSuccess() ? Response.Status.OK : Response.Status.FORBIDDEN);
    }

    // The issuer is the hex SHA-256 digest of the signing certificate's encoding, so replacing the
    // certificate changes the issuer and every token issued before then fails verification.
    private String getJwtIssuer(GlobalOpts globalOpts) throws CertificateEncodingException {
        if (globalOpts.getCertificate() == null) {
            throw new IllegalStateException("Certificate not available");
        }

        return Hashing.sha256().hashBytes(globalOpts.getCertificate().getEncoded()).toString();
    }

    /**
     * Verify the given token.
     *
     * @param globalOpts global opts
     * @param existingJwtToken token
     * @return decoded token, if verified successfully
     * @throws CertificateEncodingException on error fetching certificate
     * @throws JWTVerificationException on verification failure
     */
    private DecodedJWT verifyJwtToken(GlobalOpts globalOpts, String existingJwtToken) throws CertificateEncodingException {
        // An empty token is refused with an unchecked exception, which renewJwtToken does not
        // catch.
        if (StringUtils.isEmpty(existingJwtToken)) {
            throw new IllegalArgumentException("Token cannot be empty");
        }

        if (getLog().isTraceEnabled()) {
            getLog().trace("Validating token: {}", existingJwtToken);
        }

        Algorithm algorithm = getAlgorithm(globalOpts);

        // Besides the required issuer, the library verifier checks the RS256 signature and the
        // time claims such as expiry.
        JWTVerifier verifier = JWT.require(algorithm)
                .withIssuer(getJwtIssuer(globalOpts))
                .build();

        // Accepts both "Bearer <token>" and a bare token: "Bearer abc" splits into two parts and
        // "abc" is verified; "abc" alone is used as it is.
        String[] bearerToken = existingJwtToken.split("\\s+");

        return verifier.verify(bearerToken.length > 1 ? bearerToken[1] : bearerToken[0]);
    }

    // Signing and verification both use the key pair stored in GlobalOpts, with the public key
    // taken from its certificate.
    private Algorithm getAlgorithm(GlobalOpts globalOpts) {
        return Algorithm.RSA256((RSAPublicKey) globalOpts.getCertificate().getPublicKey(), (RSAPrivateKey) globalOpts.getPrivateKey());
    }

    /**
     * Validate the given JWT token, and creates a new token based the given one.
     *
     * @param existingJwtToken token to validate and renew
     * @return renewed token wrapped in an {@link JwtVerifyResponse}
     * @throws ExecutionException on error fetching system preferences to load certificate
     * @throws InterruptedException on error fetching system preferences to load certificate
     */
    private JwtVerifyResponse renewJwtToken(String existingJwtToken, String remoteIp, String permissionsString) throws ExecutionException, InterruptedException {
        // Verifies the token, copies each known claim into a new token with a fresh expiry, and
        // signs it only if the user still exists and is usable and, when a permission string is
        // given, the user holds every permission it names. Verification failures give valid=false;
        // other database errors propagate.
        if (getLog().isTraceEnabled()) {
            getLog().trace("Attempting to renew token {}", existingJwtToken);
        }

        GlobalOpts globalOpts = getGlobalOptsDao().get().get();

        JwtVerifyResponse.Builder responseBuilder = JwtVerifyResponse.newBuilder();

        // Stays null until a check fails; a non-null value means a failure response is already
        // built and the later steps are skipped.
        JwtVerifyResponse response = null;

        try {
            DecodedJWT jwt = verifyJwtToken(globalOpts, existingJwtToken);

            Algorithm algorithm = getAlgorithm(globalOpts);
            Date now = new Date();
            // Example: an expiration of 30 minutes issued at time T gives an expiry of T +
            // 1,800,000 ms, which is also returned in the response.
            long expires = now.getTime() + (globalOpts.getSessionExpirationTimeMin() * 60 * 1000);

            JWTCreator.Builder builder = JWT.create()
                    .withIssuer(jwt.getIssuer())
                    .withSubject(jwt.getSubject())
                    .withIssuedAt(now)
                    .withExpiresAt(new Date(expires));

            responseBuilder = responseBuilder.setExpires(expires);

            Claim claim = null;

            Collection<JwtClaim> responseClaims = new ArrayList<>(StratusphereSession.Claims.values().length);

            Map<String, Claim> jwtClaims = jwt.getClaims();

            User user = null;
            Integer userId = null;

            // Only claims listed in the session's claim enumeration are carried over; any other
            // claim in the old token is dropped from the new one.
            for (StratusphereSession.Claims lwlClaim : StratusphereSession.Claims.values()) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Checking for LWL claim {}", lwlClaim);
                }

                JwtClaim.Builder responseClaim = JwtClaim.newBuilder();

                claim = jwtClaims.get(lwlClaim.getId());
                if (claim == null || claim.isNull()) {
                    // skip this one, it is not in the JWT, or it is empty
                    continue;
                }

                if (getLog().isTraceEnabled()) {
                    getLog().trace("Setting LWL claim: {} = {}", lwlClaim.getId(), claim);
                }

                // The response claim key is the enum constant's toString value, while the token
                // claim keeps its ID, so the two may differ.
                responseClaim = responseClaim.setKey(lwlClaim.toString());

                // set the same value in the refreshed token
                switch (lwlClaim) {
                    case LEGACY_USER_ID:
                        // Whichever of the two user-ID claims is visited first decides the user
                        // ID; the other is still copied but no longer changes it.
                        userId = userId != null ? userId : claim.asInt();
                        builder = builder.withClaim(lwlClaim.getId(), claim.asInt());
                        responseClaim = responseClaim.setNumValue(claim.asInt());
                        break;
                    case USER_ROLE:
                        builder = builder.withClaim(lwlClaim.getId(), claim.asInt());
                        responseClaim = responseClaim.setNumValue(claim.asInt());
                        break;
                    case REQUEST_COUNT:
                        // The request counter goes up by one on each renewal: a token carrying 4
                        // is renewed as 5, and the response reports 5.
                        builder = builder.withClaim(lwlClaim.getId(), claim.asInt() + 1);
                        responseClaim = responseClaim.setNumValue(claim.asInt() + 1);
                        break;
                    case AUTH_TIME:
                        // The authentication time is copied unchanged as a number, so it keeps the
                        // time of the original login across renewals.
                        builder = builder.withClaim(lwlClaim.getId(), claim.asLong());
                        responseClaim = responseClaim.setNumValue(claim.asLong());
                        break;
                    case LAST_IP:
                        // The new token carries the caller's current IP when given, while the
                        // response claim still reports the IP from the incoming token.
                        builder = builder.withClaim(lwlClaim.getId(), remoteIp != null ? remoteIp : claim.asString());
                        responseClaim = responseClaim.setStrValue(claim.asString());
                        break;
                    case LEGACY_UI_SESSION_ID:
                        builder = builder.withClaim(lwlClaim.getId(), claim.asString());
                        responseClaim = responseClaim.setStrValue(claim.asString());
                        break;
                    case USER_ID:
                        // The hashed ID is decoded only when no user ID has been found yet;
                        // decoding to nothing leaves the user unchecked.
                        if (userId == null) {
                            String userIdStr = claim.asString();
                            if (StringUtils.isNotEmpty(userIdStr)) {
                                List<Number> ids = getHashIdGenerator().decodeIds(userIdStr);
                                int size = ids != null ? ids.size() : 0;
                                switch (size) {
                                    case 0:
                                        // no op
                                        break;
                                    case 1:
                                        userId = ids.get(0).intValue();
                                        break;
                                    default:
                                        getLog().error("Multiple IDs decoded from hash string: {}", userIdStr);
                                        // A hash that decodes to several IDs sets valid=false on
                                        // the builder and leaves the user ID unset.
                                        responseBuilder = responseBuilder.setValid(false);
                                }
                            }

                        }
                        builder = builder.withClaim(lwlClaim.getId(), claim.asString());
                        responseClaim = responseClaim.setStrValue(claim.asString());
                        break;
                    default:
                        builder = builder.withClaim(lwlClaim.getId(), claim.asString());
                        responseClaim = responseClaim.setStrValue(claim.asString());
                        break;
                }

                responseClaims.add(responseClaim.build());
            }

            if (getLog().isTraceEnabled()) {
                getLog().trace("Claims parsed, user ID is {}", userId);
            }

            // The user lookup and lock check run only when a user ID was recovered from the
            // claims.
            if (response == null && userId != null) {
                // check the user
                user = getUserDao().getById(userId).get();

                if (user == null) {
                    getLog().error("User {} not found", userId);
                    response = responseBuilder.setValid(false).build();
                } else if (isUserLockedOrDisabled(globalOpts, user)) {
                    getLog().error("User {} is locked or disabled", userId);
                    response = responseBuilder.setValid(false).build();
                }
            }

            // Permission checks run only when the caller asked for them; they need a user, so a
            // token without user claims fails here rather than passing unchecked.
            if (response == null && !StringUtils.isEmpty(permissionsString)) {
                // verify permission collection string
                if (user != null) {
                    // The requested definition is parsed into a collection of required
                    // permissions; each one must be implied by the user's combined permissions.
                    PermissionCollection permissionsRequired = Permission.fromPermissionCollectionDefinition(permissionsString);

                    // create (effective) permissions collection for the current user
                    Permissions permissions = new Permissions();
                    Set<Permission> userPermissions = user.getPermissions();
                    if (userPermissions != null) {
                        userPermissions.forEach(permissions::add);
                    }

                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Checking permissions for user {}: {}, against {}", user.getId(), permissionsRequired, permissionsRequired);
                    }

                    // check each permission requested
                    Enumeration<java.security.Permission> eP = permissionsRequired.elements();

                    // A one-element array keeps the flag in a mutable holder.
                    final boolean[] allImplied = new boolean[]{
                            true
                    };

                    while (eP.hasMoreElements()) {
                        java.security.Permission p = eP.nextElement();

                        if (getLog().isTraceEnabled()) {
                            getLog().trace("Checking permission {} for user {}", p, user.getId());
                        }

                        // Checking stops at the first permission the user lacks, and that alone
                        // makes the token invalid.
                        if (!permissions.implies(p)) {
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Permission {} not implied for user {}", p, user.getId());
                            }
                            allImplied[0] = false;
                            break;
                        }
                    }

                    if (!allImplied[0]) {
                        getLog().error("User {} does not have all required permissions: {}", user.getId(), permissionsRequired);
                        response = responseBuilder.setValid(false).build();
                    }
                } else {
                    getLog().error("No user found for JWT token renewal with additional permissions checks");
                    response = responseBuilder.setValid(false).build();
                }
            }

            // Signing happens only now, so a token that failed any check never gets a renewed
            // signature.
            if (response == null) {
                // still no response -- renew the token
                String newToken = builder.sign(algorithm);

                if (getLog().isTraceEnabled()) {
                    getLog().trace("new token is: {}", newToken);
                }

                responseBuilder = responseBuilder.setToken(newToken);
                responseBuilder = responseBuilder.setValid(true);
                responseBuilder = responseBuilder.addAllClaims(responseClaims);
            }
        } catch (JWTVerificationException | CertificateEncodingException e) {
            // A bad signature, wrong issuer, expired token or unreadable certificate all result in
            // valid=false with no token and no claims.
            getLog().error("JWT verification failed", e);
            responseBuilder = responseBuilder.setValid(false);
        }

        if (response == null) {
            // no failure response was built above, build from the accumulated state
            response = responseBuilder.build();
        }

        return response;
    }

    // Builds a fresh login token: the hashed user ID as subject path and claim, name, role, auth
    // and last IP, a request count of 1, the login time, and an expiry of now plus the session
    // expiration time. A null session, as with API-only password logins, leaves both legacy claims
    // out.
    private String createJwtToken(StratusphereSession session, InetAddress remoteAddress, User user) throws InterruptedException, ExecutionException, UnknownHostException, CertificateEncodingException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Creating JWT token for user {}, address {}", user.getName(), remoteAddress);
        }

        GlobalOpts globalOpts = getGlobalOptsDao().get().get();
        Algorithm algorithm = getAlgorithm(globalOpts);
        Date now = new Date();

        // The numeric user ID is never written as plain text unless the legacy flag is set;
        // renewJwtToken decodes this hash back to the ID.
        String hashUserId = getHashIdGenerator().encodeIds((Integer) user.getId());

        // A null remote address is recorded as "Unknown" in both IP claims.
        JWTCreator.Builder builder = JWT.create()
                .withIssuer(getJwtIssuer(globalOpts))
                .withSubject("/api/v2/inventory/user/" + hashUserId)
                .withClaim(StratusphereSession.Claims.USER_ID.getId(), hashUserId)
                .withClaim(StratusphereSession.Claims.USER_NAME.getId(), user.getName())
                .withClaim(StratusphereSession.Claims.USER_ROLE.getId(), user.getRoleId())
                .withClaim(StratusphereSession.Claims.AUTH_IP.getId(), remoteAddress != null ? remoteAddress.getHostAddress() : "Unknown")
                .withClaim(StratusphereSession.Claims.LAST_IP.getId(), remoteAddress != null ? remoteAddress.getHostAddress() : "Unknown")
                .withClaim(StratusphereSession.Claims.REQUEST_COUNT.getId(), 1)
                .withClaim(StratusphereSession.Claims.AUTH_TIME.getId(), new Date())
                .withIssuedAt(now)
                .withExpiresAt(new Date(now.getTime() + (globalOpts.getSessionExpirationTimeMin() * 60 * 1000)));

        if (isIncludeLegacyIdInJwtToken() && session != null) {
            builder = builder.withClaim(StratusphereSession.Claims.LEGACY_USER_ID.getId(), session.getUserId());
        }

        // The legacy UI session claim is added only when the session has an ID, either saved by
        // login or copied from the request's legacy session ID.
        if (session != null && session != null && session.getId() != null) {
            builder = builder.withClaim(StratusphereSession.Claims.LEGACY_UI_SESSION_ID.getId(), session.getId());
        }

        String token = builder.sign(algorithm);

        if (getLog().isTraceEnabled()) {
            getLog().trace("Created token: {}", token);
        }

        return token;
    }

    // Entry point for both REST and NATS logins: a client certificate takes precedence, then a
    // name and password. Password logins return 401 with "Invalid username/password" for unknown
    // domains, unknown users and wrong passwords alike, so the response does not reveal which was
    // wrong. A request with neither credential returns a null response.
    @Override
    @POST
    @Path("login")
    @Operation(summary = "Authenticate to the system")
    @APIResponses(value = {
            @APIResponse(responseCode = "200",
                    description = "Authentication succeeded",
                    headers = @Header(name = "Bearer", description = "JWT bearer token"),
                    content = @Content(schema = @Schema(implementation = AuthStatus.class))),
            @APIResponse(responseCode = "401",
                    description = "Authentication failed",
                    content = @Content(schema = @Schema(implementation = AuthStatus.class)))

    })
    public Response login(@Context HttpServletRequest request, @Parameter(description = "Authentication information", required = true, example = "foo", schema = @Schema(name = "AuthInfo")) AuthInfo authInfo) {
        Response response = null;

        final AuthStatus authStatus = new AuthStatus();
        try {
            // With no servlet request (the NATS path) the address comes from the request body
            // instead; a name that cannot be resolved gives a bare 500.
            final InetAddress authAddress = request != null ? getRemoteIp(request) : authInfo.getRemoteIp();

            if (authInfo != null) {
                if (StringUtils.isNotEmpty(authInfo.getClientCert())) {
                    // authenticating with client certificate
                    response = authCertificate(authInfo, authAddress, request);
                } else if (StringUtils.isNotEmpty(authInfo.getName()) && StringUtils.isNotEmpty(authInfo.getPass())) {
                    // authenticating by username/password
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Authenticating user {}, API-only {}", authInfo.getName(), authInfo.isApiOnly());
                    }

                    response = getTransactionFactory().getTransaction(false).execute(new TransactionCallback<Response>() {
                        @Override
                        public Response doInTransaction(TransactionStatus ts) {
                            Response innerResponse = null;

                            String authName = null;
                            String authDomainName = null;

                            Domain authDomain = null;
                            User failedUser = null;

                            GlobalOpts globalOpts = null;
                            int failedUserCount = 0;

                            try {
                                // Example: "alice@corp" gives name "alice" in domain "corp";
                                // "alice" and "alice@" give "alice" in the manual domain; "a@b@c"
                                // has three parts, so "a" is looked up in the manual domain.
                                String[] userDomain = authInfo.getName().split("@");
                                authName = userDomain[0];
                                authDomainName = userDomain.length == 2 && StringUtils.isNotEmpty(userDomain[1]) ? userDomain[1] : null;

                                // check if even the domain exists
                                authDomain = (authDomainName != null ? getDomainDao().getByName(authDomainName) : getDomainDao().getManualDomain()).get();

                                // An unknown domain skips straight to the shared failure handling
                                // with no user to charge the failure to.
                                if (authDomain != null) {
                                    // check if the user exists -- must be the same name but could map to multiple system IDs
                                    globalOpts = getGlobalOptsDao().get().get();

                                    // One name can map to several accounts in the domain; each is
                                    // tried in turn until one accepts the password.
                                    Collection<User> users = getUserDao().getByName(authName, authDomain).get();

                                    if (users != null && users.size() > 0) {
                                        User authUser = null;

                                        // loop over all user objects with the given name, if there are multiple, and attempt to find the one with a matching password
                                        for (User user : users) {
                                            if (getLog().isTraceEnabled()) {
                                                getLog().trace("Trying user {}, dn {}", user.getName(), user.getDistinguishedName());
                                            }

                                            // The domain's system-object flag decides between the
                                            // local password store and an LDAP bind.
                                            boolean match = authDomain.isSystemObject() ? authLocalUser(globalOpts, user, authInfo.getPass()) : authRemoteUser(globalOpts, authDomain, user, authInfo.getPass());

                                            if (match) {
                                                authUser = user;
                                                break;
                                            } else {
                                                // Failed accounts are counted so that a failure is
                                                // charged to an account only when exactly one
                                                // account was tried.
                                                failedUser = user;
                                                failedUserCount++;
                                            }
                                        }

                                        if (getLog().isTraceEnabled()) {
                                            getLog().trace("Password match: {}", authUser != null);
                                        }

                                        if (authUser != null) {
                                            if (getLog().isTraceEnabled()) {
                                                getLog().trace("Auth succeeded");
                                            }

                                            if (authInfo.isApiOnly()) {
                                                if (getLog().isTraceEnabled()) {
                                                    getLog().trace("API-only call, verifying");
                                                }

                                                // make sure this user has API access
                                                authStatus.setSuccess(User.Status.API_ACCESS.isSet(authUser.getStatus()));

                                                if (authStatus.isSuccess()) {
                                                    authStatus.setUserId((Integer) authUser.getId());

                                                    // The token goes only into the Authorization header,
                                                    // and is created only on success because the
                                                    // conditional operator evaluates just the chosen
                                                    // branch; no session row is saved on this path.
                                                    logAuthSuccess(authUser, authAddress);
                                                } else {
                                                    logAuthFailure(globalOpts, authUser, authUser.getName(), authDomain, authDomainName, authAddress, false);
                                                }

                                                // return the JWT token in the authorization header
                                                innerResponse = Response.fromResponse(createResponse(authStatus, authStatus.isSuccess() ? Response.Status.OK : Response.Status.FORBIDDEN))
                                                        .header("Authorization", authStatus.isSuccess() ? "Bearer " + createJwtToken(null, authAddress, authUser) : null)
                                                        .build();
                                            } else {
                                                // create and return full session information
                                                if (getLog().isTraceEnabled()) {
                                                    getLog().trace("Creating API session");
                                                }
                                                authStatus.setUserId((Integer) authUser.getId());

                                                logAuthSuccess(authUser, authAddress);

                                                // generate the API token that can be used to authenticate for future calls
                                                byte[] apiToken = new byte[2048];

                                                // 2048 random bytes are hashed with SHA-256, so the
                                                // stored API token is the Base64 text of a 32-byte
                                                // digest, always 44 characters long.
                                                SecurityUtil.SECURE_RANDOM.nextBytes(apiToken);
                                                byte[] digest = SecurityUtil.hash(apiToken, "SHA-256");
                                                String apiTokenString = Base64.getEncoder().encodeToString(digest);

                                                StratusphereSession session = new StratusphereSession();
                                                session.setApiCount(1);
                                                session.setApiLastAccess(new Date());
                                                session.setApiToken(apiTokenString);
                                                session.setUserId((Integer) authUser.getId());
                                                session.setLoginTime(new Date());
                                                // Copying the caller's legacy session ID lets the
                                                // saved session keep the ID the caller already
                                                // knows.
                                                session.setId(authInfo.getLegacySessionId());
                                                session.setRemoteIp(authAddress);
                                                session.setUserAgent(authInfo.getUserAgent());

                                                // Values from the request body take precedence; the
                                                // servlet request only fills in the address and user
                                                // agent when they are missing.
                                                if (request != null && session.getRemoteIp() == null) {
                                                    session.setRemoteIp(getRemoteIp(request));
                                                }
                                                if (request != null && session.getUserAgent() == null) {
                                                    session.setUserAgent(request.getHeader("User-Agent"));
                                                }

                                                // The saved copy is kept because its ID is used for
                                                // the status, token claim and cookies.
                                                session = getSessionDao().save(session).get();

                                                if (getLog().isTraceEnabled()) {
                                                    getLog().trace("Created API session with ID {}", session.getId());
                                                }

                                                authStatus.setSuccess(true);
                                                authStatus.setSessionId(session.getId());

                                                // generate the JWT token
                                                authStatus.setJwtToken(createJwtToken(session, authAddress, authUser));

                                                if (getLog().isTraceEnabled()) {
                                                    getLog().trace("Auth result: {}", authStatus);
                                                }

                                                if (request != null) {
                                                    // Cookies for the /api and /apibuilder paths are
                                                    // sent with the secure flag and without HttpOnly,
                                                    // and DEFAULT_MAX_AGE makes them last only for the
                                                    // browser session.
                                                    NewCookie apiCookie = new NewCookie(getSessionCookieName(), session.getId(), "/api", URI.create(request.getRequestURI()).getHost(), null, NewCookie.DEFAULT_MAX_AGE, true, false);
                                                    NewCookie apiBuilderCookie = new NewCookie(getSessionCookieName(), session.getId(), "/apibuilder", URI.create(request.getRequestURI()).getHost(), null, NewCookie.DEFAULT_MAX_AGE, true, false);

                                                    innerResponse = Response.fromResponse(createResponse(authStatus, Response.Status.OK))
                                                            .cookie(apiCookie)
                                                            .cookie(apiBuilderCookie)
                                                            .header("lwlApiToken", session.getApiToken())
                                                            .header("Authorization", "Bearer " + authStatus.getJwtToken())
                                                            .build();

                                                    // strip the JWT token from the output since it is passed via the auth header
                                                    authStatus.setJwtToken(null);
                                                } else {
                                                    // NATS callers get the token and session ID in the
                                                    // body, since there is no header or cookie to carry
                                                    // them.
                                                    innerResponse = Response.fromResponse(createResponse(authStatus, Response.Status.OK)).build();
                                                }
                                            }
                                        }
                                    } else if (getLog().isTraceEnabled()) {
                                        getLog().trace("No user named {} found in domain {}", authInfo.getName(), authDomain.getName());
                                    }
                                } else if (getLog().isTraceEnabled()) {
                                    getLog().trace("No domain named {} found", userDomain[1]);
                                }

                                if (innerResponse == null) {
                                    // handle failure, log failure
                                    logAuthFailure(globalOpts, failedUserCount == 1 ? failedUser : null, authName, authDomain, authDomainName, authAddress, false);

                                    authStatus.setError("Invalid username/password");

                                    innerResponse = createResponse(authStatus, Response.Status.UNAUTHORIZED);
                                }
                            } catch (Exception e) {
                                // Any failure inside the transaction, including a missing LDAP
                                // provider, becomes a 500 with a generic message.
                                getLog().error("Error in login()", e);

                                authStatus.setError("Internal server error");

                                innerResponse = createResponse(authStatus, Response.Status.INTERNAL_SERVER_ERROR);
                            }

                            return innerResponse;
                        }
                    });
                }
            } else {
                // Reached only for a null authInfo, which returns 400.
                authStatus.setError("Authentication info invalid");
                response = createResponse(authStatus, Response.Status.BAD_REQUEST);
            }
        } catch (UnknownHostException e) {
            getLog().error("Failed to get remote address", e);
            response = Response.serverError().build();
        }

        return response;
    }

    // Writes a WARN login record and, when an account is given, adds one to its failure count and
    // sets the LOCKED bit once the configured maximum is reached; the updated account is then
    // saved and waited for.
    private void logAuthFailure(GlobalOpts globalOpts, User accountUser, String authName, Domain authDomain, String authDomainName, InetAddress remoteIp, boolean certLogin) throws InterruptedException, ExecutionException {
        // log failed login
        if (getLogRecordDao() != null) {
            final LogRecord record = new LogRecord();
            record.setLevel(LogLevel.WARN);
            record.setType(LogRecordType.LOGIN);

            // Only certificate logins with no matched user use the unknown-certificate message;
            // otherwise the message shows the given name and, when a domain name was typed, the
            // stored domain name or, if no domain was found, the typed one.
            if (certLogin && authName == null) {
                record.setMessage("Login failure for unknown/invalid certificate from IP address " + remoteIp.getHostAddress());
            } else {
                record.setMessage("Login failure for user " + authName + (authDomainName != null ? "@" + (authDomain != null ? authDomain.getName() : authDomainName) : "") + " from IP address " + remoteIp.getHostAddress());
            }
            record.setTime(new Date());

            // The record save is started but not waited for, unlike the account save below.
            getLogRecordDao().save(record);
        } else {
            getLog().warn("Cannot log auth failure, no logrecorddao");
        }

        // update the user account to reflect the failed attempt
        if (accountUser != null && getUserDao() != null) {
            accountUser.setLastFailedLoginTime(new Date());
            // A null count is treated as 0, so the first recorded failure sets it to 1.
            accountUser.setFailedLoginCount((accountUser.getFailedLoginCount() != null ? accountUser.getFailedLoginCount() : 0) + 1);

            if (getLog().isTraceEnabled()) {
                getLog().trace("Setting failed login count to {}, last failure time to {}", accountUser.getFailedLoginCount(), accountUser.getLastFailedLoginTime());
            }

            // Example: with a maximum of 5 and a stored count of 4 this failure makes 5, and 5 >=
            // 5 locks the account; a maximum of null or 0 never locks. An already locked account
            // is not set again.
            if (globalOpts.getMaximumNumberFailedLogins() != null && globalOpts.getMaximumNumberFailedLogins() > 0 && accountUser.getFailedLoginCount() >= globalOpts.getMaximumNumberFailedLogins() && !User.Status.LOCKED.isSet(accountUser.getStatus())) {
                // lock this account
                if (getLog().isTraceEnabled()) {
                    getLog().trace("User has exceeded {} failed logins, locking account", globalOpts.getMaximumNumberFailedLogins());
                }
                accountUser.setStatus(User.Status.LOCKED.set(accountUser.getStatus()));
            }

            getUserDao().save(accountUser).get();
        }
    }

    // Records a successful login and resets the account's lockout state. A null account means an
    // API certificate login, which is logged but changes no account.
    private void logAuthSuccess(User accountUser, InetAddress remoteIp) throws InterruptedException, ExecutionException {
        // log successful login
        if (getLogRecordDao() != null) {
            // Logins from loopback or unknown addresses leave no login record, though the account
            // is still unlocked below.
            if (remoteIp != null && !remoteIp.isLoopbackAddress()) {
                final LogRecord record = new LogRecord();
                record.setLevel(LogLevel.INFO);
                record.setType(LogRecordType.LOGIN);
                record.setUser(accountUser);
                if (accountUser != null) {
                    record.setMessage("User " + accountUser.getName() + "@" + accountUser.getOwner().getName() + " logged in from " + remoteIp.getHostAddress());
                } else {
                    record.setMessage("API certificate user logged in from " + remoteIp.getHostAddress());
                }
                record.setTime(new Date());

                getLogRecordDao().save(record);
            }
        } else {
            getLog().warn("Cannot log auth success, no logrecorddao");
        }

        // update the user account to reflect the login
        if (accountUser != null && getUserDao() != null) {
            getLog().trace("Changing status from {} to {} on successful login", accountUser.getStatus(), User.Status.LOCKED.clear(accountUser.getStatus()));
            // A successful login clears the LOCKED bit and the failure count, so the next failures
            // start counting from zero.
            accountUser.setStatus(User.Status.LOCKED.clear(accountUser.getStatus()));
            accountUser.setFailedLoginCount(0);

            getUserDao().save(accountUser).get();
        }
    }

    // Deletes the caller's current session within a transaction and replies 200; any runtime
    // failure, including a delete failure, becomes a 500.
    @Override
    @POST
    @Path("logout")
    @SessionRequired
    @SecurityScheme(securitySchemeName = "Authentication",
            description = "JWT token",
            type = SecuritySchemeType.HTTP,
            scheme = "bearer",
            bearerFormat = "JWT",
            in = SecuritySchemeIn.HEADER
    )
    @APIResponses(value = {
            @APIResponse(responseCode = "200",
                    description = "Logout succeeded")
    })
    public Response logout(@Context HttpServletRequest request) {
        Response response = null;

        try {
            // destroy the session
            final StratusphereSession session = getStratusphereSessionUtil().getSession();
            if (getLog().isTraceEnabled()) {
                getLog().trace("Logging out of session {}", session.getId());
            }
            getTransactionFactory().getTransaction(false).execute(new TransactionCallbackWithoutResult() {
                @Override
                protected void doInTransactionWithoutResult(TransactionStatus ts) {
                    try {
                        getSessionDao().delete(session).get();
                    } catch (InterruptedException | ExecutionException e) {
                        // Wrapping in an unchecked exception lets the failure leave the callback,
                        // whose method declares no checked exceptions, and reach the catch below.
                        throw new RuntimeException("Failed to delete session", e);
                    }
                }
            });

            response = Response.ok().build();
        } catch (RuntimeException e) {
            getLog().error("Failed to logout", e);

            response = createErrorResponse(new IllegalStateException("Internal server error"), Response.Status.INTERNAL_SERVER_ERROR);
        }

        return response;
    }

    // Reached only after the session requirement has passed; replies 200 and, when a cookie name
    // is configured and the session has an ID, refreshes the /api session cookie.
    @Override
    @GET
    @Path("check")
    @SessionRequired
    @SecurityScheme(securitySchemeName = "Authentication",
            description = "JWT token",
            type = SecuritySchemeType.HTTP,
            scheme = "bearer",
            bearerFormat = "JWT",
            in = SecuritySchemeIn.HEADER
    )
    @APIResponses(value = {
            @APIResponse(responseCode = "200",
                    description = "Valid session exists")
    })
    public Response check(@Context HttpServletRequest request) {
        // for a valid session we get here; add the session cookie to the response
        final StratusphereSession session = getStratusphereSessionUtil().getSession();
        if (session == null) {
            // should not happen!
            getLog().error("Session check passed, but no session found");
            return createErrorResponse(new IllegalStateException("Invalid auth information"), Response.Status.FORBIDDEN);
        }

        Response.ResponseBuilder responseBuilder = Response.ok();

        if (StringUtils.isNotEmpty(getSessionCookieName()) && StringUtils.isNotEmpty(session.getId())) {
            try {
                // Unlike the login cookies, this one gets a max age equal to the session
                // expiration time in seconds, for example 30 minutes gives 1800.
                responseBuilder = responseBuilder.cookie(new NewCookie(getSessionCookieName(), session.getId(), "/api", URI.create(request.getRequestURI()).getHost(), null, getGlobalOptsDao().get().get().getSessionExpirationTimeMin() * 60, true, false));
            } catch (ExecutionException | InterruptedException e) {
                getLog().error("Failed to set session cookie", e);
                return createErrorResponse(new IllegalStateException("Internal server error"), Response.Status.INTERNAL_SERVER_ERROR);
            }
        }

        return responseBuilder.build();
    }
}
