package com.selvirio.stratusphere.model.logrecord;

import com.selvirio.stratusphere.model.user.User;

import java.util.Date;

/**
 * A record of the system log, a row of {@code tnt_config.log}.
 */
public class LogRecord {
	/**
	 * Primitive long, so a record with no id assigned reads 0, never null.
	 */
	private long id;
	/**
	 * Stored as passed, not copied. A caller that changes the Date afterwards changes the record's
	 * time.
	 */
	private Date time;
	private LogLevel level;
	private LogRecordType type;
	private String message;
	/**
	 * Null when the record concerns no user.
	 */
	private User user;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public LogLevel getLevel() {
		return level;
	}

	public void setLevel(LogLevel level) {
		this.level = level;
	}

	public LogRecordType getType() {
		return type;
	}

	public void setType(LogRecordType type) {
		this.type = type;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return The user the record is about, if any.
	 */
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
