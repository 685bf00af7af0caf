/*
 * Describes one query filter: a column name, a set of values, a java.sql.Types code and whether
 * the values must match exactly. The four-argument constructor accepts inexact matching only for
 * NCHAR, LONGVARCHAR or VARCHAR types.
 */
package com.selvirio.stratusphere.dao.impl.jdbc;

import java.sql.Types;
import java.util.Set;

public class JdbcQueryParameter<T> {
    private String column;
    private Set<T> values;
    private Integer sqlType;
    private final boolean exactMatch;

    public JdbcQueryParameter(String column, Set<T> values, Integer sqlType) {
        // Defaults to exact matching, so the type check below never runs and any sqlType,
        // including null, is accepted.
        this(column, values, sqlType, true);
    }

    public JdbcQueryParameter(String column, Set<T> values, Integer sqlType, boolean exactMatch) {
        this.column = column;
        this.values = values;
        this.sqlType = sqlType;
        // Inexact (pattern) matching is only allowed for text columns
        if (!exactMatch) {
            // Switching unboxes sqlType, so with exactMatch false a null type throws
            // NullPointerException rather than IllegalArgumentException.
            switch (sqlType) {
                case Types.NCHAR:
                case Types.LONGVARCHAR:
                case Types.VARCHAR:
                    break;
                default:
                    throw new IllegalArgumentException("Exact match cannot be false unless type is text");
            }
        }
        // Assigned only after validation, and no setter exists, so the flag cannot change after
        // construction.
        this.exactMatch = exactMatch;
    }

    public boolean isExactMatch() {
        return exactMatch;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public Set<T> getValues() {
        return values;
    }

    public void setValues(Set<T> values) {
        this.values = values;
    }

    public Integer getSqlType() {
        return sqlType;
    }

    public void setSqlType(int sqlType) {
        this.sqlType = sqlType;
    }
}
