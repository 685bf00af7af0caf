/*
 * Specializes the caching DAO for Identifiable objects: the cache key is the object's getId, and a
 * cache miss runs the subclass's by-ID query. getById answers from the cache when caching is
 * enabled, otherwise it starts the query asynchronously. Deletes by ID use the subclass's delete
 * statement and the ID's SQL type from getIdType.
 */
package com.selvirio.stratusphere.dao.impl.jdbc;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.objectbase.Identifiable;

import org.springframework.dao.DataAccessException;

public abstract class AbstractIdentifiableJdbcDaoImpl<I, T extends Identifiable<I>> extends AbstractCachingJdbcDaoImpl<I, T> {
	
	protected abstract String getByIdQuery();
	
	protected abstract int getIdType();
	
    public ListenableFuture<T> getById(I id) throws DataAccessException {
    	// With caching on, the lookup runs on the calling thread and blocks; the result is then
    	// wrapped in an already completed future, and its errors are thrown directly rather than
    	// through the future.
    	return isEnableCaching() ? Futures.<T>immediateFuture(getCachedValue(id)) : getByIdImpl(id);
    }

    protected ListenableFuture<T> getByIdImpl(I id) throws DataAccessException {
    	if (id == null) {
    		throw new IllegalArgumentException("Id must be defined");
    	}
    	if (getLog().isDebugEnabled()) {
    		getLog().debug("Getting by ID: " + id);
    	}
        // The single ID is bound with the SQL type from getIdType.
        return get(getByIdQuery(), new Object[] {id}, new int[] {getIdType()});
    }
	
	@Override
	public T getObject(I key) throws Exception {
		// Blocks on the query future; as the cache loader this turns an asynchronous read into a
		// synchronous value.
		return getByIdImpl(key).get();
	}

	@Override
	protected I getKey(T value) {
		return value.getId();
	}
	
	protected String getDeleteQuery() {
		// Subclasses that support deletion override this; without an override, delete(id) throws
		// before anything is submitted.
		throw new UnsupportedOperationException("Delete not implemented");
	}
	
    protected ListenableFuture<Integer> delete(I id) throws DataAccessException {
    	if (id == null) {
    		throw new IllegalArgumentException("Id must be defined");
    	}
        return delete(getDeleteQuery(), new Object[] {id}, new int[] {getIdType()});
    }
}
