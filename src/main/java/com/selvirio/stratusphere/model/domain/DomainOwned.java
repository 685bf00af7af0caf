package com.selvirio.stratusphere.model.domain;

import com.selvirio.objectbase.IdentifiableOwned;

import java.io.Serializable;

/**
 * Represents an object owned by a {@link Domain}.
 */
public interface DomainOwned extends IdentifiableOwned<Serializable, Domain> {

	/**
	 * A convenience method to get the name of the owning domain.
	 *
	 * @return The name of the domain.
	 */
	String getDomainName();
}
