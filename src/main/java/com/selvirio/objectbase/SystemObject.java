package com.selvirio.objectbase;

/**
 * An object that may belong to the system rather than to a user.
 */
public interface SystemObject {

	/**
	 * @return Whether the object belongs to the system.
	 */
	Boolean isSystemObject();
}
