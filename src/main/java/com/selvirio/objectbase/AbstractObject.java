package com.selvirio.objectbase;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Base of the value objects: equality, hash code and text are taken from the fields by reflection,
 * leaving out the fields the subclass names.
 */
public abstract class AbstractObject extends AbstractLoggingObject {

	/**
	 * @return The names of the fields that {@link #equals(Object)} leaves out.
	 */
	protected Collection<String> getEqualsExcludeFields() {
		return Collections.emptyList();
	}

	/**
	 * @return The names of the fields that {@link #hashCode()} leaves out.
	 */
	protected Collection<String> getHashCodeExcludeFields() {
		return Collections.emptyList();
	}

	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj, getEqualsExcludeFields());
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this, getHashCodeExcludeFields());
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
