/*
 * Builds one Password from the ResultSet's current row by copying each column, by name, into the
 * matching setter. It does not move the cursor.
 */
package com.selvirio.stratusphere.dao.password.impl.jdbc;

import com.selvirio.objectbase.AbstractLoggingObject;
import com.selvirio.stratusphere.model.password.Password;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class PasswordRowMapper extends AbstractLoggingObject implements RowMapper<Password>  {

    @Override
    public Password mapRow(final ResultSet rs, final int rowNum) throws SQLException {

        final Password pwd = new Password();
        pwd.setId(rs.getInt("id"));
        pwd.setCreationTime(rs.getTimestamp("creation_time"));
        // getTimestamp gives null for SQL NULL, so a row with no deletion time maps to a null
        // delete time.
        pwd.setDeleteTime(rs.getTimestamp("deletion_time"));
        pwd.setExpirationTime(rs.getTimestamp("expiration_time"));
        pwd.setPassword(rs.getString("password"));
        pwd.setType(rs.getString("type"));
        // getInt gives 0 for SQL NULL, so a missing associated_object_id becomes 0 here.
        pwd.setAssociatedObjectId(rs.getInt("associated_object_id"));
        
        return pwd;
    }
}
