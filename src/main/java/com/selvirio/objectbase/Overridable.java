package com.selvirio.objectbase;

/**
 * An object whose values can be overridden by those another object of its type sets.
 *
 * @param <T> The type of the object.
 */
public interface Overridable<T> {

	/**
	 * Takes over the values the source sets.
	 *
	 * @param src The source.
	 */
	void override(T src);
}
