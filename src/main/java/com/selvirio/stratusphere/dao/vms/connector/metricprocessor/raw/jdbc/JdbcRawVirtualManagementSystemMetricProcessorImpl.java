/*
 * Receives metric events from an event bus and stores their raw performance samples in daily
 * partitioned tables. It looks up the event's host, VM or datastore as a database entity. The
 * subscriber method drops events with no metrics, opens a transaction, and dispatches on the
 * simple class name of the event object. Each process helper resolves the database entity through
 * the DAO util and passes it to processMetrics. processMetrics groups samples by time and
 * instance, makes sure a daily partition exists for every day of the event's metric period under
 * one static lock, and then runs one insert per time/instance pair. Table and column settings for
 * each entity type come in through setters.
 */
package com.selvirio.stratusphere.dao.vms.connector.metricprocessor.raw.jdbc;

import com.google.common.eventbus.Subscribe;
import com.selvirio.common.db.ConnectionType;
import com.selvirio.common.db.SqlArguments;
import com.selvirio.common.db.TemplateFactory;
import com.selvirio.common.db.TransactionFactory;
import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.common.eventbus.AbstractEventBusUser;
import com.selvirio.objectbase.Identifiable;
import com.selvirio.stratusphere.dao.vms.connector.PerformanceMetric;
import com.selvirio.stratusphere.dao.vms.connector.VirtualManagementSystemMetricEvent;
import com.selvirio.stratusphere.dao.vms.util.VirtualManagementSystemDaoUtil;
import com.selvirio.stratusphere.model.node.Machine;
import com.selvirio.stratusphere.model.vms.Datastore;
import com.selvirio.stratusphere.model.vms.Host;
import com.selvirio.stratusphere.model.vms.VirtualMachine;
import com.trustednetworktech.common.util.DateUtil;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

/**
 * Creates partitions for storing metric data
 * and persists data in postgres
 */
public class JdbcRawVirtualManagementSystemMetricProcessorImpl extends AbstractEventBusUser {
	/**
	 * This lock is used only for synchronizing
	 * the creation of partitions
	 */
	private static final byte[] PARTITION_LOCK = new byte[0];

	/**
	 * When this is null, any event that passes the metric and factory checks is logged as an error
	 * and dropped.
	 */
	private VirtualManagementSystemDaoUtil virtualManagementSystemDaoUtil;
	
	/**
	 * Required once an event reaches processMetrics; createPartitionsIfNeeded throws
	 * IllegalStateException when it is null, and that exception leaves the transaction callback.
	 */
	private PartitionUtil partitionUtil;
	/**
	 * Settings come in groups of four per entity type (table, constraint column, additional SQL,
	 * id column), and getEntitySql picks one group; the table is the partition parent, and the
	 * constraint column and additional SQL are handed to createPartition.
	 */
	private String rawHostTableName;
	private String rawHostConstraintColumn;
	private String rawHostIdColumn;
	private String rawHostAdditionalSql;
	private String rawNodeTableName;
	private String rawNodeConstraintColumn;
	private String rawNodeAdditionalSql;
	private String rawNodeIdColumn;
	private String rawDatastoreTableName;
	private String rawDatastoreConstraintColumn;
	private String rawDatastoreAdditionalSql;
	private String rawDatastoreIdColumn;
	
	/**
	 * If null, events are ignored with only a trace message, even when they carry metrics.
	 */
	private TransactionFactory transactionFactory;
	
	/**
	 * Supplies a STANDARD JdbcTemplate for each insert; if null, events are ignored like those
	 * with no metrics.
	 */
	private TemplateFactory templateFactory;
	
	public TransactionFactory getTransactionFactory() {
		return transactionFactory;
	}

	public void setTransactionFactory(TransactionFactory transactionFactory) {
		this.transactionFactory = transactionFactory;
	}

	public TemplateFactory getTemplateFactory() {
		return templateFactory;
	}

	public void setTemplateFactory(TemplateFactory templateFactory) {
		this.templateFactory = templateFactory;
	}
	
	public String getRawDatastoreTableName() {
		return rawDatastoreTableName;
	}

