package com.selvirio.stratusphere.api.reporting.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.util.concurrent.Monitor;
import com.selvirio.stratusphere.model.session.StratusphereSession;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletResponse;

/**
 * A legacy API query in progress or done: the cache key of its result (equal by query id) and its status.
 */
public class QueryInfo {
    private final StratusphereSession session;
    private final String queryId;
    private final String apiQuery;
    private final Monitor writeMonitor = new Monitor();
    private final AtomicBoolean done = new AtomicBoolean();
    /**
     * Written by one thread and read by others without locking. Each read sees the latest write,
     * but related fields are not updated together.
     */
    private final AtomicInteger disconnectChecks = new AtomicInteger();
    private volatile int errorCode;
    private volatile Exception error;
    private volatile HttpServletResponse httpResponse;
    /**
     * startedAt and finishedAt stay 0 until set.
     */
    private volatile long startedAt;
    private volatile long finishedAt;
    private volatile int responseSize;

    /**
     * @param session The caller's session, null for the server's own queries.
     * @param queryId The query id (hash of the query).
     * @param apiQuery The query sent to the legacy API.
     */
    public QueryInfo(StratusphereSession session, String queryId, String apiQuery) {
        this.session = session;
        this.queryId = queryId;
        this.apiQuery = apiQuery;
    }

    /**
     * Session, error, response, monitor and counters are kept out of Jackson output. The JSON
     * carries only the query id, query, error code, times and size.
     */
    @JsonIgnore
    public StratusphereSession getSession() {
        return session;
    }

    public String getQueryId() {
        return queryId;
    }

    public String getApiQuery() {
        return apiQuery;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @JsonIgnore
    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }

    @JsonIgnore
    public HttpServletResponse getHttpResponse() {
        return httpResponse;
    }

    public void setHttpResponse(HttpServletResponse httpResponse) {
        this.httpResponse = httpResponse;
    }

    /**
     * @return The monitor guarding writes to the client.
     */
    @JsonIgnore
    public Monitor getWriteMonitor() {
        return writeMonitor;
    }

    /**
     * @return Set once the client has been answered.
     */
    @JsonIgnore
    public AtomicBoolean getDone() {
        return done;
    }

    /**
     * @return The number of disconnect checks written to the client.
     */
    @JsonIgnore
    public AtomicInteger getDisconnectChecks() {
        return disconnectChecks;
    }

    public long getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(long startedAt) {
        this.startedAt = startedAt;
    }

    public long getFinishedAt() {
        return finishedAt;
    }

    public void setFinishedAt(long finishedAt) {
        this.finishedAt = finishedAt;
    }

    public int getResponseSize() {
        return responseSize;
    }

    public void setResponseSize(int responseSize) {
        this.responseSize = responseSize;
    }

    /**
     * Equality uses only queryId, so infos for the same query from different sessions are equal,
     * and a set or cache keeps one per id. Two null ids also compare equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof QueryInfo && Objects.equals(queryId, ((QueryInfo) o).queryId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(queryId);
    }
}
