/*
 * Puts a lazily built Guava loading cache in front of a JDBC DAO, keyed by object key and holding
 * Optional values, so that a lookup that found no row is cached too. A cache miss calls the
 * subclass's getObject. The postGet hook stores each object the base class reads, and only when
 * enableCaching is on. A delete that removes rows, or a table-change event with any non-insert
 * change, clears the whole cache. The size and age settings are read only when the cache is first
 * built, so setting them later leaves an existing cache unchanged.
 */
package com.selvirio.stratusphere.dao.impl.jdbc;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.selvirio.common.db.DatabaseTableChange;
import com.selvirio.common.db.infoprovider.DatabaseTableChangeEvent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;

public abstract class AbstractCachingJdbcDaoImpl<I, T> extends AbstractJdbcDaoImpl<T> {
	
	/**
	 * Maximum number of entries; null or a value of 0 or less means the size is not bounded.
	 */
	private Integer cacheMaxSize = 100;
	/**
	 * Entries expire this many milliseconds after being written (120000 ms is two minutes); null
	 * or a value of 0 or less means no expiry.
	 */
	private Long cacheMaxAge = 120000L;
	/**
	 * Guava loading caches cannot hold null, so a missing object is stored as Optional.absent.
	 */
	private LoadingCache<I, Optional<T>> objectCache;
	/**
	 * When false, postGet, cacheValue, invalidateCache, postDelete and the table-change hook leave
	 * the cache alone; getCachedValue does not check this flag itself.
	 */
	private boolean enableCaching = false;
	
	protected T getCachedValue(I id) throws DataAccessException {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Getting cached object for ID: " + id);
		}
		Optional<T> value = null;
		try {
			// On a miss this blocks while the loader calls getObject; a checked exception from the
			// loader arrives wrapped in ExecutionException.
			value = getCache().get(id);
		}
		catch (ExecutionException e) {
			throw new DataAccessResourceFailureException("Failed to retrieve cached value", e);
		}
		//do not expose Optionals to caller
		return value.orNull();
	}
	
    protected void invalidateCache(I id) {
    	if (isEnableCaching()) {
	    	if (id != null) {
	    		if (getLog().isTraceEnabled()) {
	    			getLog().trace("Invalidating object with ID: " + id);
	    		}
	    		// A null id is skipped because the cache rejects null keys.
	    		getCache().invalidate(id);
	    	}
    	}
    }
    
    @Override
    protected void postGet(T obj) {
    	if (isEnableCaching()) {
	    	// Each object read through the base class's get or getAll passes through here, so
	    	// reads keep the cache warm.
	    	cacheValue(obj);
    	}
    };
    
    protected abstract I getKey(T value);
    
    protected void cacheValue(T value) {
		// getKey runs before the enable check, so it is called even with caching off; a null key
		// means the value is not stored.
		I key = getKey(value);
    	if (key != null && isEnableCaching()) {
	    	if (getLog().isTraceEnabled()) {
	    		getLog().trace("Caching value " + value + ", key: " + key);
	    	}
	    	getCache().put(key, Optional.fromNullable(value));
    	}
    };
    
    @Override
    protected void postDelete(int deleteCount) {
    	if (deleteCount > 0 && isEnableCaching()) {
    		if (getLog().isTraceEnabled()) {
    			getLog().trace("Invalidating cache on positive delete count");
    		}
    		// A delete statement does not report which keys it removed, so every entry is dropped;
    		// a count of 0 keeps the cache.
    		getCache().invalidateAll();
    	}
    }

    
	public Long getCacheMaxAge() {
		return cacheMaxAge;
	}

	public void setCacheMaxAge(Long cacheMaxAge) {
		this.cacheMaxAge = cacheMaxAge;
	}

    /**
     * Cache loader for misses; a checked exception thrown here reaches callers of getCachedValue
     * as DataAccessResourceFailureException.
     */
    public abstract T getObject(I key) throws Exception;
    
    /**
     * Synchronized so that concurrent first callers build only one cache; later calls still take
     * the lock.
     */
    private synchronized LoadingCache<I, Optional<T>> getCache() {
    	if (objectCache == null) { 
	    	//build cache
	    	if (getLog().isTraceEnabled()) {
	    		getLog().trace("Initializing cache for " + getCacheMaxSize() + " objects, will expire after " + getCacheMaxAge() + " ms");
	    	}
	    	// Soft values let the garbage collector reclaim entries under memory pressure, on top
	    	// of the size and age limits.
	    	CacheBuilder builder = CacheBuilder.newBuilder().softValues();
	    	if (getCacheMaxSize() != null && getCacheMaxSize() > 0) {
	    		builder = builder.maximumSize(getCacheMaxSize());
	    	}
	    	if (getCacheMaxAge() != null && getCacheMaxAge() > 0) {
	    		builder = builder.expireAfterWrite(getCacheMaxAge(), TimeUnit.MILLISECONDS);
	    	}
	    	if (getLog().isTraceEnabled()) {
	    		// Stats are kept only if trace logging was on when the cache was built; the trace
	    		// below prints them.
	    		builder = builder.recordStats();
	    	}
	    	objectCache = builder.build(new CacheLoader<I, Optional<T>>() {

				@Override
				public Optional<T> load(I key) throws Exception {
					if (getLog().isTraceEnabled()) {
						getLog().trace("Loading object with ID: " + key);
					}

					return Optional.fromNullable(getObject(key));
				}
	    	});
    	}
    	//return cache
    	else if (getLog().isTraceEnabled()) {
    		getLog().trace("Returning cache, stats: " + objectCache.stats());
    	}
    	return objectCache;
    }

	public boolean isEnableCaching() {
		return enableCaching;
	}

	public void setEnableCaching(boolean enableCaching) {
		this.enableCaching = enableCaching;
	}

	public Integer getCacheMaxSize() {
		return cacheMaxSize;
	}

	public void setCacheMaxSize(Integer cacheMaxSize) {
		this.cacheMaxSize = cacheMaxSize;
	}
	
	/**
	 * True as soon as one change is not an INSERT; a null change list yields false, and inserts
	 * alone keep the cache.
	 */
	private boolean hasNonInsertChanges(DatabaseTableChangeEvent event) {
		boolean nonInsertChanges = false;
		if (event.getChanges() != null) {
			for (DatabaseTableChange change : event.getChanges()) {
				if (change != DatabaseTableChange.INSERT) {
					nonInsertChanges = true;
					break;
				}
			}
		}
		return nonInsertChanges;
	}
	
	@Override
    protected void databaseTableChangedImpl(DatabaseTableChangeEvent event) {
		if (isEnableCaching() && hasNonInsertChanges(event)) {
			if (getLog().isTraceEnabled()) {
				getLog().trace("Notified of non-insert table change, clearing cache");
			}
			getCache().invalidateAll();
		}
		// The parent hook runs after the cache is cleared, whether or not it was cleared.
		super.databaseTableChangedImpl(event);
	}
}
