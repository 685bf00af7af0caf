/*
 * Declares asynchronous storage operations for sessions (fetch by id, save, list all, delete),
 * each returning a Guava ListenableFuture so callers can attach callbacks instead of blocking.
 */
package com.selvirio.stratusphere.dao.session;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.model.session.StratusphereSession;

import java.util.List;

import org.springframework.dao.DataAccessException;

public interface SessionDao {
    /**
     * Spring's DataAccessException is unchecked, so these throws clauses document the failure type
     * without forcing callers to catch it.
     */
    ListenableFuture<StratusphereSession> getById(String sessionId) throws DataAccessException;

    ListenableFuture<StratusphereSession> save(StratusphereSession session) throws DataAccessException;

    ListenableFuture<List<StratusphereSession>> getAll() throws DataAccessException;

    ListenableFuture<Integer> delete(StratusphereSession session) throws DataAccessException;
}