	public void setRawDatastoreTableName(String rawDatastoreTableName) {
		this.rawDatastoreTableName = rawDatastoreTableName;
	}

	public String getRawDatastoreConstraintColumn() {
		return rawDatastoreConstraintColumn;
	}

	public void setRawDatastoreConstraintColumn(String rawDatastoreConstraintColumn) {
		this.rawDatastoreConstraintColumn = rawDatastoreConstraintColumn;
	}

	public String getRawDatastoreAdditionalSql() {
		return rawDatastoreAdditionalSql;
	}

	public void setRawDatastoreAdditionalSql(String rawDatastoreAdditionalSql) {
		this.rawDatastoreAdditionalSql = rawDatastoreAdditionalSql;
	}

	public String getRawDatastoreIdColumn() {
		return rawDatastoreIdColumn;
	}

	public void setRawDatastoreIdColumn(String rawDatastoreIdColumn) {
		this.rawDatastoreIdColumn = rawDatastoreIdColumn;
	}

	public String getRawNodeIdColumn() {
		return rawNodeIdColumn;
	}

	public void setRawNodeIdColumn(String rawNodeIdColumn) {
		this.rawNodeIdColumn = rawNodeIdColumn;
	}

	public String getRawHostIdColumn() {
		return rawHostIdColumn;
	}

	public void setRawHostIdColumn(String rawHostIdColumn) {
		this.rawHostIdColumn = rawHostIdColumn;
	}
	
	public String getRawHostConstraintColumn() {
		return rawHostConstraintColumn;
	}

	public void setRawHostConstraintColumn(String rawHostConstraintColumn) {
		this.rawHostConstraintColumn = rawHostConstraintColumn;
	}

	public String getRawNodeConstraintColumn() {
		return rawNodeConstraintColumn;
	}

	public void setRawNodeConstraintColumn(String rawNodeConstraintColumn) {
		this.rawNodeConstraintColumn = rawNodeConstraintColumn;
	}

	public String getRawNodeTableName() {
		return rawNodeTableName;
	}

	public void setRawNodeTableName(String rawNodeTableName) {
		this.rawNodeTableName = rawNodeTableName;
	}

	public String getRawHostAdditionalSql() {
		return rawHostAdditionalSql;
	}
	
	public void setRawHostAdditionalSql(String rawHostAdditionalSql) {
		this.rawHostAdditionalSql = rawHostAdditionalSql;
	}

	public String getRawNodeAdditionalSql() {
		return rawNodeAdditionalSql;
	}
	
	public void setRawNodeAdditionalSql(String rawNodeAdditionalSql) {
		this.rawNodeAdditionalSql = rawNodeAdditionalSql;
	}

	public PartitionUtil getPartitionUtil() {
		return partitionUtil;
	}

	public void setPartitionUtil(PartitionUtil partitionUtil) {
		this.partitionUtil = partitionUtil;
	}

	public String getRawHostTableName() {
		return rawHostTableName;
	}

	public void setRawHostTableName(String rawHostTableName) {
		this.rawHostTableName = rawHostTableName;
	}

	/**
	 * Creates a daily partition for every day covered by the given event's metric period
	 * (e.g. a period from Nov 17 at 6:45 PM to Nov 18 at 6:30 AM needs Nov 17 and Nov 18).
	 * The existence check and creation for each day are done under a single shared lock.
	 * @param tableName
	 * @param tableConstraintColumn
	 * @param event
	 * @param addlSql 
	 */
	private void createPartitionsIfNeeded(String tableName, String tableConstraintColumn,
			VirtualManagementSystemMetricEvent event, String addlSql) {
		// Checked before any day is computed, so a misconfigured bean fails on the first event
		// instead of producing inserts into partitions nobody checked.
		if (getPartitionUtil() == null) {
			throw new IllegalStateException("Cannot check partition state, partitionUtil is not defined");
		}
		Set<Date> daySet = getAllDays(event);
		if (getLog().isTraceEnabled()) {
			getLog().trace("Creating partitions if needed, parent " + tableName + ", day: " + daySet);
		}
		
		for (Date day : daySet) {
			// The lock is taken per day, not around the whole loop; because it is static, the
			// existence check and the create for one day are atomic across every instance of this
			// class in the JVM, so two threads cannot both try to create the same partition.
			synchronized (PARTITION_LOCK) {
				if (!getPartitionUtil().doesPartitionExist(tableName, PartitionUtil.PartitionType.DAILY, day)) {
					if (getLog().isTraceEnabled()) {
						getLog().trace("Partition does not exist for day: " + day + ", will create");
					}
					try {
						getPartitionUtil().createPartition(tableName, PartitionUtil.PartitionType.DAILY, day, tableConstraintColumn, addlSql);
					} catch (Exception ex) {
						// without the partition the insert goes into the parent table
						getLog().warn("Partition could not be created, data will be inserted into parent table and later moved", ex);
					}
				}
			}
		}
	}

