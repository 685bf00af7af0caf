/*
 * Holds one database connection that listens on the table_change channel and turns each
 * notification into a DatabaseTableChangeEvent on the event bus. init opens the connection, sends
 * LISTEN and starts a daemon polling thread. destroy leaves the bus and interrupts that thread,
 * which closes the connection as it ends.
 */
package com.selvirio.common.db.infoprovider;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EnumSet;

import javax.sql.DataSource;

import org.postgresql.PGConnection;
import org.postgresql.PGNotification;

import com.selvirio.common.db.DatabaseTableChange;
import com.selvirio.common.eventbus.AbstractEventBusUser;

/**
 * Listens to the database's {@code table_change} notifications ({@code <schema>.<table>:<operation>}, sent by
 * the triggers of the schema) and posts each as a {@link DatabaseTableChangeEvent}.
 */
public class DatabaseTableChangeNotifier extends AbstractEventBusUser {

	private DataSource dataSource;
	private Connection connection;
	private Thread thread;

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Starts listening.
	 *
	 * @throws SQLException When the database cannot be reached.
	 */
	public void init() throws SQLException {
		// Taken from the data source and kept open until the polling thread ends, because
		// notifications reach only the session that issued LISTEN.
		connection = dataSource.getConnection();
		try (Statement statement = connection.createStatement()) {
			statement.execute("listen table_change");
		}
		thread = new Thread(this::run, "table-change-notifier");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void destroy() {
		super.destroy();
		if (thread != null) {
			thread.interrupt();
		}
	}

	private void run() {
		try {
			PGConnection pgConnection = connection.unwrap(PGConnection.class);
			while (!Thread.currentThread().isInterrupted()) {
				// Waits at most a second, so an interrupt from destroy is noticed within about
				// that long.
				PGNotification[] notifications = pgConnection.getNotifications(1000);
				for (PGNotification notification : notifications != null ? notifications : new PGNotification[0]) {
					// The payload is schema.table:operation; for example, app.users:UPDATE gives
					// the table app.users and the change UPDATE.
					String[] change = notification.getParameter().split(":");
					getEventBus().post(new DatabaseTableChangeEvent(change[0], EnumSet.of(DatabaseTableChange.valueOf(change[1]))));
				}
			}
		}
		catch (SQLException e) {
			getLog().warn("Stopped listening to table changes: {}", e.toString());
		}
		finally {
			try {
				connection.close();
			}
			catch (SQLException e) {
				getLog().debug("Failed to close the listening connection", e);
			}
		}
	}
}
