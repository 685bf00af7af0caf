package com.selvirio.stratusphere.model.vms;

import com.selvirio.objectbase.Named;

/**
 * An importable object with a name.
 *
 * @param <I> The type of the id.
 * @param <T> The type of the id in the virtual management system.
 */
abstract public class AbstractNamedImportable<I, T> extends AbstractImportable<I, T> implements Named {
	/**
	 * The name that satisfies Named through getName; it stays null until set.
	 */
	private String name;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
