package com.selvirio.objectbase;

/**
 * An object with an identifier.
 *
 * @param <I> The type of the identifier.
 */
public interface Identifiable<I> {

	/**
	 * @return The identifier.
	 */
	I getId();
}