	/**
	 * Truncates both ends of the metric period to midnight and walks forward one day at a time,
	 * both ends included. Example: [Nov 17 18:45, Nov 18 06:30] gives start Nov 17 00:00 and end
	 * Nov 18 00:00; the loop adds Nov 17, then Nov 18 (compare is 0), and stops at Nov 19. An end
	 * before the start gives an empty set. getMetricPeriod must hold at least two dates.
	 */
	private Set<Date> getAllDays(VirtualManagementSystemMetricEvent event) {
		Set<Date> daySet = new HashSet<Date>(2);
		Date start = DateUtil.clearDateFields(event.getMetricPeriod()[0], Calendar.MILLISECOND, 
				Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY);
		Date end = DateUtil.clearDateFields(event.getMetricPeriod()[1], Calendar.MILLISECOND, 
				Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY);
		if (getLog().isTraceEnabled()) {
			getLog().trace("Getting all days between: " + start + " and " + end);
		}
		Calendar day = Calendar.getInstance();
		day.setTime(start);
		// Uses <= so the end day itself is included; with < a period ending on a new day would
		// never get that day's partition.
		while (day.getTime().compareTo(end) <= 0) {
			daySet.add(day.getTime());
			day.add(Calendar.DAY_OF_YEAR, 1);
		}
		if (getLog().isTraceEnabled()) {
			getLog().trace("Unique days: " + daySet);
		}
		return daySet;
	}

	public VirtualManagementSystemDaoUtil getVirtualManagementSystemDaoUtil() {
		return virtualManagementSystemDaoUtil;
	}

	public void setVirtualManagementSystemDaoUtil(
			VirtualManagementSystemDaoUtil virtualManagementSystemDaoUtil) {
		this.virtualManagementSystemDaoUtil = virtualManagementSystemDaoUtil;
	}

	/**
	 * Dispatches on the runtime simple class name, so the database model classes passed in by the
	 * process helpers must be named exactly Host, Machine or Datastore; any other name throws
	 * IllegalArgumentException. The returned array has a fixed order [table, constraint column,
	 * additional SQL, id column], which processMetrics reads by index.
	 */
	private String[] getEntitySql(Identifiable<? extends Serializable> entity) {
		String tableName = null;
		String constraintColumn = null;
		String addlSql = null;
		String idColumn = null;
		String className = entity.getClass().getSimpleName();
		switch (className) {
		case "Host" : 
			tableName = getRawHostTableName();
			constraintColumn = getRawHostConstraintColumn();
			addlSql = getRawHostAdditionalSql();
			idColumn = getRawHostIdColumn();
			break;
		case "Machine" : 
			tableName = getRawNodeTableName();
			constraintColumn = getRawNodeConstraintColumn();
			addlSql = getRawNodeAdditionalSql();
			idColumn = getRawNodeIdColumn();
			break;
		case "Datastore" : 
			tableName = getRawDatastoreTableName();
			constraintColumn = getRawDatastoreConstraintColumn();
			addlSql = getRawDatastoreAdditionalSql();
			idColumn = getRawDatastoreIdColumn();
			break;
		default : throw new IllegalArgumentException("Unsupported entity type: " + className);
		}
		return new String[]{tableName, constraintColumn, addlSql, idColumn};
	}

