package com.selvirio.objectbase;

import java.io.Serializable;

/**
 * An identifiable object that belongs to an owner.
 *
 * @param <I> The type of the identifier.
 * @param <O> The type of the owner.
 */
public interface IdentifiableOwned<I, O> extends Identifiable<I> {

	/**
	 * @return The owner.
	 */
	O getOwner();

	/**
	 * @return The identifier of the owner.
	 */
	Serializable getOwnerId();
}
