/*
 * A NamedParameterJdbcTemplate that runs on another template's JdbcOperations. Each
 * PreparedStatementCreator it builds is wrapped in a PreparedStatementCreatorDelegate that carries
 * an optional query object, and the wrapper logs that object at trace level.
 */
package com.selvirio.stratusphere.dao.impl.jdbc;

import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

public class NamedParameterJdbcTemplateDelegate<Q> extends NamedParameterJdbcTemplate {
    private NamedParameterJdbcTemplate delegate = null;
    private Q query = null;

    public NamedParameterJdbcTemplateDelegate(NamedParameterJdbcTemplate delegate) {
        this(delegate, null);
    }

    public NamedParameterJdbcTemplateDelegate(NamedParameterJdbcTemplate delegate, Q query) {
        super(delegate.getJdbcOperations());
        this.delegate = delegate;
        this.query = query;
    }

    @Override
    protected PreparedStatementCreator getPreparedStatementCreator(String sql, SqlParameterSource paramSource) {
        // The superclass builds the creator that expands the named parameters; only the wrapping
        // is added here.
        return new PreparedStatementCreatorDelegate<Q>(super.getPreparedStatementCreator(sql, paramSource), query);
    }
}
