package com.trustednetworktech.common.sql;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * SQL helpers.
 */
public final class SqlUtils {

	private SqlUtils() {
	}

	/**
	 * Wraps values as an SQL array that can be bound as a parameter without a connection at hand; the driver
	 * sends its text form, which PostgreSQL casts to the base type.
	 *
	 * @param values The elements.
	 * @param sqlType The element type, from {@link java.sql.Types}.
	 * @param baseTypeName The database's name of the element type, such as {@code int4}.
	 * @return The array.
	 */
	public static Array convertArrayToSqlArray(Object[] values, int sqlType, String baseTypeName) {
		return new Array() {
			@Override
			public String getBaseTypeName() {
				return baseTypeName;
			}

			@Override
			public int getBaseType() {
				return sqlType;
			}

			@Override
			public Object getArray() {
				return values;
			}

			@Override
			public Object getArray(Map<String, Class<?>> map) {
				return values;
			}

			@Override
			public Object getArray(long index, int count) {
				Object[] part = new Object[count];
				System.arraycopy(values, (int) index - 1, part, 0, count);
				return part;
			}

			@Override
			public Object getArray(long index, int count, Map<String, Class<?>> map) {
				return getArray(index, count);
			}

			@Override
			public ResultSet getResultSet() throws SQLFeatureNotSupportedException {
				throw new SQLFeatureNotSupportedException();
			}

			@Override
			public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLFeatureNotSupportedException {
				throw new SQLFeatureNotSupportedException();
			}

			@Override
			public ResultSet getResultSet(long index, int count) throws SQLFeatureNotSupportedException {
				throw new SQLFeatureNotSupportedException();
			}

			@Override
			public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLFeatureNotSupportedException {
				throw new SQLFeatureNotSupportedException();
			}

			@Override
			public void free() {
			}

			@Override
			public String toString() {
				return Stream.of(values).map(v -> v == null ? "NULL" : "\"" + v.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"")
						.collect(Collectors.joining(",", "{", "}"));
			}
		};
	}
}
