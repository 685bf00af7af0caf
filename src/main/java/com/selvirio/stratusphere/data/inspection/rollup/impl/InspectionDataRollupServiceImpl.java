/*
 * Rolls up time-interval rows from PostgreSQL source tables into coarser hourly, daily, weekly,
 * monthly or yearly partitioned target tables, and schedules the Quartz jobs that trigger the
 * rollups. init or a file-change event parses a JSON configuration with Gson, then schedules one
 * repeating job per default rollup period. Each run enters doRollup, which reloads the
 * configuration and processes each primary table in turn. For each one it picks a batch of
 * unprocessed rows and works out the local periods they touch. It creates or alters target tables
 * and partitions, rebuilds each period with one generated SQL script, rolls up secondary tables
 * after their parent, and then flags the source rows as processed.
 */
package com.selvirio.stratusphere.data.inspection.rollup.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.Monitor;
import com.google.gson.Gson;
import com.selvirio.common.db.ConnectionType;
import com.selvirio.common.db.TemplateFactory;
import com.selvirio.common.db.TransactionFactory;
import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.common.db.partition.PartitionUtil.PartitionType;
import com.selvirio.common.executorservice.ListeningScheduledExecutorServiceFactory;
import com.selvirio.common.fam.FileEvent;
import com.selvirio.common.properties.PropertiesUtil;
import com.selvirio.common.scheduler.AbstractSchedulerUser;
import com.selvirio.stratusphere.dao.globalopts.GlobalOptsDao;
import com.selvirio.stratusphere.dao.logrecord.LogRecordDao;
import com.selvirio.stratusphere.dao.node.NodeDao;
import com.selvirio.stratusphere.model.globalopts.GlobalOpts;
import com.selvirio.stratusphere.model.logrecord.LogLevel;
import com.selvirio.stratusphere.model.logrecord.LogRecord;
import com.selvirio.stratusphere.model.logrecord.LogRecordType;
import com.trustednetworktech.common.util.DateUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

/**
 *         <p>
 *         Rolls up the original interval data into the configured rollup levels and schedules the rollup jobs.
 *         This class controls the rollup process.
 *         </p>
 */
public class InspectionDataRollupServiceImpl extends AbstractSchedulerUser {

    /**
     * Column that holds, for each rolled-up row, the summed seconds its raw rows overlap the
     * period. Each raw row counts as at least 1 second because of the greatest(1, ...) in
     * generateSelectRawDataSql.
     */
    private static final String TOTAL_ROLLUP_TIME_COLUMN = "cid_seconds";
    /**
     * Filled with count(*) of the raw rows merged into one rolled-up row. generateTableCreateSql
     * adds it to targets copied from a source table.
     */
    private static final String ROLLUP_COUNT_COLUMN = "rollup_count";
    /**
     * Aliases for each raw row's start and end clipped to the rollup period in the iq query.
     * iq_interval takes their minimum and maximum per object identifier.
     */
    private static final String INTERVAL_START_TIME_COLUMN = "interval_start_date";
    private static final String INTERVAL_END_TIME_COLUMN = "interval_end_date";
    /**
     * Fraction of the period a raw row covers. It weights AVG and AVGNZ, and rows where it is not
     * above zero are dropped from the insert.
     */
    private static final String PERCENT_IN_PERIOD_COLUMN = "percent_in_period";
    private static final String EARLIEST_RECORD_COLUMN = "earliest_record";
    private static final String LATEST_RECORD_COLUMN = "latest_record";
    /**
     * Every JDBC template this class creates uses this connection type, and those templates run
     * CREATE, ALTER, DROP, GRANT and UPDATE statements.
     */
    private static final ConnectionType DB_CONNECTION_TYPE = ConnectionType.SUPERUSER;

    /**
     * Compiles each configured regular expression once, case-insensitively, keyed by its text.
     * Entries never expire on their own, and initConfig clears them all on every reload.
     * getUnchecked wraps a syntax error in a configured pattern in an unchecked exception.
     */
    private final LoadingCache<String, Pattern> patternCache = CacheBuilder.newBuilder().build(
            new CacheLoader<String, Pattern>() {
                @Override
                public Pattern load(String k) {
                    return Pattern.compile(k, Pattern.CASE_INSENSITIVE);
                }
            });
    /**
     * Keys of the Quartz jobs added by scheduleRollupJobs. That method also synchronizes on this
     * set, and getScheduledJobs returns it.
     */
    private final Set<JobKey> rollupJobKeys = new HashSet<>();
    /**
     * Held while initConfig swaps in a new configuration and across a whole doRollup run. Guava
     * Monitor is reentrant, so doRollup can call initConfig while already holding it.
     */
    private final Monitor configMonitor = new Monitor();
    private String configurationFile;
    private TemplateFactory templateFactory;
    private TransactionFactory transactionFactory;
    /**
     * Last configuration parsed by initConfig, replaced as a whole on each reload and read by
     * doRollup and scheduleRollupJobs.
     */
    private RollupConfiguration rollupConfiguration;
    /**
     * Queries that must return one boolean. The schema form is bound with (table, schema), the
     * other with (table) alone, as doesTableExist does.
     */
    private String tableExistsQuerySchema;
    private String tableExistsQueryNoSchema;
    private String tableCreationQuery;
    private PartitionUtil partitionUtil;
    private ListeningScheduledExecutorServiceFactory listeningScheduledExecutorServiceFactory;
    /**
     * Nothing is loaded or scheduled unless this is true when init or onFileChange runs.
     */
    private boolean rollupEnabled = false;
    /**
     * Explicit table configurations from the file plus the matching default ones, with defaults
     * filled in by initConfig. rollupPrimaryTable also scans this collection for secondary tables
     * of the current primary.
     */
    private Collection<RollupTableConfiguration> tableConfigs;
    private PropertiesUtil propertiesUtil;
    /**
     * Properties file and key from which getLocalTimeZone reads the local time zone ID.
     */
    private String tntDbConfFilename;
    private String tntDbTimeZoneKey;
    private GlobalOptsDao globalOptionsDao;
    private LogRecordDao logRecordDao;
    private NodeDao nodeDao;
    /**
     * Applied to every template that getJdbcTemplate creates, so long rollup scripts are cut off
     * after this many seconds; 3600 unless configured.
     */
    private int queryTimeoutSeconds = 3600;

    public NodeDao getNodeDao() {
        return nodeDao;
    }

    public void setNodeDao(NodeDao nodeDao) {
        this.nodeDao = nodeDao;
    }

    public int getQueryTimeoutSeconds() {
        return queryTimeoutSeconds;
    }

    public void setQueryTimeoutSeconds(int queryTimeoutSeconds) {
        this.queryTimeoutSeconds = queryTimeoutSeconds;
    }

    public LogRecordDao getLogRecordDao() {
        return logRecordDao;
    }

    public void setLogRecordDao(LogRecordDao logRecordDao) {
        this.logRecordDao = logRecordDao;
    }

    public GlobalOptsDao getGlobalOptionsDao() {
        return globalOptionsDao;
    }

    public void setGlobalOptionsDao(GlobalOptsDao globalOptionsDao) {
        this.globalOptionsDao = globalOptionsDao;
    }

    public String getTntDbTimeZoneKey() {
        return tntDbTimeZoneKey;
    }

    public void setTntDbTimeZoneKey(String tntDbTimeZoneKey) {
        this.tntDbTimeZoneKey = tntDbTimeZoneKey;
    }

    public String getTntDbConfFilename() {
        return tntDbConfFilename;
    }

    public void setTntDbConfFilename(String tntDbConfFilename) {
        this.tntDbConfFilename = tntDbConfFilename;
    }

    public PropertiesUtil getPropertiesUtil() {
        return propertiesUtil;
    }

