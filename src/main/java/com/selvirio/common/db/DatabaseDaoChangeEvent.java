package com.selvirio.common.db;

import java.util.Collection;
import java.util.EventObject;

/**
 * Posted by a data access object when a table it reads has changed.
 */
public class DatabaseDaoChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private final Collection<DatabaseTableChange> changes;

	/**
	 * @param source The data access object.
	 * @param changes The kinds of change.
	 */
	public DatabaseDaoChangeEvent(Object source, Collection<DatabaseTableChange> changes) {
		super(source);
		this.changes = changes;
	}

	public Collection<DatabaseTableChange> getChanges() {
		return changes;
	}
}
