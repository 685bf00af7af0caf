package com.selvirio.objectbase;

/**
 * An object with a name.
 */
public interface Named {

	/**
	 * @return The name.
	 */
	String getName();
}
