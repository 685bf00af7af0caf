package com.selvirio.stratusphere.model.globalopts;

/**
 * The body of a request that sets a global option.
 */
public class UpdateGlobalOptionRequest {
	/**
	 * Typed Object, so the value can be of any type. Code that applies it must check and convert
	 * it for each option.
	 */
	private Object value;

	/**
	 * @return The new value of the option.
	 */
	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
