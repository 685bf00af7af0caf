/*
 * Declares a contract for persisting log records, signalling storage failures through Spring's
 * DataAccessException.
 */
package com.selvirio.stratusphere.dao.logrecord;

import com.selvirio.stratusphere.model.logrecord.LogRecord;

import org.springframework.dao.DataAccessException;

public interface LogRecordDao {

	public LogRecord save(LogRecord logRecord) throws DataAccessException;

}
