/*
 * Turns one row of the sessions table into a session object by reading each column by name. The
 * remote_ip text is parsed back into an InetAddress, and a failure to parse it becomes an
 * SQLException. Both DAO lookups and listings rely on this mapping.
 */
package com.selvirio.stratusphere.dao.session.impl.jdbc;

import com.selvirio.stratusphere.model.session.StratusphereSession;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class StratusphereSessionRowMapper implements RowMapper<StratusphereSession> {

	public StratusphereSessionRowMapper() {
	}

	@Override
	public StratusphereSession mapRow(ResultSet rs, int rowNum) throws SQLException {
		StratusphereSession session = new StratusphereSession();
		
		session.setId(rs.getString("session_id"));
		session.setLoginTime(rs.getTimestamp("login_time"));
		try {
			session.setRemoteIp(InetAddress.getByName(rs.getString("remote_ip")));
		} catch (UnknownHostException e) {
			throw new SQLException("Invalid session IP address", e);
		}
		session.setUserAgent(rs.getString("user_agent"));
		// JDBC getInt returns 0 when user_id is SQL NULL.
		session.setUserId(rs.getInt("user_id"));
		session.setApiToken(rs.getString("api_token"));
		session.setApiOnly(rs.getBoolean("api_only"));
		session.setApiLastAccess(rs.getTimestamp("api_last_access"));
		// api_count is read here although the DAO only ever changes it by incrementing it in SQL.
		session.setApiCount(rs.getInt("api_count"));
		
		return session;
	}
}
