/*
 * Hands out one PrivateKey loaded by a subclass's getPrivateKeyImpl and kept in a single-entry
 * Guava cache, so the load runs only when no cached value is present. getPrivateKey always looks
 * up the fixed key Boolean.TRUE, and invalidateCache empties the cache so the next lookup loads
 * again.
 */
package com.selvirio.stratusphere.passwordutil.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.selvirio.common.executorservice.ListeningScheduledExecutorServiceFactory;
import com.selvirio.objectbase.AbstractLoggingObject;

import java.security.PrivateKey;
import java.util.concurrent.ExecutionException;

/**
 * A base class for PrivateKeyProvider implementations wanting to provide a cached version of the PrivateKey
 * implementations responsibility.
 *
 */
public abstract class AbstractCachingPrivateKeyProvider extends AbstractLoggingObject implements
        PrivateKeyProvider {

    /**
     * A CacheLoader to delegate to getPrivateKeyImpl.
     */
    private final LoadingCache<Boolean, PrivateKey> privKeyCache = CacheBuilder.newBuilder().weakValues()
            .build(new CacheLoader<Boolean, PrivateKey>() {
                @Override
                public PrivateKey load(Boolean cacheKey) throws Exception {
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Caching key");
                    }

                    // Weak values let the garbage collector drop the key once no caller holds it,
                    // and the next get then reloads it. A null from here makes the cache throw
                    // InvalidCacheLoadException instead of storing it.
                    return getPrivateKeyImpl();
                }
            });

    private ListeningScheduledExecutorServiceFactory listeningScheduledExecutorServiceFactory;

    public ListeningScheduledExecutorServiceFactory getListeningScheduledExecutorServiceFactory() {
        return listeningScheduledExecutorServiceFactory;
    }

    public void setListeningScheduledExecutorServiceFactory(ListeningScheduledExecutorServiceFactory listeningScheduledExecutorServiceFactory) {
        this.listeningScheduledExecutorServiceFactory = listeningScheduledExecutorServiceFactory;
    }

    /**
     * Template method to load the key.
     *
     * @return An initialized PrivateKey.
     */
    protected abstract PrivateKey getPrivateKeyImpl();

    /**
     * Subclasses call this when the stored key may be stale; nothing is reloaded until the next
     * getPrivateKey.
     */
    protected void invalidateCache() {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Invalidating cache");
        }

        privKeyCache.invalidateAll();
    }

    @Override
    public PrivateKey getPrivateKey() {
        PrivateKey pk = null;

        try {
            pk = privKeyCache.get(Boolean.TRUE);
        } catch (ExecutionException e) {
            // Only checked failures from the loader arrive wrapped in ExecutionException;
            // unchecked ones come out of get as Guava's UncheckedExecutionException and pass
            // through untouched.
            throw new RuntimeException("Failed to fetch PrivateKey", e);
        }

        return pk;
    }

}
