/*
 * Declares asynchronous data access for global options, where each call returns a Guava
 * ListenableFuture and may throw Spring's DataAccessException.
 */
package com.selvirio.stratusphere.dao.globalopts;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.model.globalopts.GlobalOpts;

import java.util.List;

import org.springframework.dao.DataAccessException;

public interface GlobalOptsDao {
    @Deprecated
    ListenableFuture<List<GlobalOpts>> getAll() throws DataAccessException;
    /**
     * Yields a single GlobalOpts, unlike the deprecated getAll, which yields a list.
     */
    ListenableFuture<GlobalOpts> get() throws DataAccessException;

    @Deprecated
    ListenableFuture<GlobalOpts> setUserAutoRegistration(boolean autoRegistration) throws DataAccessException;
    /**
     * Writes the whole options object, while the deprecated call above sets only
     * auto-registration.
     */
    ListenableFuture<GlobalOpts> save(GlobalOpts globalOpts) throws DataAccessException;
}
