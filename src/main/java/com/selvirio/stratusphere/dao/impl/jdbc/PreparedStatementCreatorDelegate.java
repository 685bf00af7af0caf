/*
 * Wraps another Spring PreparedStatementCreator. createPreparedStatement logs the attached query
 * object at trace level and lets the wrapped creator build the statement on the given connection.
 * It then passes the statement to the preparedStatementCreated hook before returning it. The hook
 * is empty here, for subclasses to override; query is null when the one-argument constructor is
 * used.
 */
package com.selvirio.stratusphere.dao.impl.jdbc;

import com.selvirio.objectbase.AbstractLoggingObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.jdbc.core.PreparedStatementCreator;

public class PreparedStatementCreatorDelegate<Q> extends AbstractLoggingObject implements PreparedStatementCreator {
    private final PreparedStatementCreator delegate;
    private final Q query;

    public PreparedStatementCreatorDelegate(PreparedStatementCreator delegate) {
        this(delegate, null);
    }

    public PreparedStatementCreatorDelegate(PreparedStatementCreator delegate, Q query) {
        this.delegate = delegate;
        this.query = query;
    }

    /**
     * Runs once per created statement before it is returned; an exception from the wrapped creator
     * skips it.
     */
    protected void preparedStatementCreated(PreparedStatement ps) {
    }

    protected Q getQuery() {
        return this.query;
    }

    @Override
    public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Initializing prepared statement for query ", query);
        }
        PreparedStatement ps;
        ps = delegate.createPreparedStatement(connection);
        preparedStatementCreated(ps);
        return ps;
    }
}
