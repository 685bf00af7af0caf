/*
 * Saves log records to a SQL table through Spring's JdbcTemplate. save passes an inner statement
 * creator to the template's update method. The creator first draws a new id from a database
 * sequence and writes it back onto the record. It then binds the time, level code, message, class
 * code and optional user id into an insert.
 */
package com.selvirio.stratusphere.dao.logrecord.impl.jdbc;

import com.selvirio.stratusphere.dao.impl.jdbc.AbstractJdbcDaoImpl;
import com.selvirio.stratusphere.dao.logrecord.LogRecordDao;
import com.selvirio.stratusphere.model.logrecord.LogRecord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;

public class JdbcLogRecordDaoImpl extends AbstractJdbcDaoImpl<LogRecord> implements LogRecordDao {

	@Override
	protected RowMapper<LogRecord> getRowMapper() {
		return null;
	}

	@Override
	public LogRecord save(LogRecord record) throws DataAccessException {
		// update invokes createPreparedStatement, which sets the record's id during the call, so
		// the returned record already carries its new id.
		this.getJdbcTemplate(false).update(new LogRecordPreparedStatementCreator(record));
		
		return record;
	}

	private class LogRecordPreparedStatementCreator implements PreparedStatementCreator {
		
		/**
		 * The creator holds the caller's own record instance, so setting the id here is visible to
		 * save's caller.
		 */
		private final LogRecord record;
		
		public LogRecordPreparedStatementCreator(LogRecord record) {
			this.record = record;
		}
		
		@Override
		public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
			// The id comes from the log sequence and is written back to the record
			final long nextId = getJdbcTemplate(false).queryForObject("select nextval('tnt_config.log_id_seq'::regclass)", Long.class);
			record.setId(nextId);
			
			PreparedStatement ps = connection.prepareStatement("insert into tnt_config.log (id, logtime, loglevel, logmsg, logmsgclass, loguser) values (?, ?, ?, ?, ?, ?)");
			ps.setLong(1, nextId);
			// Converts the record's time through its epoch milliseconds, so getTime must not
			// return null.
			ps.setTimestamp(2, new Timestamp(record.getTime().getTime()));
			// Stored numeric code of the log level
			switch(record.getLevel()) {
			case INFO:
				ps.setInt(3, 3);
				break;
			case FATAL:
				ps.setInt(3, 0);
				break;
			case WARN:
				ps.setInt(3, 1);
				break;
			default:
				break;
			}
			ps.setString(4, record.getMessage());
			// Stored numeric code of the message class
			switch(record.getType()) {
			case CID:
				ps.setInt(5, 4);
				break;
			case LOGIN:
				ps.setInt(5, 3);
				break;
			case POLICY:
				ps.setInt(5, 2);
				break;
			case SYSTEM:
				ps.setInt(5, 0);
				break;
			case USER:
				ps.setInt(5, 1);
				break;
			default:
				break;
			}
			// A missing user or user id binds SQL NULL, and any id that is not an Integer fails
			// the cast with a ClassCastException.
			if(record.getUser() != null && record.getUser().getId() != null) {
				ps.setInt(6, (Integer)record.getUser().getId());
			} 
			else {
				ps.setNull(6, java.sql.Types.INTEGER);
			}
			
			return ps;
		}
		
	}
}
