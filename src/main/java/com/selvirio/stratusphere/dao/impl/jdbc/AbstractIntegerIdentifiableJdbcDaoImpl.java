/*
 * Fixes the ID's SQL type to INTEGER for identifiable objects whose key type is Serializable, and
 * adds Integer-typed entry points that delegate to the generic ones.
 */
package com.selvirio.stratusphere.dao.impl.jdbc;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.objectbase.Identifiable;

import java.io.Serializable;
import java.sql.Types;

import org.springframework.dao.DataAccessException;

public abstract class AbstractIntegerIdentifiableJdbcDaoImpl<T extends Identifiable<Serializable>> extends AbstractIdentifiableJdbcDaoImpl<Serializable, T> {

	/**
	 * Null stays null; any Number is narrowed with intValue, so Double 3.9 gives 3 and Long
	 * 5000000000 wraps to 705032704; any other type throws.
	 */
	protected Integer validateId(Serializable id) {
		Integer intValue = null;
		if (id != null) {
			if (id instanceof Number) {
				intValue = ((Number) id).intValue();
			}
			else {
				throw new IllegalArgumentException("Invalid id: " + id);
			}
		}
		return intValue;
	}
	
	@Override
	protected int getIdType() {
		return Types.INTEGER;
	}

	/**
	 * An overload, not an override: it is chosen only when the argument's static type is Integer,
	 * and it does not call validateId.
	 */
	public ListenableFuture<T> getById(Integer id) throws DataAccessException {
        return super.getById(id);
    }

    /**
     * Also an overload that forwards an Integer to the inherited Serializable version.
     */
    protected ListenableFuture<T> getByIdImpl(Integer id) throws DataAccessException {
        return super.getByIdImpl(id);
    }
}
