package com.selvirio.stratusphere.model.domain;

import java.util.Date;

/**
 * An interface for objects that have been imported from a domain.
 *
 * @param <I> The type of the ID
 */
public interface Importable<I> {
	/**
	 * When this object was imported.
	 *
	 * @return The date this object was imported.
	 */
	Date getImportTime();

	/**
	 * The ID of the domain associated with this object.
	 *
	 * @return The domain ID.
	 */
	I getDomainId();

	/**
	 * The domain which this object was imported from.
	 *
	 * @return The domain.
	 */
	Domain getDomain();
}
