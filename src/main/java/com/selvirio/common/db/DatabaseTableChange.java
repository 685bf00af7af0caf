package com.selvirio.common.db;

/**
 * The kinds of change to a table's rows.
 */
public enum DatabaseTableChange {
	INSERT, UPDATE, DELETE, TRUNCATE
}
