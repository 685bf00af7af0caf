package com.liquidware.stratusphere.ui.page.manager.common.dao.impl;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.dao.DataAccessException;

/**
 * Base of the DAOs that hold all their values in memory: the values are loaded on first use and again
 * after {@link #invalidateCache()}.
 *
 * @param <K> The type of the keys.
 * @param <V> The type of the values.
 */
public abstract class AbstractCachingDao<K, V> extends AbstractI18NDao<V> {

	private volatile Map<K, V> cache;

	/**
	 * @return Every value of the store.
	 * @throws DataAccessException When the store cannot be read.
	 */
	protected abstract Collection<V> loadValues() throws DataAccessException;

	/**
	 * @param value A value.
	 * @return The key the value is held under.
	 */
	protected abstract K getCacheKey(V value);

	/**
	 * @return The values by their keys, loaded when they are not held.
	 * @throws DataAccessException When the store cannot be read.
	 */
	protected Map<K, V> getCache() throws DataAccessException {
		Map<K, V> values = cache;
		if (values == null) {
			synchronized (this) {
				values = cache;
				if (values == null) {
					values = new ConcurrentHashMap<>();
					for (V value : loadValues()) {
						values.put(getCacheKey(value), value);
					}
					cache = values;
				}
			}
		}
		return values;
	}

	/**
	 * @param key The key.
	 * @return The value held under the key, or null.
	 * @throws DataAccessException When the store cannot be read.
	 */
	protected V getValue(K key) throws DataAccessException {
		return getCache().get(key);
	}

	/**
	 * Drops the values held, so that the next use loads them anew.
	 */
	public void invalidateCache() {
		cache = null;
	}
}