    public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
        this.propertiesUtil = propertiesUtil;
    }

    public ListeningScheduledExecutorServiceFactory getListeningScheduledExecutorServiceFactory() {
        return listeningScheduledExecutorServiceFactory;
    }

    public void setListeningScheduledExecutorServiceFactory(
            ListeningScheduledExecutorServiceFactory listeningScheduledExecutorServiceFactory) {
        this.listeningScheduledExecutorServiceFactory = listeningScheduledExecutorServiceFactory;
    }

    public PartitionUtil getPartitionUtil() {
        return partitionUtil;
    }

    public void setPartitionUtil(PartitionUtil partitionUtil) {
        this.partitionUtil = partitionUtil;
    }

    public String getTableCreationQuery() {
        return tableCreationQuery;
    }

    public void setTableCreationQuery(String tableCreationQuery) {
        this.tableCreationQuery = tableCreationQuery;
    }

    public String getTableExistsQuerySchema() {
        return tableExistsQuerySchema;
    }

    public void setTableExistsQuerySchema(String tableExistsQuerySchema) {
        this.tableExistsQuerySchema = tableExistsQuerySchema;
    }

    public String getTableExistsQueryNoSchema() {
        return tableExistsQueryNoSchema;
    }

    public void setTableExistsQueryNoSchema(String tableExistsQueryNoSchema) {
        this.tableExistsQueryNoSchema = tableExistsQueryNoSchema;
    }

    /**
     * Reads the zone ID on every call and falls back to "UTC" when the property is absent.
     * TimeZone.getTimeZone returns GMT for an ID it does not recognize instead of failing.
     */
    private TimeZone getLocalTimeZone() {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Fetching local timezone");
        }
        String localTzName = getPropertiesUtil().getPropertiesValue(getTntDbConfFilename(), getTntDbTimeZoneKey(),
                "UTC");
        if (getLog().isTraceEnabled()) {
            getLog().trace("Local TZ is {}", localTzName);
        }
        return TimeZone.getTimeZone(localTzName);
    }

    /**
     * Only writes a trace message. Jobs are created through initRollup and scheduleRollupJobs.
     */
    protected void rescheduleJobs() {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Rescheduling rollup job");
        }
    }

    public TemplateFactory getTemplateFactory() {
        return templateFactory;
    }

    public void setTemplateFactory(TemplateFactory templateFactory) {
        this.templateFactory = templateFactory;
    }

    public TransactionFactory getTransactionFactory() {
        return transactionFactory;
    }

    public void setTransactionFactory(TransactionFactory transactionFactory) {
        this.transactionFactory = transactionFactory;
    }

    /**
     * Returns the live set, not a copy, so callers see the keys that scheduleRollupJobs adds.
     */
    protected Set<JobKey> getScheduledJobs() {
        return rollupJobKeys;
    }

    public String getConfigurationFile() {
        return configurationFile;
    }

    public void setConfigurationFile(String descriptionFile) {
        this.configurationFile = descriptionFile;
    }

    public boolean isRollupEnabled() {
        return rollupEnabled;
    }

    public void setRollupEnabled(boolean rollupEnabled) {
        this.rollupEnabled = rollupEnabled;
    }

    /**
     * Get things started off and set up the rollup check job.
     */
    public void init() {
        // When rollup is disabled, no configuration is read and no job is scheduled.
        if (isRollupEnabled()) {
            // check the description file.  If the file is not specified, we're done.
            File confFile = StringUtils.isNoneEmpty(getConfigurationFile()) ? new File(getConfigurationFile()) : null;
            // A missing, unreadable or non-regular file, or a null or empty configured name,
            // leaves the service idle with only a warning.
            if ((confFile == null) || !confFile.exists() || !confFile.canRead() || !confFile.isFile()) {
                getLog().warn("Invalid description file, name {}, path {}", getConfigurationFile(), confFile);
                return;
            }
            initRollup();
        }
    }

    /**
     * Receive an update of a change to the rollup description file.
     *
     * @param evt The event
     */
    @Subscribe
    public void onFileChange(FileEvent evt) {
        // Other listeners can share the event bus, so only events whose target is this instance
        // are handled.
        if (evt.getTarget() != this) {
            return; // not for us
        }
        if (getLog().isTraceEnabled()) {
            getLog().trace("Change to rollup description file");
        }
        // Existing jobs are removed on every change, so after a deletion nothing stays scheduled
        // until the file changes again.
        unscheduleJobs();
        switch (evt.getChange()) {
            case DELETED:
                getLog().warn("Rollup configuration file removed, nothing to do");
                break;
            default:
                if (isRollupEnabled()) {
                    initRollup();
                }
                break;
        }
    }

    /**
     * Maps the five supported units to partition types, and any other unit throws
     * IllegalArgumentException. doRollup calls this before its try block to name the log record,
     * so an unsupported target period fails before any work.
     */
    private PartitionType getPartitionTypeForInterval(ChronoUnit unit) {
        PartitionType type = null;
        switch (unit) {
            case HOURS:
                type = PartitionType.HOURLY;
                break;
            case DAYS:
                type = PartitionType.DAILY;
                break;
            case WEEKS:
                type = PartitionType.WEEKLY;
                break;
            case MONTHS:
                type = PartitionType.MONTHLY;
                break;
            case YEARS:
                type = PartitionType.YEARLY;
                break;
            default:
                throw new IllegalArgumentException("Unit " + unit + " not handled yet");
        }
        return type;
    }

    /**
     * Splits the name on dots: "schema.table" binds table then schema to the schema query, while a
     * bare name binds only the table. A name with two or more dots, or one like "." that splits to
     * nothing, throws IllegalArgumentException.
     */
    private boolean doesTableExist(final JdbcTemplate jdbcTemplate, final String tableName) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Checking for existence of table: {}", tableName);
        }
        final String[] schemaTable = tableName.split("\\.");
        if ((schemaTable.length < 1) || (schemaTable.length > 2)) {
            throw new IllegalArgumentException("Invalid table name: " + tableName);
        }
        final String checkQuery;
        if (schemaTable.length == 2) {
            checkQuery = getTableExistsQuerySchema();
        } else {
            checkQuery = getTableExistsQueryNoSchema();
        }
        return getTransactionFactory().getTransaction(true).execute(ts -> {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Check query is: {}", checkQuery);
            }
            return jdbcTemplate.queryForObject(checkQuery,
                    schemaTable.length == 2 ? new Object[]{schemaTable[1], schemaTable[0]} : new Object[]{schemaTable[0]},
                    Boolean.class);
        });
    }

    /**
     * Returns a semicolon-separated script that validateTargetTable runs as one statement. With a
     * source table, the target is a LIKE ... INCLUDING ALL copy, range-partitioned on the end-time
     * column, with rollup_count and cid_seconds added. For SQL-defined tables, a _ctemp table is
     * first created from the stored schema query with no data. The partitioned table copies that
     * table and then gets the configured primary key and indexes.
     */
    private String generateTableCreateSql(String tableName, RollupTableConfiguration tableConfig, String rollupInterval,
            ChronoUnit sourceTarget) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");

        if (tableConfig.getSourceTable() != null) {
            sb.append(tableName)
                    .append(" (LIKE ")
                    .append(tableConfig.getSourceTable())
                    .append(" INCLUDING ALL) partition by range (" + tableConfig.getEndTimeColumnName() + ");");
        } else {
            // Uses the schema query that getColumnInformation stored, so column information must
            // be read before the target of a SQL-defined table is created.
            sb.append(tableName + "_ctemp").append(" AS ").append(tableConfig.getSourceSqlSchemaQuery()).append(" with no data;");
            sb.append("create table ").append(tableName).append("(like ").append(tableName + "_ctemp").append(" including all) partition by range (").append(tableConfig.getEndTimeColumnName()).append(");");

            if ((tableConfig.getPrimaryKeyColumns() != null) && (tableConfig.getPrimaryKeyColumns().size() > 0)) {
                sb.append("ALTER TABLE ").append(tableName).append(" add primary key (")
                        .append(tableConfig.getPrimaryKeyColumns().stream().collect(Collectors.joining(","))).append(");");
            }
            if (CollectionUtils.isNotEmpty(tableConfig.getIndexes())) {
                for (IndexDefinition id : tableConfig.getIndexes()) {
                    sb.append("create ");
                    if (id.unique) {
                        sb.append(" unique ");
                    }
                    sb.append(" index ").append(id.name).append(" on ").append(tableName).append(" (").append(id.columns.stream().collect(Collectors.joining(","))).append(");");
                }
            }
        }
        // Hands the table to the impadmin role and lets the reports role read it. rollupTable
        // applies the same owner and grant to each new partition.
        sb.append("ALTER TABLE ").append(tableName).append(" OWNER TO impadmin;");
        sb.append("ALTER TABLE ").append(tableName).append(" OWNER TO impadmin;");
        sb.append("grant SELECT ON ").append(tableName).append(" TO reports;");

        if (tableConfig.getSourceTable() != null) {
            sb.append("ALTER TABLE ").append(tableName).append(" ADD COLUMN ").append(ROLLUP_COUNT_COLUMN).append(" int;");
            sb.append("ALTER TABLE ").append(tableName).append(" ADD COLUMN ").append(TOTAL_ROLLUP_TIME_COLUMN).append(" bigint;");
        }
        // Columns named as excluded primary keys are dropped after the copy, so they never exist
        // in the rollup target.
        if (tableConfig.getExcludePrimaryKeys() != null) {
            for (String excludePrimaryKey : tableConfig.getExcludePrimaryKeys()) {
                sb.append("ALTER TABLE ").append(tableName).append(" DROP COLUMN ").append(excludePrimaryKey).append(";");
            }
        }
        return sb.toString();

    }

    /**
     * Reads column metadata by running the source SQL with every time placeholder set to the
     * epoch, the --WITH marker removed and --LIMIT turned into limit 0. No rows come back, but
     * ResultSetMetaData is complete. The expanded query is kept as the schema query for table
     * creation. Each entry records its 1-based position so rollupTable can list insert columns in
     * select order.
     */
    private Map<String, ColumnInformation> getColumnInformation(final JdbcTemplate jdbcTemplate,
            final RollupTableConfiguration tableConfig, final String primarySourceTable) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Getting column info map for SQL {}", tableConfig.getSourceSql());
        }

        // The --WHERE marker becomes a filter on the end-time column and on node_id values in
        // summaryreports_tmplookup, the name rollupPrimaryTable gives the lookup table of a source
        // table named summaryreports. %%PSOURCE%% becomes the given primary target table.
        String selectSql = tableConfig.getSourceSql()
                .replaceAll("--WHERE", " where (" + tableConfig.getEndTimeColumnName()
                        + " <= '%%UTCEND%%') and node_id in (select distinct(node_id) from summaryreports_tmplookup where period_start = '%%LOCSTART%%' or period_end = '%%LOCSTART%%')")
                .replaceAll("%%UTCEND%%", "1970-01-01 00:00:00")
                .replaceAll("%%UTCSTART%%", "1970-01-01 00:00:00")
                .replaceAll("%%LOCEND%%", "1970-01-01 00:00:00")
                .replaceAll("%%LOCSTART%%", "1970-01-01 00:00:00")
                .replaceAll("--WITH", "")
                .replaceAll("--LIMIT", "limit 0")
                .replaceAll("%%PSOURCE%%", primarySourceTable);

        if (getLog().isTraceEnabled()) {
            getLog().trace("Getting column mentadata for SQL {}", selectSql);
        }

        tableConfig.setSourceSqlSchemaQuery(selectSql);

        Map<String, ColumnInformation> ciMap = jdbcTemplate.query(selectSql, rs -> {
            Map<String, ColumnInformation> ciMap1 = new HashMap<>();
            ResultSetMetaData rsMetaData = rs.getMetaData();
            ColumnInformation ci = null;
            for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
                ci = new ColumnInformation();
                ci.index = i;
                ci.name = rsMetaData.getColumnName(i);
                ci.sqlType = rsMetaData.getColumnType(i);
                ci.type = rsMetaData.getColumnTypeName(i);
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Read column {}, type {}, sql type {}", ci.name, ci.type, ci.sqlType);
                }
                // Keys are lower-cased so that names from the configuration match regardless of
                // case. If two result columns differ only by case, the later one replaces the
                // earlier.
                ciMap1.put(ci.name.toLowerCase(), ci);
            }
            return ciMap1;
        });
        return ciMap;
    }

    /**
     * Reads the columns of an existing, possibly schema-qualified table from JDBC metadata, using
     * "%" to match every column. The position index is not set here.
     */
    private Map<String, ColumnInformation> getColumnInformation(DatabaseMetaData dbMetaData, String tableName)
            throws SQLException {
        Map<String, ColumnInformation> ciMap = new HashMap<>();
        if (getLog().isTraceEnabled()) {
            getLog().trace("Getting column info map for table {}", tableName);
        }
        ResultSet columns;
        String[] schemaTable = tableName.split("\\.");
        columns = dbMetaData.getColumns(null, schemaTable.length == 2 ? schemaTable[0] : null,
                schemaTable.length == 2 ? schemaTable[1] : schemaTable[0], "%");
        ColumnInformation ci = null;
        while (columns.next()) {
            ci = new ColumnInformation();
            ci.name = columns.getString("COLUMN_NAME");
            int nullable = columns.getInt("NULLABLE");
            // JDBC reports columnNoNulls as 0, so both nullable and nullable-unknown columns count
            // as nullable.
            ci.nullable = nullable != 0;
            ci.size = columns.getInt("CHAR_OCTET_LENGTH");
            ci.sqlType = columns.getInt("DATA_TYPE");
            ci.type = columns.getString("TYPE_NAME");
            if (getLog().isTraceEnabled()) {
                getLog().trace("Read column {}, type {}, nullable {}, size {}, sql type {}", ci.name, ci.type, ci.nullable,
                        ci.size, ci.sqlType);
            }
            ciMap.put(ci.name.toLowerCase(), ci);
        }
        return ciMap;
    }

    /**
     * Changes only the column type. PostgreSQL must be able to convert existing values, as it can
     * from int4 to int8.
     */
    private String alterColumnSql(String table, ColumnInformation ci) {
        return "ALTER TABLE " + table + " ALTER COLUMN " + ci.name + " TYPE " + ci.type + ";";
    }

    private String createColumnSql(String table, ColumnInformation ci, boolean notNull) {
        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ").append(table).append(" ADD ").append(ci.name).append(" ").append(ci.type);
        if (notNull) {
            sb.append(" NOT NULL");
        }
        sb.append(";");
        if (getLog().isTraceEnabled()) {
            getLog().trace("Creating column: {}", sb);
        }
        return sb.toString();
    }

    /**
     * Same as the overload below with NOT NULL off; every caller in this class uses this form.
     */
    private String validateTargetTableColumn(final String targetTable, Map<String, ColumnInformation> sourceColInfo,
            Map<String, ColumnInformation> targetColInfo, String srcColumnName, String tgtColumnName,
            ColumnInformation tgtTypeOverride) {
        return validateTargetTableColumn(targetTable, sourceColInfo, targetColInfo, srcColumnName, tgtColumnName, tgtTypeOverride, false);
    }

    /**
     * Returns DDL to add or retype one target column, or "" when nothing is needed. A missing
     * column is created with the override type if one is given, else with the source column's
     * type; when neither exists it throws IllegalArgumentException. An existing column is retyped
     * only when an override is given and differs from it by ColumnInformation.equals. Without an
     * override, an existing column is left alone even if its type differs from the source.
     */
    private String validateTargetTableColumn(final String targetTable, Map<String, ColumnInformation> sourceColInfo,
            Map<String, ColumnInformation> targetColInfo, String srcColumnName, String tgtColumnName,
            ColumnInformation tgtTypeOverride, boolean overrideNull) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Searching for column: {}", tgtColumnName);
        }
        ColumnInformation targetInfo = targetColInfo.get(tgtColumnName.toLowerCase());
        if (targetInfo == null) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Column {} does not exist, will create", tgtColumnName);
            }
            if (!sourceColInfo.containsKey(srcColumnName.toLowerCase()) && (tgtTypeOverride == null)) {
                throw new IllegalArgumentException("Column " + srcColumnName + " does not exist in source table");
            }
            ColumnInformation targetColumn = new ColumnInformation(tgtTypeOverride != null ? tgtTypeOverride : sourceColInfo.get(srcColumnName.toLowerCase()));
            targetColumn.name = tgtColumnName;
            return createColumnSql(targetTable, targetColumn, overrideNull);
        } else if ((tgtTypeOverride != null) && !tgtTypeOverride.equals(targetInfo)) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Column {} exists in target table, but not expected type.  Is {}, expected {}",
                        tgtColumnName, targetInfo, tgtTypeOverride);
            }
            ColumnInformation targetColumn = new ColumnInformation(tgtTypeOverride);
            targetColumn.name = targetInfo.name;
            return alterColumnSql(targetTable, targetColumn);
        }
        return "";

    }

    /**
     * Expands auto-map rules into concrete RollupColumnConfiguration entries, using the column
     * names already stored in column information. Each column is claimed at most once, by the
     * first rule and pattern that fully matches it, case-insensitively. Example: with rules [SUM
     * on "bytes_.*", MAX on ".*"], column bytes_in gets SUM and every other non-key column gets
     * MAX.
     */
    private void processAutoMapColumns(RollupTableConfiguration tableConfig) {
        // must run AFTER primary key column information is set

        if (getLog().isTraceEnabled()) {
            getLog().trace("Processing automap columns for table {}", tableConfig.getSourceTable());
        }

        // Seeding with the primary keys stops key columns from becoming rollup columns. This is
        // why the keys must be set before this method runs; new HashSet<>(null) would throw
        // NullPointerException.
        final Set<String> addedColumns = new HashSet<>(tableConfig.getPrimaryKeyColumns());
        // When the table has no auto-map rules, nothing is added, passthrough columns included.
        if (tableConfig.getAutoMapColumns() != null) {
            if (tableConfig.getRollupColumns() == null) {
                tableConfig.setRollupColumns(new ArrayList<>());
            }
            RollupColumnConfiguration rollupInfo = null;
            final Collection<AutoMapColumnConfiguration> autoMapColumns = tableConfig.getAutoMapColumns();
            for (AutoMapColumnConfiguration autoColumnMap : autoMapColumns) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Processing automap configuration, patterns {}, type {}, excludes {}",
                            autoColumnMap.getColumnNamePatterns(), autoColumnMap.getRollupType(),
                            tableConfig.getAutoMapExcludesPatterns());
                }
                for (final String columnNamePatternStr : autoColumnMap.getColumnNamePatterns()) {
                    Collection<String> columns = tableConfig.getColumnInformation().keySet().stream().filter(
                            c -> patternCache.getUnchecked(columnNamePatternStr).matcher(c).matches()).collect(
                                    Collectors.toList());
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Columns matched prior to exclusion: {}", columns);
                    }
                    // Exclude patterns are applied per include pattern, so an excluded column
                    // cannot be claimed by any rule.
                    if (tableConfig.getAutoMapExcludesPatterns() != null) {
                        columns = columns.stream().filter(c -> {
                            for (final String pattern : tableConfig.getAutoMapExcludesPatterns()) {
                                if (patternCache.getUnchecked(pattern).matcher(c).matches()) {
                                    return false;
                                }
                            }
                            return true;
                        }).collect(Collectors.toList());
                    }
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Columns matched post exclusion: {}", columns);
                    }
                    for (String columnName : columns) {
                        if (!addedColumns.contains(columnName)) {
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Found matching column {}, rollup type {}, condition {}", columnName,
                                        autoColumnMap.getRollupType(), autoColumnMap.getRollupCondition());
                            }
                            rollupInfo = new RollupColumnConfiguration();
                            rollupInfo.setSourceColumn(columnName);
                            rollupInfo.setTargetColumn(columnName);
                            rollupInfo.setRollupType(autoColumnMap.getRollupType());
                            rollupInfo.setCustomRollup(autoColumnMap.getCustomRollup());
                            tableConfig.getRollupColumns().add(rollupInfo);
                            addedColumns.add(columnName);
                        } else {
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Column {} mapped already", columnName);
                            }
                        }
                    }
                }
            }

            // Every column not yet claimed becomes PASSTHROUGH unless it is excluded. That happens
            // when it matches a passthrough exclude pattern, matches the processed-column name
            // used as a pattern, or is an excluded primary key. The processed-column test sits
            // inside the exclude-pattern loop, so it applies only when at least one passthrough
            // exclude pattern is configured.
            if (tableConfig.isPassThroughUnmappedColumns()) {
                Collection<String> passThroughColumns = tableConfig.getColumnInformation().keySet();
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Finding passthrough columns from {}, seen {}, filters {}", passThroughColumns,
                            addedColumns, tableConfig.getPassThroughExcludesPatterns());
                }
                passThroughColumns = passThroughColumns.stream().filter(s -> {
                    if (addedColumns.contains(s)) {
                        return false;// already added
                    }
                    if (tableConfig.getPassThroughExcludesPatterns() != null) {
                        for (String passThroughExcludePattern : tableConfig.getPassThroughExcludesPatterns()) {
                            if (patternCache.getUnchecked(passThroughExcludePattern).matcher(s).matches()
                                    || patternCache.getUnchecked(tableConfig.getProcessedColumn()).matcher(s).matches()) {
                                return false; // matches exclude
                            }
                        }
                    }
                    if (tableConfig.getExcludePrimaryKeys() != null && tableConfig.getExcludePrimaryKeys().contains(s)) {
                        return false;
                    }
                    return true;
                }).collect(Collectors.toList());
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Setting up passthrough columns for table {}, columns {}",
                            tableConfig.getTargetTable(), passThroughColumns);
                }
                for (String columnName : passThroughColumns) {
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Marking column {} for passthrough", columnName);
                    }
                    rollupInfo = new RollupColumnConfiguration();
                    rollupInfo.setSourceColumn(columnName);
                    rollupInfo.setTargetColumn(columnName);
                    rollupInfo.setRollupType(RollupType.PASSTHROUGH);
                    tableConfig.getRollupColumns().add(rollupInfo);
                }
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Rollup columns for table {}: {}", tableConfig.getTargetTable(), tableConfig.getRollupColumns());
                }
            }
        }
    }

    /**
     * Returns DDL that replaces the target's primary key when its column set differs from the
     * configured (or source) key set, or "" when they match. Excluded keys are removed from both
     * sets, so they never count as a difference. The current constraint name comes from JDBC
     * metadata; it is dropped first if one is found, and then a key over the source columns is
     * added.
     */
    private String validatePrimaryKeys(JdbcTemplate jdbcTemplate, RollupConfiguration rollupConfig,
            RollupTableConfiguration tableConfig, DatabaseMetaData dbMetaData, String rollupPeriod, String targetTable)
            throws SQLException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Validating primary keys in target table {}", targetTable);
        }
        Set<String> sourceTablePrimaryKeys = tableConfig.getPrimaryKeyColumns() != null
                ? tableConfig.getPrimaryKeyColumns()
                : getPrimaryKeys(jdbcTemplate, tableConfig, tableConfig.getSourceTable());
        Set<String> targetTablePrimaryKeys = getPrimaryKeys(jdbcTemplate, tableConfig, targetTable);
        if (getLog().isTraceEnabled()) {
            getLog().trace("Source table {} has primary keys {}, target table {} has primary keys {}",
                    tableConfig.getSourceTable(), sourceTablePrimaryKeys, targetTable, targetTablePrimaryKeys);
        }
        StringBuilder sb = new StringBuilder();
        // Set equality ignores column order, so (node_id, start) and (start, node_id) count as the
        // same key. Names are compared exactly as returned, so their case must match.
        if (!targetTablePrimaryKeys.equals(sourceTablePrimaryKeys)) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Target table {} has different primary keys, will re-create primary key", targetTable);
            }
            final String primaryKeyName = jdbcTemplate.execute((Connection connection) -> {
                String[] schemaTable = targetTable.split("\\.");
                DatabaseMetaData metaData = connection.getMetaData();
                ResultSet iRs = metaData.getPrimaryKeys(null, schemaTable.length > 1 ? schemaTable[0] : null,
                        schemaTable[schemaTable.length > 1 ? 1 : 0]);
                try {
                    while (iRs.next()) {
                        String iName = iRs.getString("PK_NAME");
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("Found primary key index {}", iName);
                        }
                        if (iName != null) {
                            // primary key
                            return iName;
                        }
                    }
                } finally {
                    JdbcUtils.closeResultSet(iRs);
                }
                return null;
            });
            if (getLog().isTraceEnabled()) {
                getLog().trace("Found primary key: {}", primaryKeyName);
            }
            if (primaryKeyName != null) {
                sb.append("alter table ").append(targetTable).append(" drop constraint ").append(primaryKeyName)
                        .append(";");
            }
            sb.append("alter table ").append(targetTable).append(" add primary key (")
                    .append(sourceTablePrimaryKeys.stream().collect(Collectors.joining(","))).append(");");
        } else {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Primary keys are the same");
            }
        }

        return sb.toString();
    }

    /**
     * Example: a SUM over an int2 column gives an int4 target column, and int4 gives int8, so
     * totals of many rows have room. Every other type, int8 included, and every other rollup type
     * keeps the source type, and null is returned.
     */
    private ColumnInformation getColumnOverrideInformation(RollupColumnConfiguration rcc, ColumnInformation source) {
        // summed integer columns get a wider target type (eg int2 -> int4)
        ColumnInformation columnOverride = null;
        if (rcc.getRollupType() == RollupType.SUM) {
            switch (source.type) {
                case "int2"://smallint
                    columnOverride = new ColumnInformation(source);
                    columnOverride.type = "int4";
                    break;
                case "int4":
                    columnOverride = new ColumnInformation(source);
                    columnOverride.type = "int8";
                    break;
            }
        }
        if ((columnOverride != null) && getLog().isTraceEnabled()) {
            getLog().trace("Overriding column {}, extending size to {}", source, columnOverride);
        }
        return columnOverride;
    }

    /**
     * Collects add and alter DDL for three groups of columns against the target's current columns.
     * The groups are the primary keys, every configured rollup column with the SUM widening
     * applied, and, for SQL-defined tables, every column the query returns. Nothing is dropped, so
     * extra columns in the target stay.
     */
    private String validateTargetTableColumns(JdbcTemplate jdbcTemplate, RollupConfiguration rollupConfig,
            RollupTableConfiguration tableConfig, DatabaseMetaData dbMetaData, String rollupPeriod, String targetTable)
            throws SQLException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Validating columns in target table {}", targetTable);
        }
        StringBuilder sb = new StringBuilder();
        String columnSql = null;
        Map<String, ColumnInformation> targetColInfo = getColumnInformation(dbMetaData, targetTable);
        if (tableConfig.getPrimaryKeyColumns() != null) {
            for (String key : tableConfig.getPrimaryKeyColumns()) {
                sb.append(validateTargetTableColumn(targetTable, tableConfig.getColumnInformation(), targetColInfo, key, key,
                        null));
            }
        }
        if (tableConfig.getRollupColumns() != null) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Processing {} rollup columns", tableConfig.getRollupColumns().size());
            }
            for (RollupColumnConfiguration rcc : tableConfig.getRollupColumns()) {
                // figure out the data type from the original table/sql and add it if necessary.
                ColumnInformation sourceColInfo = tableConfig.getColumnInformation().get(rcc.getSourceColumn().toLowerCase());
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Validating target column {} exists", rcc.getTargetColumn());
                }
                ColumnInformation columnOverride = getColumnOverrideInformation(rcc, sourceColInfo);
                columnSql = validateTargetTableColumn(targetTable, tableConfig.getColumnInformation(), targetColInfo,
                        rcc.getSourceColumn(), rcc.getTargetColumn(), columnOverride);
                if (StringUtils.isNotEmpty(columnSql)) {
                    sb.append(columnSql);
                }
            }
        }
        if (tableConfig.getSourceSql() != null) {
            for (final ColumnInformation ci : tableConfig.getColumnInformation().values()) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Validating target column {} exists", ci.name);
                }
                columnSql = validateTargetTableColumn(targetTable, tableConfig.getColumnInformation(), targetColInfo, ci.name,
                        ci.name, null);
                if (StringUtils.isNotEmpty(columnSql)) {
                    sb.append(columnSql);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Replaces the first "summaryreport" with "sr", then appends "_" and the first two letters of
     * the period name in lower case. ChronoUnit.toString gives names like "Hours", so
     * "stats.summaryreport_node" with "Hours" becomes "stats.sr_node_ho", and "Days" gives "_da".
     * A null period appends nothing.
     */
    private String getTargetTableName(String base, String rollupPeriod) {
        return base.replaceFirst("summaryreport","sr") + ((rollupPeriod != null)
                ? "_" + (rollupPeriod.length() > 2 ? rollupPeriod.substring(0, 2) : rollupPeriod).toLowerCase() : "");
    }

    /**
     * Creates the target table when it is absent; otherwise it brings the table's columns and,
     * where applicable, its primary key in line, all in one executed script. After a creation it
     * calls itself once more. That second pass finds the table and takes the existing-table
     * branch, adding any columns or keys the copy lacked.
     */
    private void validateTargetTable(JdbcTemplate jdbcTemplate, RollupConfiguration rollupConfig,
            RollupTableConfiguration tableConfig, DatabaseMetaData dbMetaData, String rollupPeriod, String sourceTable,
            String targetTable, ChronoUnit sourcePeriod) throws SQLException {
        String tableName = getTargetTableName(tableConfig.getTargetTable(), rollupPeriod);
        if (getLog().isTraceEnabled()) {
            getLog().trace("Validating target table {} matches configuration", tableName);
        }

        StringBuilder schemaCommands = new StringBuilder();
        boolean targetTableExists = doesTableExist(jdbcTemplate, tableName);
        if (getLog().isTraceEnabled()) {
            getLog().trace("Target table exists: {}", targetTableExists);
        }
        boolean recheck = false;
        if (!targetTableExists) {
            // need to create it, copy from source table with no data
            schemaCommands.append(generateTableCreateSql(tableName, tableConfig, rollupPeriod, sourcePeriod));
            recheck = true;
        } else {
            schemaCommands.append(
                    validateTargetTableColumns(jdbcTemplate, rollupConfig, tableConfig, dbMetaData, rollupPeriod, targetTable));
            // Primary keys are reconciled for tables copied from a source table. For SQL-defined
            // tables, this happens only when they have key columns and no excluded keys.
            if ((tableConfig.getSourceSql() == null) || ((tableConfig.getPrimaryKeyColumns() != null) && CollectionUtils.isEmpty(tableConfig.getExcludePrimaryKeys()))) {
                schemaCommands.append(
                        validatePrimaryKeys(jdbcTemplate, rollupConfig, tableConfig, dbMetaData, rollupPeriod, targetTable));
            }
        }
        if (schemaCommands.length() > 0) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Target table requires schema changes: {}", schemaCommands);
            }
            executeUpdate(jdbcTemplate, schemaCommands);
        }
        if (recheck) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Rechecking for table changes after update");
            }
            validateTargetTable(jdbcTemplate, rollupConfig, tableConfig, dbMetaData, rollupPeriod, sourceTable, targetTable,
                    sourcePeriod);
        }
    }

    /**
     * Creates a new template on every call, with the configured timeout applied to each statement
     * it runs.
     */
    private JdbcTemplate getJdbcTemplate() {
        JdbcTemplate template = getTemplateFactory().createJdbcTemplate(DB_CONNECTION_TYPE);
        if (getLog().isTraceEnabled()) {
            getLog().trace("Getting JDBC template, timeout is {}", getQueryTimeoutSeconds());
        }
        template.setQueryTimeout(getQueryTimeoutSeconds());
        return template;
    }

    private void executeUpdate(JdbcTemplate jdbcTemplate, CharSequence sql) {
        executeUpdate(jdbcTemplate, sql, false);
    }

    /**
     * With expectResult the SQL goes through update and its affected-row count is returned;
     * otherwise it goes through execute and 0 is returned. Callers often pass several
     * semicolon-separated statements as one string, which the PostgreSQL JDBC driver runs in
     * order.
     */
    private int executeUpdate(JdbcTemplate jdbcTemplate, CharSequence sql, boolean expectResult) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Executing uupdate: {}", sql);
        }
        int result = 0;
        if (expectResult) {
            result = jdbcTemplate.update(sql.toString());
        } else {
            jdbcTemplate.execute(sql.toString());
        }
        return result;
    }

    /**
     * Binds one parameter and infers the SQL type when none is given: Date becomes TIMESTAMP, any
     * Number FLOAT, String VARCHAR, Boolean BOOLEAN, Map OTHER, and an object array a PostgreSQL
     * float array. A null value needs an explicit type. A value of any other class with no type
     * throws IllegalArgumentException.
     */
    private void setPreparedStatementValue(PreparedStatement ps, int index, Object value, Integer sqlType)
            throws SQLException {
        if (value == null) {
            if (sqlType == null) {
                throw new IllegalArgumentException("Null value passed for index " + index + " but no nullType defined");
            }
            ps.setNull(index, sqlType);
        } else {
            if (sqlType == null) {
                if (value instanceof Date) {
                    sqlType = Types.TIMESTAMP;
                    // The Date is turned into a java.sql.Timestamp with the same milliseconds,
                    // which setObject accepts for TIMESTAMP.
                    value = new Timestamp(((Date) value).getTime());
                } else if (value instanceof Number) {
                    sqlType = Types.FLOAT;
                } else if (value instanceof String) {
                    sqlType = Types.VARCHAR;
                } else if (value instanceof Boolean) {
                    sqlType = Types.BOOLEAN;
                } else if (value instanceof Map) {
                    sqlType = Types.OTHER;
                } else if (value.getClass().isArray()) {
                    sqlType = Types.ARRAY;
                    // Only boxed arrays such as Double[] can be passed here; a primitive array
                    // fails the Object[] cast.
                    value = ps.getConnection().createArrayOf("float", (Object[]) value);
                } else {
                    throw new IllegalArgumentException("Unhandled object " + value + ", type " + value.getClass()
                            + " with no SQL type specified");
                }
            } else {
                switch (sqlType) {
                    case Types.ARRAY:
                        if (!(value instanceof Array)) {
                            value = ps.getConnection().createArrayOf("float", (Object[]) value);
                        }
                        break;
                }
            }

        }
        if (value != null) {
            ps.setObject(index, value, sqlType);
        }
    }

    /**
     * Finds the auto-map rule for an hstore key and remembers positive matches in
     * keyAutoMapConfig, which doRollup creates anew for each primary table. Rules are tried in
     * collection order and the first fully matching pattern wins. Keys that match nothing are not
     * remembered, so they are rescanned on each call and return null.
     */
    private AutoMapColumnConfiguration getAutoMapConfigurationForKey(Collection<AutoMapColumnConfiguration> autoMapConfigs,
            String key, Map<String, AutoMapColumnConfiguration> keyAutoMapConfig) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Searching for auto-map config that matches HSTORE key {}", key);
        }
        AutoMapColumnConfiguration configMatch = keyAutoMapConfig.get(key);
        if (configMatch == null) {

            for (AutoMapColumnConfiguration config : autoMapConfigs) {
                for (String patternString : config.getColumnNamePatterns()) {
                    if (patternCache.getUnchecked(patternString).matcher(key).matches()) {
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("Found matching pattern: {}, type {}", patternString, config.getRollupType());
                        }
                        keyAutoMapConfig.put(key, config);
                        return config;
                    }
                }
            }
        }
        return configMatch;
    }

    /**
     * Adds one calendar unit in the JVM default time zone rather than a fixed duration. Adding
     * MONTHS to January 31 gives February 28 or 29, and a day that crosses a daylight-saving
     * change is 23 or 25 hours long in that zone. Any other unit returns the instant unchanged.
     */
    private Instant incrementInstant(Instant instant, ChronoUnit unit) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(instant.toEpochMilli());
        switch (unit) {
            case HOURS:
                cal.add(Calendar.HOUR_OF_DAY, 1);
                break;
            case DAYS:
                cal.add(Calendar.DAY_OF_YEAR, 1);
                break;
            case WEEKS:
                cal.add(Calendar.WEEK_OF_YEAR, 1);
                break;
            case MONTHS:
                cal.add(Calendar.MONTH, 1);
                break;
            case YEARS:
                cal.add(Calendar.YEAR, 1);
                break;
            default:
                break;

        }
        return cal.getTime().toInstant();
    }

    /**
     * Be sure it's set up properly.
     *
     * @param tableConfig the table configuration to check
     */
    private void validateTableConfig(RollupTableConfiguration tableConfig) {
        if (tableConfig.getPrimaryKeyColumns() == null || tableConfig.getPrimaryKeyColumns().isEmpty()) {
            throw new IllegalArgumentException("Table has no defined primary keys, cannot rollup");
        }
    }

    /**
     * Reads the key columns of a possibly schema-qualified table from JDBC metadata inside a
     * connection callback, then removes the configured excluded keys. A table without a primary
     * key, or one that does not exist, yields an empty set.
     */
    private Set<String> getPrimaryKeys(final JdbcTemplate jdbcTemplate, RollupTableConfiguration tableConfig,
            String tableName) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Getting primary keys for table: {}, will exclude: {}", tableName,
                    tableConfig.getExcludePrimaryKeys());
        }

        final Set<String> primaryKeys = Sets.newHashSet();
        jdbcTemplate.execute((Connection conn) -> {
            DatabaseMetaData dbMeta = conn.getMetaData();
            String[] schemaTable = tableName.split("\\.");
            if (getLog().isTraceEnabled()) {
                getLog().trace("Getting primary keys for table {}, schema {}",
                        schemaTable.length == 2 ? schemaTable[1] : schemaTable[0],
                        schemaTable.length == 2 ? schemaTable[0] : null);
            }
            ResultSet rs = dbMeta.getPrimaryKeys(null, schemaTable.length == 2 ? schemaTable[0] : null,
                    schemaTable.length == 2 ? schemaTable[1] : schemaTable[0]);
            while (rs.next()) {
                primaryKeys.add(rs.getString("COLUMN_NAME"));
            }
            if (getLog().isTraceEnabled()) {
                getLog().trace("Fetched primary keys for table {}: {} ", tableName, primaryKeys);
            }
            JdbcUtils.closeResultSet(rs);
            return null;
        });
        if (tableConfig.getExcludePrimaryKeys() != null) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Explicitly removing primary keys: {}", tableConfig.getExcludePrimaryKeys());
            }
            primaryKeys.removeAll(tableConfig.getExcludePrimaryKeys());
        }
        return primaryKeys;
    }

    /**
     * Replaces any configured keys with those read from the override table when one is given, else
     * from the configured source table. When rolling up from an earlier level, the override is
     * that level's target, such as "stats.sr_node_ho". An empty result throws
     * IllegalStateException, which rollupTable turns into a skipped table.
     */
    private void initializePrimaryKeys(final JdbcTemplate jdbcTemplate, RollupTableConfiguration tableConfig,
            String sourceTableOverride) {
        String partitionName = sourceTableOverride != null ? sourceTableOverride : tableConfig.getSourceTable();
        tableConfig.setPrimaryKeyColumns(getPrimaryKeys(jdbcTemplate, tableConfig, partitionName));
        if (tableConfig.getPrimaryKeyColumns() == null || tableConfig.getPrimaryKeyColumns().isEmpty()) {
            throw new IllegalStateException("No primary keys found for table " + tableConfig.getSourceTable());
        }
    }

    /**
     * Processes one batch of a primary table. It copies the keys of unprocessed rows into a
     * temporary table and derives the local periods they touch into a lookup table. It then
     * rebuilds those periods in the primary target and in each secondary table whose parent is
     * this source, and flags the picked rows as processed. The finally block drops only the
     * temporary tables that were actually created.
     */
    private void rollupPrimaryTable(JdbcTemplate jdbcTemplate, RollupConfiguration rollupConfig,
            RollupTableConfiguration tableConfig, DatabaseMetaData dbMetaData, ChronoUnit sourcePeriod, ChronoUnit targetPeriod,
            String sourceTableOverride, Map<String, AutoMapColumnConfiguration> keyAutoMapConfig, TimeZone localTimeZone,
            TimeZone lastTimeZone, int[] updateCount)
            throws SQLException, InterruptedException, ExecutionException, ParseException {
        String rollupPeriod = targetPeriod.toString();
        String sourceTable = sourceTableOverride != null ? sourceTableOverride : tableConfig.getSourceTable();
        String[] schTable = sourceTable.split("\\.");
        // Temporary names come from the bare table name: "stats.summaryreports" gives
        // summaryreports_tmprollup and summaryreports_tmplookup.
        String tempTable = (schTable.length == 2 ? schTable[1] : schTable[0]) + "_tmprollup";
        String tempTableLookup = (schTable.length == 2 ? schTable[1] : schTable[0]) + "_tmplookup";
        boolean tempTableCreated = false;
        boolean lookupTableCreated = false;
        try {
            // A null source period means reading raw rows, which use their own per-run limit;
            // higher levels use maxRowsPerPeriod.
            int maxRows = sourcePeriod == null ? rollupConfig.getMaxRowsPerMinPeriod()
                    : rollupConfig.getMaxRowsPerPeriod();
            if (getLog().isInfoEnabled()) {
                getLog().info("Rolling up data from source {},  period {}, max rows {}", sourceTable, sourcePeriod,
                        maxRows);
            }

            // When the local zone differs from the one saved for this target period, rollups built
            // in the old zone are dropped and the source is reset, so no target mixes periods of
            // two zones. On the first run no zone is saved and this is skipped.
            if ((lastTimeZone != null) && !localTimeZone.equals(lastTimeZone)) {
                String targetTable = getTargetTableName(tableConfig.getTargetTable(), targetPeriod.toString());
                timeZoneChanged(jdbcTemplate, sourceTable, targetTable, targetPeriod, lastTimeZone, localTimeZone);
            }
            // Picks up to maxRows unprocessed rows, newest end time first, and keeps only their
            // primary key columns. The same keys are used at the end to flag exactly these rows.
            StringBuilder sb = new StringBuilder("select ")
                    .append(tableConfig.getPrimaryKeyColumns().stream().collect(Collectors.joining(",")))
                    .append(" into temporary table ").append(tempTable).append(" from ").append(sourceTable).append(" where ")
                    .append(tableConfig.getProcessedColumn()).append(" = false order by ")
                    .append(tableConfig.getEndTimeColumnName()).append(" desc limit ").append(maxRows);
            if (getLog().isTraceEnabled()) {
                getLog().trace("Selecting temporary results: {}", sb);
            }
            executeUpdate(jdbcTemplate, sb);
            tempTableCreated = true;

            if (getLog().isTraceEnabled()) {
                getLog().trace("Rows selected, getting distinct {}", rollupPeriod);
            }
            // Truncates each picked row's local start and end to the target unit and keeps
            // distinct (period_start, period_end, object id) triples. The start, end and object id
            // columns are read from a table that holds only key columns, so they must be part of
            // the primary key. Example, hourly: a row from 10:50 to 11:10 local gives period_start
            // 10:00 and period_end 11:00.
            sb = new StringBuilder("select date_trunc('").append(rollupPeriod).append("', ")
                    .append(tableConfig.getStartTimeColumnName()).append("::timestamptz at time zone '")
                    .append(localTimeZone.getID()).append("') as period_start, date_trunc('").append(rollupPeriod)
                    .append("', ").append(tableConfig.getEndTimeColumnName()).append("::timestamptz at time zone '")
                    .append(localTimeZone.getID()).append("') as period_end, ")
                    .append(tableConfig.getObjectIdentifierColumn()).append(" into temporary table ")
                    .append(tempTableLookup).append(" from ").append(tempTable).append(" group by period_start, period_end, ")
                    .append(tableConfig.getObjectIdentifierColumn());
            if (getLog().isTraceEnabled()) {
                getLog().trace("Lookup table query is: {}", sb);
            }
            executeUpdate(jdbcTemplate, sb);
            // These indexes serve the "object id in (select ... where period_start = ? or
            // period_end = ?)" filter that every later query in this batch uses.
            sb = new StringBuilder("create index ").append(tempTableLookup).append("_uniqueid on ").append(tempTableLookup)
                    .append(" (").append(tableConfig.getObjectIdentifierColumn()).append("); ").append("create index ")
                    .append(tempTableLookup).append("_start on ").append(tempTableLookup)
                    .append(" (period_start); create index ").append(tempTableLookup).append("_end on ").append(tempTableLookup)
                    .append(" (period_end);");
            if (getLog().isTraceEnabled()) {
                getLog().trace("Lookup table index creation is: {}", sb);
            }
            executeUpdate(jdbcTemplate, sb);
            lookupTableCreated = true;
            final Set<Instant> rollupPeriods = new HashSet<>();
            // Both bounds of every pair go into one set, so each distinct period start is rebuilt
            // once; the example above yields 10:00 and 11:00. The values are wall-clock times
            // without a zone, read in the JVM default zone.
            jdbcTemplate.query(
                    "select distinct on (period_start, period_end) period_start, period_end from " + tempTableLookup,
                    null, null, rs -> {
                        while (rs.next()) {
                            rollupPeriods.add(rs.getTimestamp(1).toInstant());
                            rollupPeriods.add(rs.getTimestamp(2).toInstant());
                        }
                        return null;
                    });
            if (getLog().isTraceEnabled()) {
                getLog().trace("Distinct local rollup periods: {}", rollupPeriods);
            }
            // skipPrimaryKeys is true because the caller has already read this table's keys. A
            // false return means the table has no keys, and then no row is flagged.
            if (rollupTable(jdbcTemplate,
                    rollupConfig,
                    tableConfig,
                    sourcePeriod,
                    targetPeriod,
                    rollupPeriods,
                    true,
                    dbMetaData,
                    keyAutoMapConfig,
                    tempTableLookup,
                    localTimeZone,
                    lastTimeZone,
                    updateCount, null)) {
                String primarySourceTable = getTargetTableName(tableConfig.getTargetTable(), targetPeriod.toString());
                getTargetTableName(tableConfig.getTargetTable(), rollupPeriod);
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Primary table rollup complete, rolling up secondary tables");
                }
                // Secondary tables are matched by a parent table equal to this primary's source
                // table. They receive the primary target name so that rollupTable can take each
                // object's interval from its partition.
                for (final RollupTableConfiguration rtc : tableConfigs.stream().filter(rtc -> !rtc.isPrimary()).collect(
                        Collectors.toList())) {
                    if (rtc.getParentTable().equals(tableConfig.getSourceTable())) {
                        rollupTable(jdbcTemplate,
                                rollupConfig,
                                rtc,
                                sourcePeriod,
                                targetPeriod,
                                rollupPeriods,
                                false,
                                dbMetaData,
                                keyAutoMapConfig,
                                tempTableLookup,
                                localTimeZone,
                                lastTimeZone,
                                updateCount, primarySourceTable);
                    }
                }

                //Because we don't know that the primary key columns will 
                // necessarily be the overall primary key for the table 
                // joins must be performed on all primary key columns
                sb = new StringBuilder("update ").append(sourceTable).append(" set ")
                        .append(tableConfig.getProcessedColumn()).append(" = true from ").append(" (select ")
                        .append(tableConfig.getPrimaryKeyColumns().stream().collect(Collectors.joining(",")))
                        .append(" from ").append(tempTable).append(") as tmpdata where ");
                // Builds the join condition "src.pk1 = tmpdata.pk1 and src.pk2 = tmpdata.pk2",
                // with one term per key column.
                int i = 0;
                final Iterator<String> pkIt = tableConfig.getPrimaryKeyColumns().iterator();
                String pk = null;
                while (pkIt.hasNext()) {
                    pk = pkIt.next();
                    if (i > 0) {
                        sb.append(" and ");
                    }
                    sb.append(sourceTable).append(".").append(pk).append(" = tmpdata.").append(pk);
                    i++;
                }
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Processing row update: " + sb);
                }
                // The affected-row count becomes the batch size that doRollup reports. Rows are
                // flagged only after every rollup in this call has succeeded.
                updateCount[0] = executeUpdate(jdbcTemplate, sb, true);
                if (getLog().isDebugEnabled()) {
                    getLog().debug("All rollups complete, marked {} source primary rows rolled up", updateCount[0]);
                }
            }
        } finally {
            if (lookupTableCreated) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Dropping lookup table {}", tempTableLookup);
                }
                executeUpdate(jdbcTemplate, "drop table " + tempTableLookup);
            }
            if (tempTableCreated) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Dropping table {}", tempTable);
                }
                executeUpdate(jdbcTemplate, "drop table " + tempTable);
            }
            if (getLog().isInfoEnabled()) {
                getLog().info("Rolling up complete from source {}, period {}", sourceTable, rollupPeriod);
            }
        }
    }

    /**
     * Returns the distinct keys of one hstore column among rows that overlap the period and whose
     * object is in this period's lookup. Keys matching an auto-map or passthrough exclude pattern
     * are removed. Results are cached per column in hstoreKeyMap, which rollupTable creates per
     * period, so each column is queried once per period.
     */
    private Set<String> getUniqueHstoreKeys(JdbcTemplate jdbcTemplate, final String sourceTable,
            Map<String, Set<String>> hstoreKeyMap, RollupTableConfiguration tableConfig, final String columnName,
            Timestamp from, Timestamp to, final String tempLookupTable, Timestamp utcFrom, Timestamp utcTo,
            Timestamp utcExtendedTo) {
        long time = System.currentTimeMillis();
        if (getLog().isTraceEnabled()) {
            getLog().trace("Getting unique hstore keys, table {}, column {}, from {} to {}, utc {} to {}/{}", sourceTable,
                    columnName, from, to, utcFrom, utcTo, utcExtendedTo);
        }
        Set<String> hstoreKeys = hstoreKeyMap.get(columnName);
        if (hstoreKeys == null) {            
            StringBuilder sb = new StringBuilder("select distinct skeys(").append(columnName).append(") as ")
                    .append(columnName).append(" from ").append(sourceTable).append(" where ")
                    .append(tableConfig.getStartTimeColumnName()).append(" <= ? and (")
                    .append(tableConfig.getEndTimeColumnName()).append(" between ? and ?)")
                    .append(" and ").append(tableConfig.getObjectIdentifierColumn()).append(" in (select distinct(")
                    .append(tableConfig.getObjectIdentifierColumn()).append(") from ").append(tempLookupTable)
                    .append(" where period_start = ? or period_end = ?)");
            if (getLog().isTraceEnabled()) {
                getLog().trace("Selecting hstore keys, query: {}", sb);
            }
            
            // Parameters in placeholder order: the row starts by the UTC end and ends between the
            // UTC start and the extended UTC end. Its object must appear in the lookup with
            // period_start or period_end equal to the local period start.
            hstoreKeys = new HashSet<>(jdbcTemplate.queryForList(sb.toString(), new Object[]{utcTo, utcFrom, utcExtendedTo, from, from},
                    new int[]{Types.TIMESTAMP,Types.TIMESTAMP,Types.TIMESTAMP,Types.TIMESTAMP,Types.TIMESTAMP}, String.class));
            if (getLog().isTraceEnabled()) {
                getLog().trace("Read unique keys {}, filtering", hstoreKeys);
            }
            
            Collection<String> excludePatterns = new ArrayList<>();
            if (tableConfig.getAutoMapExcludesPatterns() != null)
                excludePatterns.addAll(tableConfig.getAutoMapExcludesPatterns());
            if (tableConfig.getPassThroughExcludesPatterns() != null)
                excludePatterns.addAll(tableConfig.getPassThroughExcludesPatterns());

            hstoreKeys = hstoreKeys.stream().filter(s -> {
                for (final String pattern : excludePatterns) {
                    if (patternCache.getUnchecked(pattern).matcher(s).matches()) {
                        return false;
                    }
                }
                return true;
            }).collect(Collectors.toSet());
            if (getLog().isTraceEnabled()) {
                getLog().trace("Resulting keys {}", hstoreKeys);
            }
            hstoreKeyMap.put(columnName, hstoreKeys);
            if (getLog().isDebugEnabled()) {
                getLog().debug("Took {} ms to fetch keys for column {}, table {}", System.currentTimeMillis()-time, columnName, sourceTable);
            }
        }
        return hstoreKeys;

    }

    /**
     * Builds the body of the iq query: one row per overlapping raw row, with its keys, the source
     * columns the rollup needs and four computed columns. Each ? appended here is matched by a
     * value and a type added to updateValues and updateTypes in the same order. These follow the
     * two already added by rollupTable for the delete. Moving a clause without moving its values
     * shifts every later binding.
     */
    private String generateSelectRawDataSql(JdbcTemplate jdbcTemplate, RollupTableConfiguration tableConfig,
            String sourceTable, Timestamp periodStartDate, Timestamp periodEndDate, List<Object> updateValues,
            List<Integer> updateTypes, Map<String, Set<String>> hstoreKeyMap, final String tempLookupTable,
            TimeZone inTimeZone, Timestamp utcStartDate, Timestamp utcEndDate, Timestamp utcExtendedEndDate) {
        StringBuilder sb = new StringBuilder();

        sb.append("select ");

        if (getLog().isTraceEnabled()) {
            getLog().trace(
                    "Generating RAW select SQL for source table {}, period {} to {}, utc {} to {}, temp lookup table {}",
                    sourceTable, periodStartDate, periodEndDate, utcStartDate, utcEndDate, tempLookupTable);
        }

        List<String> selectColumns = Lists.newArrayList();
        selectColumns.addAll(tableConfig.getPrimaryKeyColumns());

        tableConfig.getRollupColumns().forEach(rc -> {
            switch (rc.getRollupType()) {
                case PASSTHROUGH:
                    // PASSTHROUGH hstore columns are split into one selected column per key: key
                    // "a.b" of column attrs is selected as attrs->'a.b' as attrs_a__b, the alias
                    // that mergeRawHstore rebuilds from the same key.
                    if (tableConfig.getColumnInformation().get(rc.getSourceColumn()).type.equalsIgnoreCase("hstore")) {
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("Selecting unique keys out of hstore {}", rc.getSourceColumn());
                        }                        
                        getUniqueHstoreKeys(jdbcTemplate, sourceTable, hstoreKeyMap, tableConfig, rc.getSourceColumn(),
                                periodStartDate, periodEndDate, tempLookupTable, utcStartDate, utcEndDate, utcExtendedEndDate)
                                .forEach(k -> selectColumns.add(rc.getSourceColumn() + "->'" + k + "' as "
                                        + rc.getSourceColumn() + "_" + k.replace(".", "__")));
                    } else {
                        selectColumns.add(rc.getSourceColumn());
                    }
                    break;
                // IGNORE columns are not selected.
                case IGNORE:
                    break;
                default:
                    selectColumns.add(rc.getSourceColumn());
                    break;
            }
        });
        // Clips the row start to the period: the start is read in the local zone, the later of it
        // and the period start is kept, and the result goes back to UTC. A row starting at 09:50
        // local in the 10:00 hour gives 10:00.
        selectColumns.add(new StringBuilder().append("(greatest(").append(tableConfig.getStartTimeColumnName())
                .append("::timestamptz at time zone  '").append(inTimeZone.getID()).append("', ?) at time zone  '")
                .append(inTimeZone.getID()).append("') at time zone 'UTC' as ").append(INTERVAL_START_TIME_COLUMN)
                .toString());
        updateValues.add(periodStartDate);
        updateTypes.add(Types.TIMESTAMP);

        // Clips the row end the same way, using the earlier of it and the period end; a row ending
        // at 11:15 in the 10:00 hour gives 10:59:59.999.
        selectColumns.add(new StringBuilder().append("(least(").append(tableConfig.getEndTimeColumnName())
                .append("::timestamptz at time zone  '").append(inTimeZone.getID()).append("', ?) at time zone  '")
                .append(inTimeZone.getID()).append("') at time zone 'UTC' as ").append(INTERVAL_END_TIME_COLUMN)
                .toString());
        updateValues.add(periodEndDate);
        updateTypes.add(Types.TIMESTAMP);

        // Overlap in seconds, never below 1: a row from 10:45 to 11:15 in the 10:00 hour gives
        // about 900 seconds.
        selectColumns.add(new StringBuilder().append("greatest(1, extract(epoch from(least(")
                .append(tableConfig.getEndTimeColumnName()).append("::timestamptz at time zone  '")
                .append(inTimeZone.getID()).append("',?) - ")
                .append("               greatest(").append(tableConfig.getStartTimeColumnName())
                .append("::timestamptz at time zone  '")
                .append(inTimeZone.getID()).append("', ?)))) as ").append(TOTAL_ROLLUP_TIME_COLUMN).toString());
        updateValues.add(periodEndDate);
        updateTypes.add(Types.TIMESTAMP);
        updateValues.add(periodStartDate);
        updateTypes.add(Types.TIMESTAMP);

        // The overlap divided by the period length. For the same row in the hour ending at
        // 10:59:59.999 this is about 900 / 3600 = 0.25. A row outside the period gives zero or
        // less and is dropped later by "where percent_in_period > 0".
        selectColumns.add(new StringBuilder().append("extract(epoch from(least(")
                .append(tableConfig.getEndTimeColumnName()).append("::timestamptz at time zone  '")
                .append(inTimeZone.getID()).append("',?) - ")
                .append("               greatest(").append(tableConfig.getStartTimeColumnName())
                .append("::timestamptz at time zone  '")
                .append(inTimeZone.getID())
                .append("', ?)))/ extract(epoch from ?::timestamp - ?::timestamp) as ")
                .append(PERCENT_IN_PERIOD_COLUMN).toString());
        updateValues.add(periodEndDate);
        updateTypes.add(Types.TIMESTAMP);
        updateValues.add(periodStartDate);
        updateTypes.add(Types.TIMESTAMP);
        updateValues.add(periodEndDate);
        updateTypes.add(Types.TIMESTAMP);
        updateValues.add(periodStartDate);
        updateTypes.add(Types.TIMESTAMP);

        sb.append(selectColumns.stream().collect(Collectors.joining(",")));
        sb.append(" from ").append(sourceTable).append(" where (");
        // interval_start_time <= period and (interval_end_time between period_start and period_end)
        sb.append(tableConfig.getStartTimeColumnName()).append("<= ?::timestamp and (")
                .append(tableConfig.getEndTimeColumnName()).append(" between ?::timestamp and ?::timestamp)");
        updateValues.add(utcEndDate);
        updateTypes.add(Types.TIMESTAMP);
        updateValues.add(utcStartDate);
        updateTypes.add(Types.TIMESTAMP);
        updateValues.add(utcExtendedEndDate);
        updateTypes.add(Types.TIMESTAMP);
        sb.append(") and ").append(tableConfig.getObjectIdentifierColumn()).append(" in (select distinct(")
                .append(tableConfig.getObjectIdentifierColumn()).append(") from ").append(tempLookupTable)
                .append(" where period_start = ? or period_end = ?)");
        updateValues.add(periodStartDate);
        updateTypes.add(Types.TIMESTAMP);
        updateValues.add(periodStartDate);
        updateTypes.add(Types.TIMESTAMP);

        if (getLog().isTraceEnabled()) {
            getLog().trace("Raw select is: {}", sb);
        }
        return sb.toString();
    }

    /**
     * Rebuilds an hstore column from its expanded per-key columns. Each key becomes hstore('key',
     * aggregate), the pieces are joined with ||, and the aggregate follows the key's auto-map
     * rule. Keys a and b under SUM give (hstore('a', sum(iq.attrs_a::float)::text) || hstore('b',
     * sum(iq.attrs_b::float)::text)) as attrs. With no keys, the column is left out of both the
     * insert list and the select.
     */
    private void mergeRawHstore(RollupTableConfiguration tableConfig,
            Map<String, AutoMapColumnConfiguration> keyAutoMapConfig, String name, Set<String> hstoreKeys,
            List<String> insertColumns, StringBuilder selectSql) {

        if (getLog().isTraceEnabled()) {
            getLog().trace("Generating SQL to merge raw hstore values, name {}, keys {}", name, hstoreKeys);
        }

        if ((hstoreKeys != null) && (hstoreKeys.size() > 0)) {
            StringBuilder hstoreSb = new StringBuilder("(");
            AutoMapColumnConfiguration autoMapConfig = null;
            int index = 0;
            String selectPrefix = "iq." + name + "_";
            for (String key : hstoreKeys) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Processing key: {}", key);
                }
                if (index > 0) {
                    hstoreSb.append(" || ");
                }
                hstoreSb.append("hstore('").append(key).append("', ");

                // map the key to its selected column alias
                key = key.replace(".", "__");
                autoMapConfig = getAutoMapConfigurationForKey(tableConfig.getAutoMapColumns(), key, keyAutoMapConfig);
                if (autoMapConfig != null) {
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Found auto-map config: {}", autoMapConfig);
                    }
                    switch (autoMapConfig.getRollupType()) {
                        case CUSTOM:
                            throw new UnsupportedOperationException("Custom rollup not yet supported in hstore");
                        case SUM:
                            hstoreSb.append("sum(").append(selectPrefix).append(key).append("::float)::text");
                            break;
                        case AVG:
                            // Time-weighted mean over rows where the key has a value: 10 at 0.5
                            // and 20 at 0.25 give (5 + 5) / 0.75 = 13.33.
                            hstoreSb.append("(sum(").append(selectPrefix).append(key).append("::float").append(" * iq.")
                                    .append(PERCENT_IN_PERIOD_COLUMN).append(")").append(" / sum(case when ")
                                    .append(selectPrefix).append(key).append(" is not null then iq.")
                                    .append(PERCENT_IN_PERIOD_COLUMN).append(" else null end))::text");
                            break;
                        case AVGNZ:
                            hstoreSb.append("coalesce((sum(case when ").append(selectPrefix).append(key)
                                    .append(" > 0 then ").append(selectPrefix).append(key).append("::float").append(" * iq.")
                                    .append(PERCENT_IN_PERIOD_COLUMN).append(" else null end)").append(" / sum(case when ")
                                    .append(selectPrefix).append(key).append(" > 0 then iq.")
                                    .append(PERCENT_IN_PERIOD_COLUMN).append(" else null end)), 0)::text");
                            break;
                        case MIN:
                            hstoreSb.append("min(").append(selectPrefix).append(key).append("::float)::text");
                            break;
                        case MAX:
                            hstoreSb.append("max(").append(selectPrefix).append(key).append("::float)::text");
                            break;
                        case FIRST:
                            hstoreSb.append("first(").append(selectPrefix).append(key).append(")::text");
                            break;
                        case PASSTHROUGH:
                        // first and last are not built-in PostgreSQL aggregates, so the database
                        // must provide them.
                        case LAST:
                            hstoreSb.append("last(").append(selectPrefix).append(key).append(")::text");
                            break;
                        case OR:
                            hstoreSb.append("bool_or(").append(selectPrefix).append(key).append("::boolean)::text");
                            break;
                        case AND:
                            hstoreSb.append("bool_and(").append(selectPrefix).append(key).append("::boolean)::text");
                            break;
                        // Takes the comma-separated text of the first row, removes duplicate
                        // entries through array_distinct and joins it back with commas.
                        case MERGE:
                            hstoreSb.append("first(array_to_string(")
                                    .append("array_distinct(string_to_array(").append(selectPrefix).append(key).append(", ',')), ','))");
                            break;
                        default:
                            break;
                    }
                } else {
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("No automap found for key, passing through");
                    }
                    hstoreSb.append("last(").append(selectPrefix).append(key).append(")");
                }
                hstoreSb.append(")");
                index++;
            }
            hstoreSb.append(") as ").append(name);
            if (getLog().isTraceEnabled()) {
                getLog().trace("hstore creation SQL is: {}", hstoreSb);
            }
            insertColumns.add(name);
            selectSql.append(",").append(hstoreSb);
        }
    }

    /**
     * Rebuilds one period of one table in its target partition with a single parameterized script.
     * The script sets work_mem and deletes rows in the partition for every object in this period's
     * lookup. It may also fix the partition's primary key, then inserts freshly aggregated rows
     * and analyzes the partition. Deleting before inserting makes a rerun over the same period
     * replace the rows of those objects rather than duplicate them, while other objects' rows
     * stay.
     */
    private void rollupTable(
            JdbcTemplate jdbcTemplate,
            RollupConfiguration rollupConfig,
            RollupTableConfiguration tableConfig,
            String sourceTable,
            String targetTable,
            String rollupPeriod,
            Instant periodStart,
            Map<String, AutoMapColumnConfiguration> keyAutoMapConfig,
            String tempLookupTable, TimeZone inTimeZone, String primarySourceTable,DatabaseMetaData dbMetaData) throws ParseException, SQLException {

        // Get the instants in UTC and lookup/create the necessary target
        // table
        ChronoUnit rollupUnit = ChronoUnit.valueOf(rollupPeriod.toUpperCase());
        // For an hourly period starting at 10:00, periodEnd is 11:00 and endDate is 10:59:59.999,
        // so BETWEEN bounds stay inside the hour, and the UTC end is extended by half the unit, 30
        // minutes. ChronoUnit gives estimated durations for MONTHS and YEARS, so a month extends
        // by about 15.2 days.
        Instant periodEnd = incrementInstant(periodStart, rollupUnit);
        Timestamp startDate = new Timestamp(periodStart.toEpochMilli());
        Timestamp endDate = new Timestamp(periodEnd.toEpochMilli() - 1);
        // The UTC bounds from DateUtil.convertTimeZone are compared against the stored start and
        // end columns. The local bounds name the partition and match the lookup periods.
        Timestamp utcStartDate = new Timestamp(DateUtil.convertTimeZone(startDate, null, inTimeZone).getTime());
        Timestamp utcEndDate = new Timestamp(DateUtil.convertTimeZone(endDate, null, inTimeZone).getTime());
        long oversizeMs = rollupUnit.getDuration().toMillis() / 2;
        Timestamp utcExtendedEndDate = new Timestamp(utcEndDate.getTime() + oversizeMs);
        PartitionType partitionType = getPartitionTypeForInterval(rollupUnit);

        String partitionName = getPartitionUtil().getPartitionName(targetTable, partitionType, startDate, inTimeZone);
        // Secondary tables name the primary target's partition for the same period, from which the
        // psp query takes each object's interval.
        String primarySourcePartitionName = primarySourceTable != null ? 
                getPartitionUtil().getPartitionName(primarySourceTable, partitionType, startDate, inTimeZone) : null;
        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "Rolling up data from source table {} into target partition {} period {} local interval {} - {}, utc interval {} - {}, timezone {}, temp lookup table {}, primary source table {}",
                    sourceTable, partitionName, rollupUnit, startDate, endDate, utcStartDate, utcEndDate, inTimeZone,
                    tempLookupTable,primarySourcePartitionName);
        }

        // make sure the partition already exists - create it if not
        if (!getPartitionUtil().doesPartitionExist(targetTable, partitionType, startDate, inTimeZone)) {
            getPartitionUtil().createPartition(targetTable, partitionType, startDate,
                    tableConfig.getEndTimeColumnName(),
                    "alter table %%PARTNAME%% owner to impadmin; grant select on %%PARTNAME%% to reports;", inTimeZone);
        }

        final List<Object> updateValues = new ArrayList<>();
        final List<Integer> updateTypes = new ArrayList<>();
        // The partition's primary key is reconciled only for tables copied from a source table
        // that have no excluded keys; otherwise nothing is added.
        final String partAltSql = (tableConfig.getSourceSql() == null)
                && CollectionUtils.isEmpty(tableConfig.getExcludePrimaryKeys())
                ? validatePrimaryKeys(jdbcTemplate, rollupConfig, tableConfig, dbMetaData, rollupPeriod, partitionName)
                : "";
        // work_mem is raised for this session before the large aggregation. The two ? in the
        // delete are bound to the local period start, which must equal period_start or period_end
        // in the lookup.
        final StringBuilder rollupSql = new StringBuilder("SET work_mem = '500MB'; delete from ").append(partitionName).append(" where ")
                .append(tableConfig.getObjectIdentifierColumn()).append(" in (select distinct(")
                .append(tableConfig.getObjectIdentifierColumn()).append(") from ").append(tempLookupTable)
                .append(" where period_start = ? or period_end = ?);").append(partAltSql);
        updateValues.add(startDate);
        updateTypes.add(Types.TIMESTAMP);
        updateValues.add(startDate);
        updateTypes.add(Types.TIMESTAMP);

        final StringBuilder selectSql = new StringBuilder();
        final List<String> insertColumns = new ArrayList<>();
        Map<String, Set<String>> hstoreKeyMap = null;
        if (primarySourcePartitionName != null) {
            // we need to have rollup with original primary source table to get correct intervals right
            rollupSql.append("with psp as (select ")
                 .append(tableConfig.getObjectIdentifierColumn()).append(", ")
                 .append(tableConfig.getStartTimeColumnName()).append(" as ").append(INTERVAL_START_TIME_COLUMN).append(", ")
                 .append(tableConfig.getEndTimeColumnName()).append(" as ").append(INTERVAL_END_TIME_COLUMN)
                 .append(" from ").append(primarySourcePartitionName)
                 .append(")");
        }
        // For SQL-defined tables, the configured query is the select itself. Its markers are
        // replaced with the same kind of where clause and with literal UTC and local bounds, so it
        // adds no bind values. The insert columns are all query columns in select order, taken
        // from the index recorded in getColumnInformation.
        if (tableConfig.getSourceSql() != null) {
            String whereClause = " where (" + tableConfig.getStartTimeColumnName() + " <= '%%UTCEND%%' and ("
                    + tableConfig.getEndTimeColumnName()
                    + " between '%%UTCSTART%%' and '%%UTCEEND%%')) and node_id in (select distinct(node_id) from summaryreports_tmplookup where period_start = '%%LOCSTART%%' or period_end = '%%LOCSTART%%')";
            selectSql.append(tableConfig.getSourceSql().replaceAll("--WHERE", whereClause).replaceAll("--ADDWITH", "WITH ")
                    .replaceAll("%%PSOURCE%%", tempLookupTable)
                    .replaceAll("%%UTCSTART%%", utcStartDate.toString()).replaceAll("%%UTCEND%%", utcEndDate.toString())
                    .replaceAll("%%UTCEEND%%", utcExtendedEndDate.toString())
                    .replaceAll("%%LOCSTART%%", startDate.toString())
                    .replaceAll("%%LOCEND%%", endDate.toString()));
            insertColumns.addAll(tableConfig.getColumnInformation().values().stream().sorted(Comparator.comparingInt(ci -> ci.index)).map(ci -> ci.name).collect(Collectors.toList()));
        } else {
            // can do in one fell swoop query
            if (primarySourcePartitionName == null) {
                rollupSql.append("with ");
            } else {
                rollupSql.append(", ");
            }
            hstoreKeyMap = new HashMap<>();
            // iq_interval holds each object's earliest clipped start and latest clipped end. For
            // primary tables it reads them from iq; for secondary tables it reads the primary's
            // rolled-up partition, so secondary rows get the primary's interval.
            rollupSql.append("iq as (").append(generateSelectRawDataSql(jdbcTemplate, tableConfig, sourceTable, startDate, endDate, updateValues, updateTypes, hstoreKeyMap, tempLookupTable,
                    inTimeZone, utcStartDate, utcEndDate, utcExtendedEndDate)).append("), iq_interval as (select ")
                    .append(tableConfig.getObjectIdentifierColumn()).append(", min(").append(INTERVAL_START_TIME_COLUMN).append(") as start_date, max(")
                    .append(INTERVAL_END_TIME_COLUMN).append(") as end_date from ")
                    .append(primarySourcePartitionName != null ? "psp" : "iq")
                    .append(" group by ").append(tableConfig.getObjectIdentifierColumn()).append(")");

            // Key columns are inserted first. Keys other than the start and end time columns
            // become the grouping columns. The start and end time keys take the earliest start and
            // latest end of the object's interval from iq_interval. With keys (node_id, start,
            // end), node 7's rows clipped to 10:00–10:20 and 10:40–10:59:59.999 give one row from
            // 10:00 to 10:59:59.999.
            final List<String> groupBy = new ArrayList<>();
            for (String primaryKey : tableConfig.getPrimaryKeyColumns()) {
                insertColumns.add(primaryKey);
                if (selectSql.length() > 0) {
                    selectSql.append(",");
                } else {
                    selectSql.append("SELECT ");
                }
                if (!primaryKey.equals(tableConfig.getStartTimeColumnName())
                        && !primaryKey.equals(tableConfig.getEndTimeColumnName())) {
                    selectSql.append("iq.").append(primaryKey);
                    groupBy.add("iq." + primaryKey);
                } else {
                    if (primaryKey.equals(tableConfig.getStartTimeColumnName())) {
                        selectSql.append("min(iqi.").append("start_date").append(") as ").append(primaryKey);
                    } else {
                        selectSql.append("max(iqi.").append("end_date").append(") as ").append(primaryKey);
                    }
                }
            }
            for (RollupColumnConfiguration column : tableConfig.getRollupColumns()) {
                switch (column.getRollupType()) {
                    case FIRST:
                        if (tableConfig.getColumnInformation().get(column.getSourceColumn()).type
                                .equalsIgnoreCase("hstore")) {
                            mergeRawHstore(tableConfig, keyAutoMapConfig, column.getSourceColumn(),
                                    hstoreKeyMap.get(column.getSourceColumn()),
                                    insertColumns, selectSql);
                        } else {
                            insertColumns.add(column.getTargetColumn());
                            selectSql.append(",first(iq.").append(column.getSourceColumn()).append(") as ")
                                    .append(column.getTargetColumn());
                        }
                        break;
                    case LAST:
                        if (tableConfig.getColumnInformation().get(column.getSourceColumn()).type
                                .equalsIgnoreCase("hstore")) {
                            mergeRawHstore(tableConfig, keyAutoMapConfig, column.getSourceColumn(),
                                    hstoreKeyMap.get(column.getSourceColumn()),
                                    insertColumns, selectSql);
                        } else {
                            insertColumns.add(column.getTargetColumn());
                            selectSql.append(",last(iq.").append(column.getSourceColumn()).append(") as ")
                                    .append(column.getTargetColumn());
                        }
                        break;
                    // Time-weighted mean over rows where the value is not null: 10 at 0.5 and 20
                    // at 0.25 give (5 + 5) / 0.75 = 13.33. If every value is null the result is
                    // null.
                    case AVG:
                        insertColumns.add(column.getTargetColumn());
                        selectSql.append(",(sum(iq.").append(column.getSourceColumn()).append(" * ")
                                .append("iq.").append(PERCENT_IN_PERIOD_COLUMN).append(")").append(" / sum(case when ")
                                .append(column.getSourceColumn()).append(" is not null then iq.")
                                .append(PERCENT_IN_PERIOD_COLUMN)
                                .append(" else null end)) as ").append(column.getTargetColumn());
                        break;
                    // Same weighting over positive values only, giving 0 when there are none:
                    // values 0, then 10 at 0.5, then 20 at 0.25 give 13.33.
                    case AVGNZ:
                        insertColumns.add(column.getTargetColumn());
                        selectSql.append(",coalesce((sum((case when iq.").append(column.getSourceColumn())
                                .append(" > 0 then iq.").append(column.getSourceColumn()).append(" else null end) * ")
                                .append("iq.").append(PERCENT_IN_PERIOD_COLUMN)
                                .append(")").append(" / sum(case when ")
                                .append(column.getSourceColumn()).append(" > 0 then iq.")
                                .append(PERCENT_IN_PERIOD_COLUMN)
                                .append(" else null end)), 0) as ").append(column.getTargetColumn());
                        break;
                    // Integer sums land in the widened column type chosen by
                    // getColumnOverrideInformation.
                    case SUM:
                        insertColumns.add(column.getTargetColumn());
                        selectSql.append(",sum(iq.").append(column.getSourceColumn()).append(") as ")
                                .append(column.getTargetColumn());
                        break;
                    case MAX:
                        insertColumns.add(column.getTargetColumn());
                        selectSql.append(",max(iq.").append(column.getSourceColumn()).append(") as ")
                                .append(column.getTargetColumn());
                        break;
                    case MIN:
                        insertColumns.add(column.getTargetColumn());
                        selectSql.append(",min(iq.").append(column.getSourceColumn()).append(") as ")
                                .append(column.getTargetColumn());
                        break;
                    case OR:
                        insertColumns.add(column.getTargetColumn());
                        selectSql.append(",bool_or(iq.").append(column.getSourceColumn()).append(") as ")
                                .append(column.getTargetColumn());
                        break;
                    // Only integer-array columns, with type names starting with _int, are merged,
                    // through uniq and sort over intarray_accum, which must exist in the database.
                    // Other types are logged and left out of the insert.
                    case MERGE:
                        if (tableConfig.getColumnInformation().get(column.getSourceColumn()).type.startsWith("_int")) {
                            insertColumns.add(column.getTargetColumn());
                            selectSql.append(",uniq(sort(intarray_accum(iq.").append(column.getSourceColumn())
                                    .append(")))");
                        }else {
                            getLog().warn("Unhandled column {}, type {}", column.getSourceColumn(),
                                    column.getRollupType());
                        }
                        break;
                    case AND:
                        insertColumns.add(column.getTargetColumn());
                        selectSql.append(",bool_and(iq.").append(column.getSourceColumn()).append(") as ")
                                .append(column.getTargetColumn());
                        break;
                    case PASSTHROUGH:
                        if (tableConfig.getColumnInformation().get(column.getSourceColumn()).type
                                .equalsIgnoreCase("hstore")) {
                            mergeRawHstore(tableConfig, keyAutoMapConfig, column.getSourceColumn(),
                                    hstoreKeyMap.get(column.getSourceColumn()),
                                    insertColumns, selectSql);
                        } else {
                            insertColumns.add(column.getTargetColumn());
                            selectSql.append(",last(iq.").append(column.getSourceColumn()).append(") as ")
                                    .append(column.getTargetColumn());
                        }
                        break;
                    // The configured expression is inserted verbatim as an aggregate over the
                    // grouped iq rows, so it must refer to columns as iq.name.
                    case CUSTOM:
                        insertColumns.add(column.getTargetColumn());
                        selectSql.append(",(").append(column.getCustomRollup()).append(") as ")
                                .append(column.getTargetColumn());
                        break;
                    default:
                        getLog().warn("Unhandled column {}, type {}", column.getSourceColumn(), column.getRollupType());
                        break;
                }
            }

            // The row count and the summed overlap seconds are always the last two insert columns,
            // and generateTableCreateSql adds both to tables copied from a source table.
            insertColumns.add(ROLLUP_COUNT_COLUMN);
            selectSql.append(",count(*) as ").append(ROLLUP_COUNT_COLUMN);
            insertColumns.add(TOTAL_ROLLUP_TIME_COLUMN);
            selectSql.append(",sum(iq.").append(TOTAL_ROLLUP_TIME_COLUMN).append(") as ")
                    .append(TOTAL_ROLLUP_TIME_COLUMN);

            // The join attaches each row's object interval. Rows with no overlap are dropped, and
            // the grouping uses only the non-time key columns.
            selectSql.append(" from iq join iq_interval iqi on (iqi.").append(tableConfig.getObjectIdentifierColumn()).append(" = iq.").append(tableConfig.getObjectIdentifierColumn())
                .append(") where percent_in_period > 0 ")
                    .append(" group by ").append(groupBy.stream().collect(Collectors.joining(",")));

            selectSql.append(" order by ").append(tableConfig.getEndTimeColumnName()).append(" asc");
        }
        if (getLog().isTraceEnabled()) {
            getLog().trace("select SQL is {}", selectSql);
        }
        rollupSql.append("insert into ").append(partitionName).append(" (");
        rollupSql.append(insertColumns.stream().collect(Collectors.joining(",")))
                .append(") ").append(selectSql).append(";")
                .append("analyze ").append(partitionName).append(";");

        if (getLog().isTraceEnabled()) {
            getLog().trace("Rollup SQL is: {}, values {}, types {}", rollupSql, updateValues, updateTypes);
        }
        // Values and types are bound by position. ArrayUtils.toPrimitive turns the Integer type
        // list into the int[] that JdbcTemplate.update takes.
        jdbcTemplate.update(rollupSql.toString(), updateValues.toArray(), ArrayUtils.toPrimitive(updateTypes.toArray(new Integer[0])));
        if (getLog().isDebugEnabled()) {
            getLog().debug("Rollup complete source table {} into target partition {} period {} interval {} - {}",
                    sourceTable,
                    partitionName, rollupUnit, startDate, endDate);
        }

    }

    /**
     * Entry point for both levels of a rollup. With null intervals it treats the table as primary
     * and hands over to rollupPrimaryTable, which calls back here with the periods it found. With
     * intervals it loads column information once per configuration, makes sure the target table
     * fits and rebuilds each period. It returns false only when the source table has no usable
     * primary keys.
     */
    private boolean rollupTable(
            JdbcTemplate jdbcTemplate,
            RollupConfiguration rollupConfig,
            RollupTableConfiguration tableConfig,
            ChronoUnit sourcePeriod,
            ChronoUnit targetPeriod,
            Collection<Instant> rollupIntervals,
            boolean skipPrimaryKeys,
            DatabaseMetaData dbMetaData,
            Map<String, AutoMapColumnConfiguration> keyAutoMapConfig,
            String tempLookupTable,
            TimeZone localTimeZone,
            TimeZone lastTimeZone,
            int[] rollupCount, String primarySourceTable)
            throws SQLException, InterruptedException, ExecutionException, ParseException {
        long start = System.currentTimeMillis();
        try {
            if (getLog().isTraceEnabled()) {
                getLog().trace(
                        "Rolling up table {}, target {}, primary {}, source period {}, target period {}, intervals {}, primary source table {}, external SQL {}",
                        tableConfig.getSourceTable(),
                        tableConfig.getTargetTable(), tableConfig.isPrimary(), sourcePeriod, targetPeriod,
                        rollupIntervals,primarySourceTable,tableConfig.getSourceSql());
            }
            
            // Raw data comes from the configured source table, while a higher level reads the
            // previous level's target; building days from hours reads "stats.sr_node_ho".
            final String sourceTable = sourcePeriod == null ? tableConfig.getSourceTable() :
                getTargetTableName(tableConfig.getTargetTable(), sourcePeriod.toString());

            // SQL-defined tables with no source table skip key reading and the metadata fetch.
            if (StringUtils.isNotEmpty(tableConfig.getSourceTable())) {
                try {
                    if (!skipPrimaryKeys) {
                        initializePrimaryKeys(jdbcTemplate, tableConfig, sourcePeriod != null ? sourceTable : null);
                    }
                    validateTableConfig(tableConfig);
                } catch (IllegalStateException | IllegalArgumentException e) {
                    getLog().warn("No primary keys found for source table " + sourceTable + ", maybe no data?");
                    return false;
                }
                // Metadata is fetched once here and passed down, so the calls it triggers reuse
                // it.
                if (dbMetaData == null) {
                    dbMetaData = jdbcTemplate.execute((Connection conn) -> conn.getMetaData());
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Read DB metadata: {}", dbMetaData);
                    }
                }
            }
            if (rollupIntervals == null) {
                // primary table 
                rollupPrimaryTable(jdbcTemplate, rollupConfig, tableConfig, dbMetaData, sourcePeriod,
                        targetPeriod, sourceTable, keyAutoMapConfig, localTimeZone, lastTimeZone, rollupCount);
            } else {
                // Column information, and with it the auto-mapped rollup columns, is computed on
                // the first period after a reload and stored on the configuration object. Later
                // periods and runs skip this work until initConfig builds new objects.
                if (tableConfig.getColumnInformation() == null) {
                    if (StringUtils.isNotEmpty(tableConfig.getSourceSql())) {
                        tableConfig.setColumnInformation(getColumnInformation(jdbcTemplate, tableConfig, primarySourceTable));
                    } else {
                        tableConfig.setColumnInformation(getColumnInformation(dbMetaData, tableConfig.getSourceTable()));
                        // process now that column information is defined
                        processAutoMapColumns(tableConfig);
                    }
                }
                String rollupPeriod = targetPeriod.toString();
                final String targetTable = getTargetTableName(tableConfig.getTargetTable(), rollupPeriod);
                validateTargetTable(jdbcTemplate, rollupConfig, tableConfig, dbMetaData, rollupPeriod, sourceTable,
                        targetTable, sourcePeriod);
                for (Instant interval : rollupIntervals) {
                    rollupTable(jdbcTemplate, rollupConfig, tableConfig, sourceTable, targetTable, rollupPeriod,
                            interval, keyAutoMapConfig, tempLookupTable, localTimeZone, primarySourceTable,dbMetaData);
                }
           }
        } finally {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Rollup of table {}, from {}, to {},  finished after {} ms",
                        tableConfig.getSourceTable(), sourcePeriod, targetPeriod, System.currentTimeMillis() - start);
            }
        }
        return true;
    }

    /**
     * Builds bare configurations for every table in pg_tables, named "schema.table", that fully
     * matches at least one include pattern and no exclude pattern. The include list must be
     * non-null; a null exclude list is replaced by an empty one on the configuration itself.
     * Include "stats\.summaryreport.*" with exclude ".*_old" picks stats.summaryreports but not
     * stats.summaryreport_old.
     */
    private Collection<RollupTableConfiguration> getDefaultTableConfigurations(RollupConfiguration rollupConfig) {
        Collection<RollupTableConfiguration> tableConfigs = new ArrayList<>();
        if (!rollupConfig.getDefaultSourceTablesPatterns().isEmpty()) {
            if (rollupConfig.getDefaultSourceTablesExcludesPatterns() == null) {
                rollupConfig.setDefaultSourceTablesExcludesPatterns(new ArrayList<>());
            }
            if (getLog().isTraceEnabled()) {
                getLog().trace("Initializing default table configurations, matches {}, excludes {}",
                        rollupConfig.getDefaultSourceTablesPatterns(),
                        rollupConfig.getDefaultSourceTablesExcludesPatterns());
            }
            Collection<String> tableNames = getTransactionFactory().getTransaction(true).execute(ts -> {
                return getJdbcTemplate().execute((Connection cnctn) -> {
                    Collection<String> tableNames1 = new ArrayList<>();
                    // Rows are fetched 100 at a time, since a database can hold many tables.
                    PreparedStatement ps = cnctn.prepareStatement("select schemaname || '.' || tablename from pg_tables");
                    ps.setFetchSize(100);
                    ResultSet rs = ps.executeQuery();
                    try {
                        while (rs.next()) {
                            tableNames1.add(rs.getString(1));
                        }
                    } finally {
                        JdbcUtils.closeResultSet(rs);
                    }
                    return tableNames1;
                });
            });
            if (getLog().isTraceEnabled()) {
                getLog().trace("{} table names read, matching and excluding", tableNames.size());
            }
            Collection<String> matchingTables = tableNames.stream().filter(t -> {
                for (final String matchPattern : rollupConfig.getDefaultSourceTablesPatterns()) {
                    if (patternCache.getUnchecked(matchPattern).matcher(t).matches()) {
                        return true;
                    }
                }
                return false;
            }).filter(t -> {
                for (final String matchPattern : rollupConfig.getDefaultSourceTablesExcludesPatterns()) {
                    if (patternCache.getUnchecked(matchPattern).matcher(t).matches()) {
                        return false;
                    }
                }
                return true;
            }).collect(Collectors.toList());
            if (getLog().isTraceEnabled()) {
                getLog().trace("Matching tables: {}", matchingTables);
            }
            matchingTables.forEach(t -> {
                RollupTableConfiguration c = new RollupTableConfiguration();
                c.setSourceTable(t);
                tableConfigs.add(c);
            });
        }
        return tableConfigs;
    }

    /**
     * Fills unset fields of one table configuration from the global defaults. Single-valued fields
     * are set only when null, while auto-map rules and exclude patterns get the defaults appended
     * after the table's own entries. Because processAutoMapColumns lets the first match win, a
     * table's own auto-map rules take precedence over the defaults.
     */
    private void setRollupTableConfigurationDefaults(RollupConfiguration rollupConfig,
            RollupTableConfiguration tableConfig)
            throws IOException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Setting defaults for table config {} that have not been overridden, current config: {}",
                    tableConfig.getSourceTable(), tableConfig);
        }

        // Tables without a source table, such as SQL-defined ones, get no auto-map, passthrough or
        // exclude defaults.
        if ((rollupConfig.getDefaultAutoMapColumns() != null) && StringUtils.isNotEmpty(tableConfig.getSourceTable())) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Adding auto-map columns {}", rollupConfig.getDefaultAutoMapColumns());
            }
            if (tableConfig.getAutoMapColumns() == null) {
                tableConfig.setAutoMapColumns(new ArrayList<>());
            }
            tableConfig.getAutoMapColumns().addAll(rollupConfig.getDefaultAutoMapColumns());
        }
        if ((tableConfig.getRollupPeriods() == null) || tableConfig.getRollupPeriods().isEmpty()) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Setting default rollup periods {}", rollupConfig.getDefaultRollupPeriods());
            }
            tableConfig.setRollupPeriods(new ArrayList<>(rollupConfig.getDefaultRollupPeriods()));
        }
        if ((tableConfig.getProcessedColumn() == null) && (rollupConfig.getDefaultProcessedColumn() != null)) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Setting process-column {}", rollupConfig.getDefaultProcessedColumn());
            }
            tableConfig.setProcessedColumn(rollupConfig.getDefaultProcessedColumn());
        }
        if ((tableConfig.getStartTimeColumnName() == null)
                && (rollupConfig.getDefaultStartTimeColumnName() != null)) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Setting start-time-column {}", rollupConfig.getDefaultStartTimeColumnName());
            }
            tableConfig.setStartTimeColumnName(rollupConfig.getDefaultStartTimeColumnName());
        }
        if ((tableConfig.getEndTimeColumnName() == null) && (rollupConfig.getDefaultEndTimeColumnName() != null)) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Setting end-time-column {}", rollupConfig.getDefaultEndTimeColumnName());
            }
            tableConfig.setEndTimeColumnName(rollupConfig.getDefaultEndTimeColumnName());
        }
        // The default target name is the source name with "tnt_audit" replaced by "lwl_rollup",
        // plus the optional suffix; getTargetTableName adds the period later.
        if (StringUtils.isEmpty(tableConfig.getTargetTable())) {
            // if not specified, give it a generic name
            tableConfig.setTargetTable(tableConfig.getSourceTable().replace("tnt_audit", "lwl_rollup") +
                    (StringUtils.isNotEmpty(rollupConfig.getDefaultTargetTableSuffix())
                            ? rollupConfig.getDefaultTargetTableSuffix() : ""));
            if (getLog().isTraceEnabled()) {
                getLog().trace("Setting target-table to {}", tableConfig.getTargetTable());
            }
        }
        if ((tableConfig.isPassThroughUnmappedColumns() == null)
                && (rollupConfig.getDefaultPassThroughUnmappedColumns() != null)
                && StringUtils.isNotEmpty(tableConfig.getSourceTable())) {
            tableConfig.setPassThroughUnmappedColumns(rollupConfig.getDefaultPassThroughUnmappedColumns());
            if (getLog().isTraceEnabled()) {
                getLog().trace("Setting passthrough unmapped to {}", tableConfig.isPassThroughUnmappedColumns());
            }
        }
        if ((rollupConfig.getDefaultPassThroughExcludesPatterns() != null)
                && StringUtils.isNotEmpty(tableConfig.getSourceTable())) {
            if (tableConfig.getPassThroughExcludesPatterns() == null) {
                tableConfig.setPassThroughExcludesPatterns(new ArrayList<>());
            }
            tableConfig.getPassThroughExcludesPatterns().addAll(rollupConfig.getDefaultPassThroughExcludesPatterns());
            if (getLog().isTraceEnabled()) {
                getLog().trace("Setting passthrough excludes to {}", tableConfig.getPassThroughExcludesPatterns());
            }
        }
        if ((rollupConfig.getDefaultAutoMapExcludesPatterns() != null)
                && StringUtils.isNotEmpty(tableConfig.getSourceTable())) {
            if (tableConfig.getAutoMapExcludesPatterns() == null) {
                tableConfig.setAutoMapExcludesPatterns(new ArrayList<>());
            }
            tableConfig.getAutoMapExcludesPatterns().addAll(rollupConfig.getDefaultAutoMapExcludesPatterns());
            if (getLog().isTraceEnabled()) {
                getLog().trace("Setting automap excludes to {}", tableConfig.getAutoMapExcludesPatterns());
            }
        }
        if ((rollupConfig.getDefaultParentTable() != null) && (tableConfig.getParentTable() == null)) {
            tableConfig.setParentTable(rollupConfig.getDefaultParentTable());
            if (getLog().isTraceEnabled()) {
                getLog().trace("Setting parent table to {}", tableConfig.getParentTable());
            }
        }
        if ((rollupConfig.getDefaultObjectIdentifierColumn() != null) &&
                (tableConfig.getObjectIdentifierColumn() == null)) {
            tableConfig.setObjectIdentifierColumn(rollupConfig.getDefaultObjectIdentifierColumn());
            if (getLog().isTraceEnabled()) {
                getLog().trace("Setting object ID to {}", tableConfig.getObjectIdentifierColumn());
            }
        }
        // A configured file is read into the source SQL here. Configuring both a file and inline
        // SQL throws IllegalStateException, which initConfig does not catch.
        if (StringUtils.isNotEmpty(tableConfig.getSourceFile())) {
            if (StringUtils.isNotEmpty(tableConfig.getSourceSql())) {
                throw new IllegalStateException(
                        "Both external sql and external source defined for table " + tableConfig.getTargetTable());
            }
            tableConfig.setSourceSql(FileUtils.readFileToString(new File(tableConfig.getSourceFile())));
        }
    }

    /**
     * Finds tables in the target's schema whose names match "%_" plus the first two letters of the
     * period name, then "_", the old zone name as PartitionUtil writes it, and "_%". Matching is
     * case-insensitive through ilike; "Hours" gives "%_Ho_<zone>_%". Those tables are dropped with
     * cascade, and every source row gets rolled_up = false, so later batches rebuild the periods
     * in the new zone. The target name must be schema-qualified, because its first dot-separated
     * part is used as the schema.
     */
    private void timeZoneChanged(final JdbcTemplate jdbcTemplate, final String sourceTable, final String targetTable,
            final ChronoUnit targetPeriod, final TimeZone lastTimeZone, final TimeZone currentTimeZone) {
        if (getLog().isTraceEnabled()) {
            getLog().trace(
                    "For rollup period {}, source {}, target {}, timezone changed from {} to {}, will remove rollups and mark for reprocessing",
                    targetPeriod, sourceTable, targetTable, lastTimeZone, currentTimeZone);
        }
        final String[] schemaTable = targetTable.split("\\.");
        Collection<String> oldTargetTables = jdbcTemplate.queryForList(
                "select tablename from pg_tables where schemaname = ? and tablename ilike ?",
                new Object[]{
                    schemaTable[0],
                    "%_" + targetPeriod.toString().substring(0, 2) + "_"
                    + getPartitionUtil().getTimeZoneName(lastTimeZone) + "_%"
                }, new int[]{Types.VARCHAR, Types.VARCHAR}, String.class);
        if (getLog().isTraceEnabled()) {
            getLog().trace("Will drop tables: {}", oldTargetTables);
        }
        StringBuilder sb = new StringBuilder();
        oldTargetTables.forEach(table -> {
            sb.append("drop table ").append(schemaTable[0]).append(".").append(table)
                    .append(" cascade;");
        });
        sb.append("update ").append(sourceTable).append(" set rolled_up = false;");
        if (getLog().isTraceEnabled()) {
            getLog().trace("Timezone change result SQL is: {}", sb);
        }
        executeUpdate(jdbcTemplate, sb);
    }

    /**
     * Rolls up every primary table and its secondary tables from the source period into the target period, unless the
     * database disk usage is over the purge threshold, and saves a log record with the outcome.
     */
    synchronized void doRollup(ChronoUnit sourcePeriod, ChronoUnit targetPeriod, GlobalOptsDao globalOptionsDao,
            GlobalOpts globalOptions) {
        long startMs = System.currentTimeMillis();
        TimeZone localTimeZone = getLocalTimeZone();

        // The zone saved after the last successful run of this target period; null on the first
        // run.
        TimeZone lastTimeZone = globalOptions.getLastPurgeTimeZones() != null
                ? globalOptions.getLastPurgeTimeZones().get(targetPeriod) : null;

        LogRecord logRecord = new LogRecord();
        logRecord.setType(LogRecordType.SYSTEM);
        // getPartitionTypeForInterval throws here, outside the try block, for any unit it does not
        // support.
        String rollupIntervalName = StringUtils
                .capitalize(getPartitionTypeForInterval(targetPeriod).toString().toLowerCase());
        // Arrays let the transaction callbacks write counts back. logRowCount keeps only the count
        // of the first primary table that completes.
        final int[] rowCount = {0};
        final Integer[] logRowCount = {null};
        if (getLog().isInfoEnabled()) {
            getLog().info("Starting data rollup from {} to {}, current timezone {}, last timezone {}", sourcePeriod,
                    targetPeriod,
                    localTimeZone, lastTimeZone);
        }
        // Rollup runs only while disk usage is strictly below the purge threshold. Equal or higher
        // usage skips it and records a FATAL log entry.
        if (globalOptions.getDatabasePurgeParameters().getCurrentDiskUsagePercent()
                < globalOptions.getDatabasePurgeParameters().getDiskUsedPurgePercent()) {
            try {
                configMonitor.enter();
                // Reloads the configuration file on every run, so edits take effect at the next
                // run even without a file event.
                initConfig();
                // roll up primary tables as needed
                if (!tableConfigs.isEmpty()) {
                    final Collection<RollupTableConfiguration> primaryTables = tableConfigs.stream()
                            .filter(rtc -> rtc.isPrimary()).collect(Collectors.toList());
                    for (final RollupTableConfiguration primaryTable : primaryTables) {
                        final Map<String, AutoMapColumnConfiguration> keyAutoMapConfig = new HashMap<>();
                        // Each primary table, together with its secondary tables, runs in its own
                        // transaction and gets its own cache of hstore rule matches.
                        getTransactionFactory().getTransaction(false).execute(new TransactionCallbackWithoutResult() {
                            @Override
                            protected void doInTransactionWithoutResult(TransactionStatus ts) {
                                JdbcTemplate jdbcTemplate = getJdbcTemplate();
                                try {

                                    rollupTable(jdbcTemplate, rollupConfiguration, primaryTable, sourcePeriod,
                                            targetPeriod, null, false, null, keyAutoMapConfig, null, localTimeZone,
                                            lastTimeZone, rowCount, null);
                                    if (getLog().isInfoEnabled()) {
                                        getLog().info("Completed data rollup, period {}, rows {}", sourcePeriod,
                                                rowCount[0]);
                                    }
                                    if (logRowCount[0] == null) {
                                        logRowCount[0] = rowCount[0];
                                    }
                                    // remember the time zone used for this rollup period
                                    if (globalOptions.getLastPurgeTimeZones() == null) {
                                        globalOptions.setLastPurgeTimeZones(new HashMap<>());
                                    }
                                    // The zone is saved only after a successful rollup, so after a
                                    // failure the next run compares against the previously saved
                                    // zone.
                                    globalOptions.getLastPurgeTimeZones().put(targetPeriod, localTimeZone);
                                    globalOptionsDao.save(globalOptions).get();
                                } catch (SQLException | InterruptedException | ExecutionException | ParseException e) {
                                    getLog().error("Rollup failed", e);
                                    logRecord.setLevel(LogLevel.FATAL);
                                    logRecord.setMessage(rollupIntervalName + " rollup failed: " +
                                            e.getLocalizedMessage());

                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                Throwable rootException = ExceptionUtils.getRootCause(e);
                getLog().error("Rollup failed", rootException);
                // When the exception's message mentions out of memory, maxRowsPerPeriod drops by
                // 500 if it is above 500, for example from 2000 to 1500. Otherwise it drops by 100
                // when maxRowsPerMinPeriod is above 100.
                if ((e.getLocalizedMessage() != null)
                        && (e.getLocalizedMessage().toLowerCase().indexOf("out of memory") >= 0)) {
                    int currentRollupSize = rollupConfiguration.getMaxRowsPerPeriod();
                    if (rollupConfiguration.getMaxRowsPerPeriod() > 500) {
                        rollupConfiguration.setMaxRowsPerPeriod(rollupConfiguration.getMaxRowsPerPeriod() - 500);
                    } else if (rollupConfiguration.getMaxRowsPerMinPeriod() > 100) {
                        rollupConfiguration.setMaxRowsPerPeriod(rollupConfiguration.getMaxRowsPerPeriod() - 100);
                    }
                    getLog().error(
                            "Rollup failed due to apparent out of memory in the database.  Current rollup size is {} rows, new size is {}",
                            currentRollupSize, rollupConfiguration.getMaxRowsPerPeriod());
                }
                logRecord.setLevel(LogLevel.FATAL);
                logRecord.setMessage(rollupIntervalName + " rollup failed: " + rootException.getLocalizedMessage());
            } finally {
                configMonitor.leave();
            }
        } else {
            getLog().warn("Skipping rollup for interval {} as DB usage is currently {}", rollupIntervalName,
                    globalOptions.getDatabasePurgeParameters().getCurrentDiskUsagePercent());
            logRecord.setLevel(LogLevel.FATAL);
            logRecord.setMessage(rollupIntervalName + " rollup skipped as database usage is currently "
                    + globalOptions.getDatabasePurgeParameters().getCurrentDiskUsagePercent()
                    + "%, exceeding threshold of "
                    + globalOptions.getDatabasePurgeParameters().getDiskUsedPurgePercent() + "%");
        }

        long rollupDurationMs = System.currentTimeMillis() - startMs;

        if (getLog().isInfoEnabled()) {
            getLog().info("Rollup finished in {} ms", rollupDurationMs);
        }
        logRecord.setTime(new Date());
        // No message means there was neither a failure nor a skip, so the entry becomes an INFO
        // summary with the duration in words and the first table's row count.
        if (logRecord.getMessage() == null) {
            logRecord.setLevel(LogLevel.INFO);
            logRecord.setMessage(rollupIntervalName + " rollup completed in "
                    + DurationFormatUtils.formatDurationWords(rollupDurationMs, true, true)
                    + ".  " + logRowCount[0] + " records rolled up.");
        }
        if (getLogRecordDao() != null) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Saving rollup log record: {}", logRecord);
            }
            // A failure to save the log record is only logged, so it never affects the rollup
            // result.
            try {
                getLogRecordDao().save(logRecord);
            } catch (Exception e) {
                getLog().error("Failed to save log record", e);
            }
        }
    }

    /**
     * Old jobs are removed before the configuration is replaced, and new jobs are then built from
     * the new configuration.
     */
    private void initRollup() {
        unscheduleJobs();
        initConfig();
        scheduleRollupJobs();
    }

    /**
     * Parses the JSON file with Gson, then, under the monitor, swaps in the new configuration,
     * merges in default table configurations and fills defaults for each table. An IOException
     * leaves the previous configuration in place. A JSON syntax error is unchecked and reaches the
     * caller.
     */
    private synchronized void initConfig() {
        FileReader fRead = null;
        BufferedReader bRead = null;
        try {
            bRead = new BufferedReader(fRead = new FileReader(getConfigurationFile()));
            RollupConfiguration newRollupConfiguration = new Gson().fromJson(bRead, RollupConfiguration.class);
            if (getLog().isTraceEnabled()) {
                getLog().trace("Full configuration is: {}", newRollupConfiguration);
            }
            // swap in the new configuration while holding the monitor
            try {
                configMonitor.enter();
                patternCache.invalidateAll();
                rollupConfiguration = newRollupConfiguration;
                // tableConfigs is the configuration's own tables list, so the default
                // configurations are appended to that list.
                tableConfigs = rollupConfiguration.getTables();
                if (tableConfigs == null) {
                    tableConfigs = new ArrayList<>();
                }
                // initialize default rollups
                Collection<RollupTableConfiguration> defaultTableConfigs = getDefaultTableConfigurations(
                        rollupConfiguration);
                if (rollupConfiguration.getTables() != null) {
                    // remove any default table configuration where there is an actual 
                    // custom table configuration
                    defaultTableConfigs = defaultTableConfigs.stream().filter(tc -> {
                        for (RollupTableConfiguration tco : rollupConfiguration.getTables()) {
                            if (StringUtils.isNotEmpty(tc.getSourceTable())
                                    && StringUtils.isNotEmpty(tco.getSourceTable())
                                    && tco.getSourceTable().equalsIgnoreCase(tc.getSourceTable())) {
                                if (getLog().isTraceEnabled()) {
                                    getLog().trace("Removing default config for table {} as has specific config",
                                            tc.getSourceTable());
                                }
                                return false;
                            }
                        }
                        return true;
                    }).collect(Collectors.toList());
                }
                tableConfigs.addAll(defaultTableConfigs);
                for (RollupTableConfiguration tableConfig : tableConfigs) {
                    setRollupTableConfigurationDefaults(rollupConfiguration, tableConfig);
                }
            } finally {
                configMonitor.leave();
            }
        } catch (IOException e) {
            getLog().error("Error reading descriptions file, nothing can be done", e);
        } finally {
            if (bRead != null) {
                IOUtils.closeQuietly(bRead);
            }
            if (fRead != null) {
                IOUtils.closeQuietly(fRead);
            }
        }
    }

    /**
     * Minutes between runs for each target period: 5 for hours, 10 for days, 30 for weeks, 60 for
     * months and 120 for years. Other units get a quarter of their duration in seconds after a
     * warning, so MINUTES gives 60 / 4 = 15.
     */
    private int getMinRollupPeriodMin(ChronoUnit period) {
        int rollupPeriod = 0;
        switch (period) {
            case HOURS:
                rollupPeriod = 5;
                break;
            case DAYS:
                rollupPeriod = 10;
                break;
            case WEEKS:
                rollupPeriod = 30;
                break;
            case MONTHS:
                rollupPeriod = 60;
                break;
            case YEARS:
                rollupPeriod = 120;
                break;
            default:
                getLog().warn("Unofficial rollup period: {}", period);
                rollupPeriod = (int) period.getDuration().getSeconds() / 4;
                break;
        }
        return rollupPeriod;
    }

    /**
     * Schedules one repeating Quartz job per default rollup period under the job-key lock, after
     * removing existing jobs. Periods must be ChronoUnit constant names such as "HOURS", or
     * valueOf throws IllegalArgumentException. Jobs are scheduled only when rollupJobPeriodMin is
     * positive, though the interval itself comes from getMinRollupPeriodMin.
     */
    private void scheduleRollupJobs() {
        synchronized (rollupJobKeys) {
            unscheduleJobs();
            if (rollupConfiguration.getRollupJobPeriodMin() > 0) {
                List<String> rollupPeriods = rollupConfiguration.getDefaultRollupPeriods();

                for (String rollupPeriod : rollupPeriods) {
                    // The job data carries this service instance, the target period, the options
                    // DAO and the interval in minutes for InspectionDataRollupJob.
                    JobDataMap dataMap = new JobDataMap();
                    dataMap.put(InspectionDataRollupServiceImpl.class.getName(), this);
                    ChronoUnit targetPeriod = ChronoUnit.valueOf(rollupPeriod);
                    dataMap.put("targetPeriod", targetPeriod);
                    GlobalOptsDao globalOptionsDao = getGlobalOptionsDao();
                    dataMap.put("globalOptionsDao", globalOptionsDao);
                    try {
                        int rollupPeriodMin = getMinRollupPeriodMin(targetPeriod);
                        dataMap.put("rollupPeriodMin", rollupPeriodMin);
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("Scheduling rollup job,  data target {}, refresh period {} min",
                                    targetPeriod,
                                    rollupPeriodMin);
                        }
                        // Names are "InspectionDataRollup_" plus the period's toString, such as
                        // InspectionDataRollup_Hours, and triggers are grouped under the job's
                        // simple class name.
                        String name = "InspectionDataRollup_" + targetPeriod;
                        JobDetail rollupJobDetails = JobBuilder.newJob(InspectionDataRollupJob.class)
                                .setJobData(dataMap)
                                .withIdentity(name).build();
                        Trigger overviewTrigger = TriggerBuilder.newTrigger()
                                .withIdentity(name, InspectionDataRollupJob.class.getSimpleName())
                                .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                                        .withIntervalInMinutes(rollupPeriodMin).repeatForever())
                                .startAt(new Date(System.currentTimeMillis()
                                        + ((rollupPeriodMin / 20) * 60 * 1000L))).build();
                        getScheduler().scheduleJob(rollupJobDetails, overviewTrigger);
                        // Keys are recorded only after scheduling succeeds. A SchedulerException
                        // ends the loop with IllegalStateException, and periods scheduled before
                        // it stay scheduled and recorded.
                        rollupJobKeys.add(rollupJobDetails.getKey());
                    } catch (SchedulerException e) {
                        throw new IllegalStateException("Failed to schedule rollup job, will be done on demand", e);
                    }
                }
            }
        }
    }
}
