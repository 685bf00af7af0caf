package com.selvirio.stratusphere.model.vms;

import java.util.Objects;

/**
 * Base of the objects a virtual management system reports: its own id for the object and a name.
 * Equal when of the same class with the same id (the objects refer to each other, so the fields are not compared).
 */
public class AbstractVirtualObject {
	private String id;
	private String name;

	/**
	 * @return The id the virtual management system gives the object.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object obj) {
		// The exact class must match, so a subclass never equals its parent even with the same id.
		// Two objects of one class with null ids are equal.
		return obj != null && obj.getClass() == getClass() && Objects.equals(id, ((AbstractVirtualObject) obj).id);
	}

	@Override
	public int hashCode() {
		// The class is included so the hash agrees with equals.
		return Objects.hash(getClass(), id);
	}
}
