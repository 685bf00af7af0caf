package com.selvirio.common.db;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of a statement's parameters with their SQL types, in order.
 */
public class SqlArguments {

	private final List<Object> values = new ArrayList<>();
	private final List<Integer> types = new ArrayList<>();

	/**
	 * @param value The value.
	 * @param type Its type, from {@link java.sql.Types}.
	 */
	public void addValue(Object value, int type) {
		values.add(value);
		types.add(type);
	}

	public int size() {
		return values.size();
	}

	public List<Object> getValues() {
		return values;
	}

	public List<Integer> getTypes() {
		return types;
	}
}
