package com.selvirio.stratusphere.data.inspection.rollup.impl;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A column of a source or target table: its position, name, SQL type, type name, nullability and size.
 * Two column informations are equal when their type names are.
 */
class ColumnInformation {
	int index;
	String name;
	int sqlType;
	String type;
	boolean nullable;
	int size;

	ColumnInformation() {
	}

	/**
	 * @param other The column to copy.
	 */
	ColumnInformation(ColumnInformation other) {
		// Callers rename or retype the copy, which leaves the column in the source map unchanged.
		this.index = other.index;
		this.name = other.name;
		this.sqlType = other.sqlType;
		this.type = other.type;
		this.nullable = other.nullable;
		this.size = other.size;
	}

	@Override
	public boolean equals(Object obj) {
		// validateTargetTableColumn relies on this: only a differing type name produces an ALTER
		// COLUMN.
		return obj instanceof ColumnInformation && Objects.equals(type, ((ColumnInformation) obj).type);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(type);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
