/*
 * Stores login sessions in one SQL table through Spring JDBC. It supplies the queries, id type,
 * table name and row mapper that the inherited base DAO uses for lookups and deletes. save picks
 * insert or update by whether the session already has an id. A session with no id first gets a
 * random uppercase hex id, and then the insert runs inside a transaction callback passed to the
 * inherited update method, whose future yields the same session object.
 */
package com.selvirio.stratusphere.dao.session.impl.jdbc;

import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.dao.impl.jdbc.AbstractIdentifiableJdbcDaoImpl;
import com.selvirio.stratusphere.dao.session.SessionDao;
import com.selvirio.stratusphere.model.session.StratusphereSession;

import java.security.SecureRandom;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public class JdbcSessionDaoImpl extends AbstractIdentifiableJdbcDaoImpl<String, StratusphereSession> implements SessionDao {
	
	private static final String TABLE_NAME = "tnt_config.login_sessions";
	
	private static final String GET_ALL_QUERY = "select * from " + TABLE_NAME;
	private static final String BY_ID_QUERY = "select * from " + TABLE_NAME + " where session_id = ?";
	/**
	 * The address is bound as text and converted by the database through the inet cast; api_count
	 * is not listed, so it gets no value from the session.
	 */
	private static final String INSERT_QUERY = "insert into " + TABLE_NAME + " (session_id, login_time, remote_ip, user_agent, user_id, api_token, api_only, api_last_access) values (?, ?, ?::inet, ?, ?, ?, ?, ?)";
	/**
	 * api_count is incremented by the database on every update rather than taken from the session,
	 * so the session's own count is never written back.
	 */
	private static final String UPDATE_QUERY = "update " + TABLE_NAME + " set login_time = ?, remote_ip = ?::inet, user_agent = ?, user_id = ?, api_token = ?, api_only = ?, api_last_access = ?, api_count = api_count + 1 where session_id = ?";
	private static final String DELETE_QUERY = "delete from " + TABLE_NAME + " where session_id = ?";

	private static final StratusphereSessionRowMapper ROW_MAPPER = new StratusphereSessionRowMapper();
	private static final SecureRandom RANDOM_GENERATOR = new SecureRandom();
	
	/**
	 * Sixteen random bytes become a 32-character hex id.
	 */
	private int sessionIdByteSize = 16;
	
	@Override
	protected String getDeleteQuery() {
		return DELETE_QUERY;
	}
	
	@Override
	public ListenableFuture<List<StratusphereSession>> getAll() throws DataAccessException {
		// Both the argument and type arrays are null because the query has no placeholders.
		return super.getAll(GET_ALL_QUERY, null, null);
	}

	@Override
	public ListenableFuture<Integer> delete(StratusphereSession session) throws DataAccessException {
		// A session without an id has never been inserted by save, so it is rejected before
		// delegating to the delete by id.
		if (session == null || StringUtils.isEmpty(session.getId()))
			throw new IllegalArgumentException("Invalid session");
		
		return delete(session.getId());
	}

	@Override
	protected String getByIdQuery() {
		return BY_ID_QUERY;
	}

	@Override
	protected int getIdType() {
		// Session ids are hex strings, so lookups and deletes bind them as VARCHAR.
		return Types.VARCHAR;
	}

	@Override
	protected Set<String> getTableNames() {
		return Sets.newHashSet(TABLE_NAME);
	}

	@Override
	public ListenableFuture<StratusphereSession> save(final StratusphereSession session) throws DataAccessException {
		ListenableFuture<StratusphereSession> result = null;
		
		if (StringUtils.isEmpty(session.getId())) {
			if (StringUtils.isEmpty(session.getId())) {
				if (getLog().isTraceEnabled())
					getLog().trace("Generating session ID for new session");
				
				// For example, bytes 0x0a and 0xff encode as "0aff" and become "0AFF" after
				// upper-casing.
				byte[] sessionId = new byte[sessionIdByteSize];
				RANDOM_GENERATOR.nextBytes(sessionId);
				String sessionIdString = Hex.encodeHexString(sessionId).toUpperCase();
				
				if (getLog().isTraceEnabled())
					getLog().trace("Session ID is {}", sessionIdString);
				
				// The id is set on the caller's object before the insert runs, so the caller can
				// read it even though the write happens inside the callback.
				session.setId(sessionIdString);
			}
			
			result = update(new TransactionCallback<StratusphereSession>() {
				@Override
				public StratusphereSession doInTransaction(TransactionStatus ts) {
					// Argument order must match the insert placeholders, and argTypes must line up
					// index by index with these values.
					Object[] args = new Object[] {
						session.getId(),
						session.getLoginTime(),
						session.getRemoteIp().getHostAddress(),
						session.getUserAgent(),
						session.getUserId(),
						session.getApiToken(),
						session.isApiOnly(),
						session.getApiLastAccess()
					};
					
					int[] argTypes = new int[] {
						Types.VARCHAR,
						Types.TIMESTAMP,
						Types.VARCHAR,
						Types.VARCHAR,
						Types.INTEGER,
						Types.VARCHAR,
						Types.BOOLEAN,
						Types.TIMESTAMP
					};
					
					if (getLog().isTraceEnabled())
						getLog().trace("Doing insert {}, args {}, types {}", INSERT_QUERY, Arrays.asList(args), Arrays.asList(argTypes));
					
					getJdbcTemplate(false).update(INSERT_QUERY, args, argTypes);
					
					// The returned object is the input, not a fresh read, so database-side values
					// are not reflected in it.
					return session;
				}
			});
		} else {
			result = update(new TransactionCallback<StratusphereSession>() {
				@Override
				public StratusphereSession doInTransaction(TransactionStatus ts) {
					// The id comes last because it binds to the where clause placeholder after the
					// seven set columns.
					Object[] args = new Object[] {
						session.getLoginTime(),
						session.getRemoteIp().getHostAddress(),
						session.getUserAgent(),
						session.getUserId(),
						session.getApiToken(),
						session.isApiOnly(),
						session.getApiLastAccess(),
						session.getId()
					};
					
					int[] argTypes = new int[] {
						Types.TIMESTAMP,
						Types.VARCHAR,
						Types.VARCHAR,
						Types.INTEGER,
						Types.VARCHAR,
						Types.BOOLEAN,
						Types.TIMESTAMP,
						Types.VARCHAR
					};
					
					if (getLog().isTraceEnabled())
						getLog().trace("Doing update {}, args {}, types {}", UPDATE_QUERY, Arrays.asList(args), Arrays.asList(argTypes));
					
					getJdbcTemplate(false).update(UPDATE_QUERY, args, argTypes);
						
					return session;
				}
			});
		}
		
		return result;
	}

	@Override
	protected RowMapper<StratusphereSession> getRowMapper() {
		return ROW_MAPPER;
	}
}
