package com.selvirio.common.db.infoprovider;

import java.util.Collection;

import com.selvirio.common.db.DatabaseTableChange;

/**
 * Tells that the rows of a table have changed.
 */
public class DatabaseTableChangeEvent {

	private final String tableName;
	private final Collection<DatabaseTableChange> changes;

	/**
	 * @param tableName The table, qualified by its schema.
	 * @param changes The kinds of change.
	 */
	public DatabaseTableChangeEvent(String tableName, Collection<DatabaseTableChange> changes) {
		this.tableName = tableName;
		this.changes = changes;
	}

	public String getTableName() {
		return tableName;
	}

	public Collection<DatabaseTableChange> getChanges() {
		return changes;
	}

	@Override
	public String toString() {
		return "DatabaseTableChangeEvent[" + tableName + " " + changes + "]";
	}
}
