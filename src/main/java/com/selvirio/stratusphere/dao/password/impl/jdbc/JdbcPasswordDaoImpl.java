/*
 * Loads Password records from the tnt_config.passwords table. It gives the inherited base DAO a
 * by-id query and a row mapper, and adds a lookup by type and associated object id. Each lookup
 * returns a ListenableFuture from the inherited get helper, which binds the given values to the
 * query's placeholders.
 */
package com.selvirio.stratusphere.dao.password.impl.jdbc;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.dao.impl.jdbc.AbstractIntegerIdentifiableJdbcDaoImpl;
import com.selvirio.stratusphere.dao.password.PasswordDao;
import com.selvirio.stratusphere.model.password.Password;

import java.sql.Types;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;

public class JdbcPasswordDaoImpl extends AbstractIntegerIdentifiableJdbcDaoImpl<Password> implements PasswordDao {

    /**
     * One mapper instance is shared by every query this DAO runs.
     */
    private static final RowMapper<Password> PASSWORD_ROW_MAPPER = new PasswordRowMapper();
    private static final String COMMON_FIND_PREFIX = "select * from tnt_config.passwords";

    @Override
    protected String getByIdQuery() {
        return COMMON_FIND_PREFIX + " where id = ?";
    }

    @Override
    protected RowMapper<Password> getRowMapper() {
        return PASSWORD_ROW_MAPPER;
    }

    @Override
    public ListenableFuture<Password> getByTypeAndAssociatedId(final String type, final Integer associatedId) throws DataAccessException {
        // The deletion_time check keeps only rows with no deletion time set. The two values bind
        // in order to the two placeholders, with type as VARCHAR and associatedId as INTEGER.
        return get(COMMON_FIND_PREFIX + " where type = ? and associated_object_id = ? and deletion_time is null"
                , new Object[]{type, associatedId}
                , new int[]{Types.VARCHAR, Types.INTEGER});
    }

    @Override
    public ListenableFuture<Password> save(final Password model) throws DataAccessException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
