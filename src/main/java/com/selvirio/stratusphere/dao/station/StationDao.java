package com.selvirio.stratusphere.dao.station;

import com.google.common.util.concurrent.ListenableFuture;

import org.springframework.dao.DataAccessException;

/**
 * DAO of the stations (policy nodes of the station type).
 */
public interface StationDao {

	/**
	 * @return The number of stations not deleted.
	 */
	ListenableFuture<Integer> getCount() throws DataAccessException;
}
