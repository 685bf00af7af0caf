package com.selvirio.objectbase;

import java.io.Serializable;

/**
 * An object that belongs to an identifiable owner.
 *
 * @param <I> The type of the owner's identifier.
 * @param <O> The type of the owner.
 */
public interface IdentifiableOwned<I, O> {

	/**
	 * @return The owner.
	 */
	O getOwner();

	/**
	 * @return The identifier of the owner.
	 */
	Serializable getOwnerId();
}
