package com.selvirio.common.db;

import java.util.EnumMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Creates JDBC templates over the application's data source. Every connection type uses the standard
 * data source unless one of its own is set; templates over the same data source take part in the
 * transactions of {@link TransactionFactory}.
 */
public class TemplateFactory {

	private DataSource dataSource;
	private final Map<ConnectionType, DataSource> dataSources = new EnumMap<>(ConnectionType.class);

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setDataSources(Map<ConnectionType, DataSource> dataSources) {
		this.dataSources.putAll(dataSources);
	}

	/**
	 * @param type The kind of connection.
	 * @return A template over the data source of that kind.
	 */
	public JdbcTemplate createJdbcTemplate(ConnectionType type) {
		return new JdbcTemplate(dataSources.getOrDefault(type, dataSource));
	}
}
