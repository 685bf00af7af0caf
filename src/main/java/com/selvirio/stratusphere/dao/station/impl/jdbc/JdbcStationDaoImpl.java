/*
 * Counts policy nodes of one fixed type that have no delete time, passing a parameterized query to
 * the inherited count helper, whose future is returned.
 */
package com.selvirio.stratusphere.dao.station.impl.jdbc;

import java.sql.Types;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.dao.impl.jdbc.AbstractJdbcDaoImpl;
import com.selvirio.stratusphere.dao.station.StationDao;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;

public class JdbcStationDaoImpl extends AbstractJdbcDaoImpl implements StationDao {
	@Override
	protected RowMapper getRowMapper() {
		return null;
	}

	@Override
	public ListenableFuture<Integer> getCount() throws DataAccessException {
		// The single placeholder is bound to 3 and declared as an SQL INTEGER; soft-deleted rows
		// are excluded.
		return count("select count(pn.id) from tnt_config.policynode pn where pn.type = ? and delete_time is null",
				new Object[] {3}, new int[] {Types.INTEGER});
	}
}