	/**
	 * Builds a nested map of sample time, then instance, then lower-cased metric name, then value
	 * formatted with three decimals. Example: cpu.usage=12.3456 with no instance and CPU.Usage=5
	 * with instance "0", both at time T, give {T: {"": {"cpu.usage": "12.346"}, "0": {"cpu.usage":
	 * "5.000"}}}. Each inner map becomes the details of one inserted row.
	 */
	private Map<Date, Map<String, Map<String, String>>> createDateMetricValueMap(
			Collection<PerformanceMetric> metrics) {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Converting metric collection " + metrics + " to date-value map");
		}
		Map<Date, Map<String, Map<String, String>>> dateMetricValuesMap = 
				new HashMap<Date, Map<String, Map<String, String>>>(metrics.size());
		for (PerformanceMetric metric : metrics) {
			Map<String, Map<String, String>> dateInstanceMetricMap = dateMetricValuesMap.get(metric.getTime());
			if (dateInstanceMetricMap == null) {
				dateInstanceMetricMap = new HashMap<String, Map<String, String>>();
				dateMetricValuesMap.put(metric.getTime(), dateInstanceMetricMap);
			}
			// A null or empty instance is stored under the key "", so both cases share one row;
			// getInsertArgs turns "" back into SQL NULL.
			Map<String, String> metricMap = dateInstanceMetricMap.get(StringUtils.isNotEmpty(metric.getInstance()) ? metric.getInstance() : "");
			if (metricMap == null) {
				metricMap = new HashMap<String, String>();
				dateInstanceMetricMap.put(StringUtils.isNotEmpty(metric.getInstance()) ? metric.getInstance() : "", metricMap);
			}
			// Names are lower-cased, so two metrics at the same time and instance whose names
			// differ only in case share a key; the one iterated last wins.
			metricMap.put(metric.getName().toLowerCase(), String.format("%.3f", metric.getValue()));
		}
		if (getLog().isTraceEnabled()) {
			getLog().trace("Created map: " + dateMetricValuesMap);
		}
		return dateMetricValuesMap;
	}

	/**
	 * Machine rows use the fixed node_id column plus an extra vmhost_id column and ignore idCol.
	 * The column order here must match the order in which getInsertArgs adds values.
	 */
	private String getInsertColumns(Identifiable<? extends Serializable> entity, String idCol) {
		String insertColumns = null;
		String entityType = entity.getClass().getSimpleName();
		switch (entityType) {
		case "Machine" : insertColumns = "start_date, end_date, node_id, instance, vmhost_id, details";
						break;
		default : insertColumns = "start_date, end_date, " + idCol + ", instance, details";
						
		}
		return insertColumns;
	}
	
	/**
	 * Writes one placeholder per bound argument: 5 for host and datastore rows, 6 for Machine
	 * rows, matching getInsertColumns. The PostgreSQL "on conflict do nothing" clause skips a row
	 * that would break a unique constraint, so replaying the same sample inserts nothing and
	 * raises no error.
	 */
	private String getInsertSql(Identifiable<? extends Serializable> entity, String partitionName, String idCol, int argCount) {
		StringBuilder sb = new StringBuilder("insert into ").append(partitionName)
				.append(" (").append(getInsertColumns(entity, idCol)).append(") values (");
		for (int i = 0; i < argCount; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append("?");
		}
		sb.append(") on conflict do nothing");
		if (getLog().isTraceEnabled()) {
			getLog().trace("Insert SQL: {}", sb);
		}
		return sb.toString();
	}

	/**
	 * start_date is the sample time minus the interval and end_date is the sample time. Example: a
	 * sample at 10:05:00 with a 300000 ms interval gives start 10:00:00 and end 10:05:00; with an
	 * interval of 0 both are equal. The details map is bound as JAVA_OBJECT, so conversion is left
	 * to the driver.
	 */
	private SqlArguments getInsertArgs(Identifiable<? extends Serializable> entity,
			Map<String, String> metricsMap, Date metricDate, long metricIntervalMs, String instanceName) {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Generating args for insert");
		}
		SqlArguments args = new SqlArguments();
		args.addValue(new Timestamp(metricDate.getTime() - metricIntervalMs), Types.TIMESTAMP);
		args.addValue(new Timestamp(metricDate.getTime()), Types.TIMESTAMP);
		args.addValue(entity.getId(), Types.INTEGER);
		args.addValue(StringUtils.isNotEmpty(instanceName) ? instanceName : null, Types.VARCHAR);
		// The Machine's current host id goes into vmhost_id; a Machine with no current host gets
		// SQL NULL there.
		if (entity instanceof Machine) {
			args.addValue(((Machine)entity).getCurrentHost() != null ? ((Machine)entity).getCurrentHost().getId() : null, Types.INTEGER);
		}
		args.addValue(metricsMap, Types.JAVA_OBJECT);
		if (getLog().isTraceEnabled()) {
			getLog().trace("Args are: " + args);
		}
		return args;
	}

	private void processMetrics(Identifiable<? extends Serializable> entity, VirtualManagementSystemMetricEvent evt) {
		if (evt.getMetrics() != null) {
			if (getLog().isTraceEnabled()) {
				getLog().trace("Processing metrics.  Entity = " + entity + ", period = " + ArrayUtils.toString(evt.getMetricPeriod()) 
						+ ", # metrics = " + evt.getMetrics().size());
			}
			
			Map<Date, Map<String, Map<String, String>>> metricMap = createDateMetricValueMap(evt.getMetrics());
			// The interval is read from the first metric in iteration order and used for every row
			// of the event. It is 0 when the collection is empty.
			long metricIntervalMs = evt.getMetrics().size() > 0 ? evt.getMetrics().iterator().next().getIntervalTimeMs() : 0;
			
			// Partitions are created for the days of the event's metric period, while each insert
			// below picks its partition from the sample's own timestamp.
			String[] entitySql = getEntitySql(entity);
			// create partition if needed
			createPartitionsIfNeeded(entitySql[0], entitySql[1], evt, entitySql[2]);
			// write to day partition
			if (getLog().isTraceEnabled()) {
				getLog().trace("Inserting all metrics for entity: " + entity);
			}
			for (Date metricDate : metricMap.keySet()) {
				// The partition name is derived from the sample time, so samples from different
				// days of one event go to different daily tables.
				String partitionName = getPartitionUtil().getPartitionName(entitySql[0], PartitionUtil.PartitionType.DAILY,metricDate);
				if (getLog().isTraceEnabled()) {
					getLog().trace("Inserting metrics for date: " + metricDate + " into partition " + partitionName);
				}
				
				Map<String, Map<String, String>> instanceMap = metricMap.get(metricDate);
				for (final String instanceName : instanceMap.keySet()) {
					if (getLog().isTraceEnabled()) {
						getLog().trace("Inserting metrics for instance: " + instanceName);
					}
					final SqlArguments insertArgs = getInsertArgs(entity, instanceMap.get(instanceName), metricDate, metricIntervalMs, instanceName);
					// Each time/instance pair is a separate statement; the SQL is built per row
					// because the argument count depends on the entity type.
					getTemplateFactory().createJdbcTemplate(ConnectionType.STANDARD).execute(
							getInsertSql(entity, partitionName, entitySql[3], insertArgs.size()), new PreparedStatementCallback<Integer>() {
					
						@Override
						public Integer doInPreparedStatement(PreparedStatement ps) throws SQLException, DataAccessException {
							List<Object> argValues = insertArgs.getValues();
							List<Integer> argTypes = insertArgs.getTypes();
							Object value = null;
							// JDBC parameter indexes start at 1. Non-null JAVA_OBJECT values are
							// bound without a type hint so the driver can map the map value; other
							// values are bound with their declared SQL type. Nulls use setNull
							// with that type.
							for (int i = 0; i < insertArgs.size(); i++) {
								value = argValues.get(i);
								if (value != null) {
									switch (argTypes.get(i)) {
									  case Types.JAVA_OBJECT : ps.setObject(i + 1, argValues.get(i)); break;
									  default : ps.setObject(i + 1, argValues.get(i), argTypes.get(i));
								        break;
									}
								} else {
									ps.setNull(i + 1, argTypes.get(i));
								}
							}
							// Returns the affected row count, which is 0 when the conflict clause
							// skipped the row.
							return ps.executeUpdate();
						}
					});
				}
			}
		} else if (getLog().isTraceEnabled()) {
			getLog().trace("No metrics to process");
		}
	}

	/**
	 * Blocks on the future returned by verifyHost. A null result logs a warning and writes
	 * nothing; interruption or a failure inside the future leaves as a checked exception for the
	 * caller to wrap.
	 */
	private void processHostMetrics(Host host, VirtualManagementSystemMetricEvent evt) throws InterruptedException, ExecutionException {
		com.selvirio.stratusphere.model.host.Host dbHost = getVirtualManagementSystemDaoUtil()
				.verifyHost(host, evt.getVirtualManagementSystem()).get();
		if (dbHost != null) {
			processMetrics(dbHost, evt);
		} else {
			getLog().warn("Failed to find DB host for host " + host);
		}
	}
	
	/**
	 * Same flow as processHostMetrics, but the VM is resolved to a database Machine, which
	 * getEntitySql maps to the node table settings.
	 */
	private void processVirtualMachineMetrics(VirtualMachine vm, VirtualManagementSystemMetricEvent evt) throws InterruptedException, ExecutionException {
		com.selvirio.stratusphere.model.node.Machine dbVm = getVirtualManagementSystemDaoUtil()
				.verifyVirtualMachine(vm, evt.getVirtualManagementSystem()).get();
		if (dbVm != null) {
			processMetrics(dbVm, evt);
		} else {
			getLog().warn("Failed to find DB machine for VM " + vm);
		}
	}
	
	/**
	 * Same flow as processHostMetrics, resolving to a database Datastore, which uses the datastore
	 * table settings.
	 */
	private void processDatastoreMetrics(Datastore ds, VirtualManagementSystemMetricEvent evt) throws InterruptedException, ExecutionException {
		com.selvirio.stratusphere.model.datastore.Datastore dbDs = getVirtualManagementSystemDaoUtil()
				.verifyDatastore(ds, evt.getVirtualManagementSystem()).get();
		if (dbDs != null) {
			processMetrics(dbDs, evt);
		} else {
			getLog().warn("Failed to find DB datastore for DS " + ds);
		}
	}

	/**
	 * Called by the Guava EventBus for each published metric event. An event whose metric
	 * collection is null or empty, or that arrives while either factory is missing, is dropped
	 * with only a trace message.
	 */
	@Subscribe
	public void processVirtualManagementSystemMetricEvent(final VirtualManagementSystemMetricEvent evt) {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Processing event: " + evt);
		}
		if (evt.getMetrics() == null || evt.getMetrics().size() < 1 || getTemplateFactory() == null
				|| getTransactionFactory() == null) {
			if (getLog().isTraceEnabled()) {
				getLog().trace("No metrics in event, ignoring");
			}
		} else if (getVirtualManagementSystemDaoUtil() != null) {
			// The event object's simple class name decides which helper runs; a null object is
			// logged as an error and nothing is written.
			final String objectType = evt.getObject() != null ? evt.getObject().getClass().getSimpleName() : null;
			if (objectType != null) {
				// All partition checks and inserts for one event run inside this single callback.
				// Checked exceptions from the blocking lookups are wrapped in RuntimeException
				// because the callback method cannot throw them.
				getTransactionFactory().getTransaction(false).execute(new TransactionCallbackWithoutResult() {
					@Override
					protected void doInTransactionWithoutResult(TransactionStatus ts) {
						try {
							switch (objectType) {
							  case "Host" : processHostMetrics((Host)evt.getObject(), evt); break;
							  case "VirtualMachine": processVirtualMachineMetrics((VirtualMachine)evt.getObject(), evt); break;
							  case "Datastore": processDatastoreMetrics((Datastore)evt.getObject(), evt); break;
							  default: getLog().warn("Unhandled object type: " + objectType);
							}
						} catch (InterruptedException | ExecutionException e) {
							throw new RuntimeException("Failed to process metrics", e);
						}
					}
				});
					
			} else {
				getLog().error("Object type node defined in metric event");
			}
		} else {
			getLog().error("VMS DAO util not defined, nothing to do");
		}
	}
}
