/*
 * Builds and runs the SQL behind overview metrics and turns the result rows into metric data
 * objects. getMetrics loads a metric's SQL file through loadMetricIdSql and a path-keyed cache,
 * binds date, filter and time zone parameters, and can splice in a drill-down join. It then
 * rewrites the text for rollup data in adjustQueryForRollup and wraps it in an outer query chosen
 * by the data shape: table, rating or quantity. MetricDataResultSetExtractor maps the rows and
 * keeps the fair/poor thresholds, which adjustMetricForThresholds then formats into info text and
 * legend titles. Once init asks the event bus to watch the SQL directory, onSqlFileUpdate evicts
 * changed files from the cache so they are reread.
 */
package com.selvirio.stratusphere.api.overview.impl.dao.impl.jdbc;

import com.google.common.base.Function;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.eventbus.Subscribe;
import com.liquidware.stratusphere.ui.page.manager.common.dao.impl.AbstractI18NDao;
import com.selvirio.common.db.ConnectionType;
import com.selvirio.common.db.TemplateFactory;
import com.selvirio.common.db.TransactionFactory;
import com.selvirio.common.fam.FileEvent;
import com.selvirio.common.fam.MonitorFileEvent;
import com.selvirio.hashids.HashIdGenerator;
import com.selvirio.objectbase.AbstractLoggingObject;
import com.selvirio.stratusphere.api.overview.impl.dao.MetricDataDao;
import com.selvirio.stratusphere.api.overview.om.ActiveQuery;
import com.selvirio.stratusphere.api.overview.om.HighLowThreshold;
import com.selvirio.stratusphere.api.overview.om.LegendLabel;
import com.selvirio.stratusphere.api.overview.om.Metric;
import com.selvirio.stratusphere.api.overview.om.MetricChartType;
import com.selvirio.stratusphere.api.overview.om.MetricData;
import com.selvirio.stratusphere.api.overview.om.MetricDataSeries;
import com.selvirio.stratusphere.api.overview.om.MetricDataSeriesDetail;
import com.selvirio.stratusphere.api.overview.om.MetricDataValue;
import com.selvirio.stratusphere.api.overview.om.MetricLegend;
import com.selvirio.stratusphere.api.overview.om.MetricObjectType;
import com.selvirio.stratusphere.api.overview.om.MetricStatistics;
import com.selvirio.stratusphere.api.overview.om.MetricThreshold;
import com.selvirio.stratusphere.api.overview.om.MetricType;
import com.selvirio.stratusphere.api.overview.om.QuantityMetricData;
import com.selvirio.stratusphere.api.overview.om.QueryParameters;
import com.selvirio.stratusphere.api.overview.om.RatingMetricData;
import com.selvirio.stratusphere.api.overview.om.StatisticLabel;
import com.selvirio.stratusphere.api.overview.om.StatisticsLabels;
import com.selvirio.stratusphere.api.overview.om.TableHeader;
import com.selvirio.stratusphere.dao.globalopts.GlobalOptsDao;
import com.selvirio.stratusphere.dao.impl.jdbc.JdbcQueryUtils;
import com.selvirio.stratusphere.dao.impl.jdbc.NamedParameterJdbcTemplateDelegate;
import com.selvirio.stratusphere.dao.impl.jdbc.PatternMatch;
import com.selvirio.stratusphere.model.globalopts.GlobalOpts;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.math3.util.Precision;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.TransientDataAccessResourceException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class JdbcMetricDataDaoImpl extends AbstractI18NDao<String> implements MetricDataDao {

    private static final Pattern ROLLUP_PATTERN = Pattern.compile(".*?(tnt_audit.summaryreport)([a-zA-Z_])+.*?", Pattern.MULTILINE);
    /**
     * Finds a --DDJOIN(...) marker in metric SQL: group 1 is the whole marker and group 2 the join
     * metadata inside the parentheses. The dot does not cross line ends here, so a marker and its
     * metadata must sit on one line. The greedy group 2 runs to the last closing parenthesis on
     * that line.
     */
    private static final Pattern DRILLDOWN_JOIN_PATTERN = Pattern.compile(".*?(--DDJOIN\\((.+)\\)).*?", Pattern.MULTILINE);
    private static final Pattern TITLE_PATTERN = Pattern.compile(".*?(\\/\\*TITLE\\*\\/).*?", Pattern.MULTILINE);

    // sort column and order are concatenated into the query, so only plain identifiers are accepted
    private static final Pattern SORT_COLUMN_PATTERN = Pattern.compile("[\\w.]+");
    /**
     * Word characters only, so a direction such as desc passes, while any value with spaces or
     * punctuation is left out of the SQL.
     */
    private static final Pattern SORT_ORDER_PATTERN = Pattern.compile("\\w+");

    private static final  String START_DATE_PARAMETER_NAME = "start_date",
            END_DATE_PARAMETER_NAME = "end_date",
            MACHINE_FILTER_ENABLED_PARAMETER_NAME = "machine_filter_enabled",
            MACHINE_PARAMETER_NAME = "machine_id",
            MACHINE_GROUP_FILTER_ENABLED_PARAMETER_NAME = "machine_group_filter_enabled",
            MACHINE_GROUP_PARAMETER_NAME = "machine_group_id",
            USER_FILTER_ENABLED_PARAMETER_NAME = "user_filter_enabled",
            USER_PARAMETER_NAME = "user_id",
            USER_GROUP_FILTER_ENABLED_PARAMETER_NAME = "user_group_filter_enabled",
            USER_GROUP_PARAMETER_NAME = "user_group_id",
            INCLUDE_SYSTEM_RESOURCES_PARAMETER_NAME = "inc_sys_resc",
            LOCAL_TIMEZONE_PARAMETER_NAME = "local_timezone",
            DATE_TRUNC_UNIT_PARAMETER_NAME = "date_trunc_unit",
            DRILLDOWN_JOIN_LABEL_PARAMENTER_NAME = "ddjoin_label",

    LABEL_COLUMN_NAME = "label",
            VALUE_COLUMN_NAME = "value",
            TITLE_COLUMN_NAME = "title",
            FAIR_THRESHOLD_COLUMN_NAME = "fair_threshold",
            TOTAL_RECORD_COUNT_COLUMN_NAME = "total_record_count",
            POOR_THRESHOLD_COLUMN_NAME = "poor_threshold",
            THRESHOLD_COLUMN_NAMES = FAIR_THRESHOLD_COLUMN_NAME + "," + POOR_THRESHOLD_COLUMN_NAME,
            IDS_COLUMN_EXPRESSION = "array_agg(unique_id)",
            IDS_COLUMN_NAMES = "ids",

    PERIOD_COLUMN_NAME = "period",

    AMOUNT_COLUMN_NAME = "amount",
            TOTAL_COLUMN_NAME = "total",

    GOOD_LABEL_NAME = "0",
            FAIR_LABEL_NAME = "1",
            POOR_LABEL_NAME = "2",

    ROLLUP_COUNT_MARKER = Pattern.quote("/*ROLLUPCOUNT*/"),

    GFP_SQL_EXT = "gfp",
            TA_SQL_EXT = "ta",
            TABLE_SQL_EXT = "table";

    /**
     * Order of the good, fair and poor entries in the series that initRatingsData builds.
     */
    private static final Short GOOD_POSITION = 1,
            FAIR_POSITION = 2,
            POOR_POSITION = 3;

    public static final String AVG_VALUE_COLUMN_NAME = "avg_value";
    /**
     * Used in place of the plain column when the metric asks for non-zero aggregates. Zero and
     * negative values become NULL, which SQL avg, max and min skip. Example: values 0, 4 and 8
     * average 4 through the plain column but 6 through this expression.
     */
    private static final String NZ_AVG_VALUE_COLUMN_NAME = "case when avg_value > 0 then avg_value else null end";

    public static final String PEAK_VALUE_COLUMN_NAME = "peak_value";
    private static final String NZ_PEAK_VALUE_COLUMN_NAME = "case when peak_value > 0 then peak_value else null end";
    /**
     * Besides naming the stat_values CTE columns, these are the column names extractData checks to
     * decide which statistics a row carries.
     */
    public static final String AVG_PEAK_VALUE_COLUMN_NAME = "avg_peak_value",

    MIN_VALUE_COLUMN_NAME = "min_value";
    private static final String NZ_MIN_VALUE_COLUMN_NAME = "case when min_value > 0 then min_value else null end";

    /**
     * Keys under which extractData registers a StatisticLabel in the metric metadata for each
     * statistic that appears in the results.
     */
    public static final String AVERAGE_STAT_LABEL_NAME = "average",
            PEAK_STAT_LABEL_NAME = "peak",
            PEAK_AVERAGE_STAT_LABEL_NAME = "peakAverage",
            MINIMUM_STAT_LABEL_NAME = "minimum";

    /**
     * Maps an SQL file path to its contents, or to an empty Optional when the path is missing, is
     * not a regular file or cannot be read. Values are weakly referenced, so an entry can vanish
     * once nothing else holds its Optional, and the next get rereads the file. onSqlFileUpdate and
     * loadMetricIdSql also evict entries explicitly.
     */
    private final LoadingCache<String, Optional<String>> metricSqlCache = CacheBuilder.newBuilder()
            .weakValues()
            .build(new CacheLoader<String, Optional<String>>() {
                @Override
                public Optional<String> load(String sqlFilename) throws Exception {
                    File sqlFile = new File(sqlFilename);
                    String sql = null;
                    if (sqlFile.exists() && sqlFile.isFile() & sqlFile.canRead()) {
                        if (getLog().isTraceEnabled()) getLog().trace("Loading SQL file: {}", sqlFile);
                        // readFileToString without a charset argument decodes with the platform
                        // default encoding.
                        sql = FileUtils.readFileToString(sqlFile);
                    }
                    // An empty Optional is cached like any other value, so a missing file stays
                    // missing until its entry is invalidated; loadMetricIdSql invalidates it right
                    // after a miss.
                    return Optional.ofNullable(sql);
                }
            });

    /** Decimal places to round number values displayed in a table to */
    private Short numberTablePrecision;
    /**
     * Spans in milliseconds above which standard or chronological queries read rollup data. The
     * chronological value also switches getMetrics from hourly to daily buckets.
     */
    private Long standardRollupThresholdMs;
    private Long chronologicalRollupThresholdMs;
    private GlobalOptsDao globalOptsDao;
    /**
     * Directory of the metric SQL files, which are named <metric name>.<variant>.sql; init also
     * asks for this directory to be watched.
     */
    private String metricBaseSqlDir;
    private TemplateFactory templateFactory;
    private TransactionFactory transactionFactory;
    /**
     * Encodes numeric ids before they leave the DAO: table cells whose header unit is "id", and
     * rating ids when this is set.
     */
    private HashIdGenerator hashIdGenerator;
    /**
     * When true, each metric query is preceded by set jit = on inside the same transaction.
     */
    private boolean enableJit;

    public boolean isEnableJit() {
        return enableJit;
    }

    public void setEnableJit(boolean enableJit) {
        this.enableJit = enableJit;
    }

    public Short getNumberTablePrecision() {
        return numberTablePrecision;
    }

    public void setNumberTablePrecision(Short numberTablePrecision) {
        this.numberTablePrecision = numberTablePrecision;
    }

    public Long getStandardRollupThresholdMs() {
        return standardRollupThresholdMs;
    }

    public void setStandardRollupThresholdMs(Long standardRollupThresholdMs) {
        this.standardRollupThresholdMs = standardRollupThresholdMs;
    }

    public Long getChronologicalRollupThresholdMs() {
        return chronologicalRollupThresholdMs;
    }

    public void setChronologicalRollupThresholdMs(Long chronologicalRollupThresholdMs) {
        this.chronologicalRollupThresholdMs = chronologicalRollupThresholdMs;
    }

    public HashIdGenerator getHashIdGenerator() {
        return hashIdGenerator;
    }

    public void setHashIdGenerator(HashIdGenerator hashIdGenerator) {
        this.hashIdGenerator = hashIdGenerator;
    }

    public GlobalOptsDao getGlobalOptsDao() {
        return globalOptsDao;
    }

    public void setGlobalOptsDao(GlobalOptsDao globalOptsDao) {
        this.globalOptsDao = globalOptsDao;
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

    public String getMetricBaseSqlDir() {
        return metricBaseSqlDir;
    }

    public void setMetricBaseSqlDir(String metricBaseSqlDir) {
        this.metricBaseSqlDir = metricBaseSqlDir;
    }

    /**
     * Builds a fresh NamedParameterJdbcTemplate on every call, over the data source of the
     * READONLY JdbcTemplate that the template factory supplies.
     */
    private NamedParameterJdbcTemplate getNamedParameterJdbcTemplate() {
        return new NamedParameterJdbcTemplate(getTemplateFactory().createJdbcTemplate(ConnectionType.READONLY).getDataSource());
    }

    /**
     * Parses metadata of the form TYPE#condition|TYPE#condition into a map from object type to
     * join condition. Each piece is trimmed and split on #. It is kept only if it yields exactly
     * two parts and the upper-cased first part names a MetricObjectType; other pieces are logged
     * and skipped. A repeated type overwrites the earlier entry. Example: "title # a.period |
     * x#y#z" yields {TITLE -> "a.period"} plus a warning for the three-part piece. Empty metadata
     * yields an empty map.
     */
    private Map<MetricObjectType, String> parseDrillDownMetaData(String metaData) {
        if (getLog().isTraceEnabled()) getLog().trace("Parsing drilldown metadata: {}", metaData);
        Map<MetricObjectType, String> typeDrillDownMetaData = new HashMap<>();
        for (String objectMetaData : metaData.split("\\|")) {
            if (getLog().isTraceEnabled()) getLog().trace("Parsing type meta data {}", objectMetaData);
            String[] typeValue = StringUtils.trim(objectMetaData).split("\\#");
            if (typeValue.length == 2) {
                try {
                    typeDrillDownMetaData.put(MetricObjectType.valueOf(StringUtils.trim(typeValue[0]).toUpperCase()), StringUtils.trim(typeValue[1]));
                } catch (IllegalArgumentException e) {
                    getLog().warn("Invalid metric object type", e);
                }
            } else {
                getLog().warn("Invalid metadata: {}", objectMetaData);
            }
        }
        if (getLog().isTraceEnabled()) getLog().trace("Drilldown metadata is {}", typeDrillDownMetaData);
        return typeDrillDownMetaData;
    }

    /**
     * Builds the text that replaces one --DDJOIN marker. The drill-down metric's SQL, with its
     * title marker renamed to ititle, becomes a subquery aliased ddjoin. That subquery is joined
     * on the condition registered for the drill-down metric's object type, and on ddjoin.label
     * equal to the :ddjoin_label parameter. When parent and drill-down are both chronological,
     * ddjoin.ititle must also equal the TITLE entry of the metadata. A type with no condition ends
     * in IllegalStateException, which aborts the whole metric query.
     */
    private String generateJoinSql(MetricQuery parentMq, MetricQuery ddMq, String joinMetaData) {
        if (getLog().isTraceEnabled()) getLog().trace("Generating join for drilldown metric {}, object type {}, metadata {}", ddMq.getMetric().getName(), ddMq.getMetric().getObjectType(), joinMetaData);
        Map<MetricObjectType, String> drillDownMetaData = parseDrillDownMetaData(joinMetaData);
        String joinCondition = drillDownMetaData.get(ddMq.getMetric().getObjectType());
        String ddJoin = null;
        if (joinCondition != null) {
            // Example: a condition a.id = ddjoin.id for non-chronological queries gives join
            // (<drill-down SQL>) as ddjoin on (a.id = ddjoin.id and ddjoin.label = :ddjoin_label).
            ddJoin = "join (" + setTitleColumnName(ddMq.getSql(), true) + ") as ddjoin"
                    + " on (" + joinCondition
                    + " and ddjoin." + LABEL_COLUMN_NAME + " = :" + DRILLDOWN_JOIN_LABEL_PARAMENTER_NAME
                    + ((parentMq.isChronological && ddMq.isChronological) ? " and ddjoin.i" + TITLE_COLUMN_NAME + " = " + drillDownMetaData.get(MetricObjectType.TITLE) : "")
                    + ")";
        } else {
            getLog().warn("Join condition not defined for object type {}", ddMq.getMetric().getObjectType());
        }
        if (getLog().isTraceEnabled()) getLog().trace("Join SQL is: {}", ddJoin);
        if (ddJoin == null) throw new IllegalStateException("Could not generate join from " + ddMq.getMetric().getName() + ", type " + ddMq.getMetric().getObjectType());
        return ddJoin;
    }

    /**
     * Returns a clone of the metric that carries the query results, or null when no SQL file
     * exists for the metric. Steps run in this order: load options and SQL, bind parameters, pick
     * the bucket unit, rewrite for drill-down, wrap for the data shape, resolve title markers,
     * then execute and post-process. The drill-down rewrite must come before wrapping because
     * adjustQueryForRollup and the wrappers work on the rewritten text. Title markers must be
     * resolved last so that markers in the wrapper text are covered as well.
     */
    @Override
    public Metric getMetrics(final Metric metric,
                             final QueryParameters queryParameters,
                             final Locale locale,
                             final TimeZone localTz,
                             final ActiveQuery query) throws DataAccessException {
        if (getLog().isTraceEnabled()) getLog().trace("Getting data for metric {}, parameters {}, locale {}", metric, queryParameters, locale.getDisplayName());
        Metric returnMetric = null;
        List<MetricData> data = null;
        try {
            // The global options provide the daily rollup retention period that
            // adjustQueryForRollup checks. ExecutionException or InterruptedException from these
            // lookups is handled by the catch at the end.
            final GlobalOpts globalOpts = getGlobalOptsDao().get().get();
            final MetricQuery mq = loadMetricIdSql(metric);
            if (mq != null) {
                // Data, thresholds and localized values are set on this clone, and the clone is
                // what the method returns.
                returnMetric = metric.clone();
                String rawMetricSql = mq.getSql();
                if (getLog().isTraceEnabled()) getLog().trace("Read RAW metric SQL file: " + rawMetricSql);

                final NamedParameterJdbcTemplateDelegate namedJdbcTemplate = new NamedParameterJdbcTemplateDelegate(getNamedParameterJdbcTemplate(), query);
                final MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();

                // Each optional filter is bound as a boolean flag plus an id, and the id is 0 when
                // no filter is given, so every named parameter the SQL may use is bound. Example:
                // machine id 42 binds machine_filter_enabled = true and machine_id = 42; no
                // machine binds false and 0.
                sqlParameterSource.addValue(START_DATE_PARAMETER_NAME, queryParameters.getStartDate());
                sqlParameterSource.addValue(END_DATE_PARAMETER_NAME, queryParameters.getEndDate());
                sqlParameterSource.addValue(MACHINE_FILTER_ENABLED_PARAMETER_NAME, queryParameters.getMachineId() != null);
                sqlParameterSource.addValue(MACHINE_PARAMETER_NAME, queryParameters.getMachineId() != null ? queryParameters.getMachineId().intValue() : 0);
                sqlParameterSource.addValue(MACHINE_GROUP_FILTER_ENABLED_PARAMETER_NAME, queryParameters.getMachineGroupId() != null);
                sqlParameterSource.addValue(MACHINE_GROUP_PARAMETER_NAME, queryParameters.getMachineGroupId() != null ? queryParameters.getMachineGroupId().intValue() : 0);
                sqlParameterSource.addValue(USER_FILTER_ENABLED_PARAMETER_NAME, queryParameters.getUserId() != null);
                sqlParameterSource.addValue(USER_PARAMETER_NAME, queryParameters.getUserId() != null ? queryParameters.getUserId().intValue() : 0);
                sqlParameterSource.addValue(USER_GROUP_FILTER_ENABLED_PARAMETER_NAME, queryParameters.getUserGroupId() != null );
                sqlParameterSource.addValue(USER_GROUP_PARAMETER_NAME, queryParameters.getUserGroupId() != null ? queryParameters.getUserGroupId().intValue() : 0);
                // System resources are included unless the caller passes false explicitly. The
                // time zone id falls back to the JVM default zone when localTz is null.
                sqlParameterSource.addValue(INCLUDE_SYSTEM_RESOURCES_PARAMETER_NAME, queryParameters.getIncludeSystemApplications() != null ? queryParameters.getIncludeSystemApplications() : Boolean.TRUE);
                sqlParameterSource.addValue(LOCAL_TIMEZONE_PARAMETER_NAME, (localTz != null ? localTz : TimeZone.getDefault()).getID());

                MetricQuery ddMq = null;
                // The source metric's SQL is loaded only for a drill-down request; it is spliced
                // into this metric's SQL further down as a join.
                if (queryParameters.getDrillDownFrom() != null) {
                    ddMq = loadMetricIdSql(queryParameters.getDrillDownFrom().getSourceMetric());
                }
                // Bucketing is needed when either query is chronological: hourly by default, daily
                // once the span reaches the chronological threshold. Example: with a threshold of
                // 172,800,000 ms (two days), a three-day range gets DAYS and a twelve-hour range
                // gets HOURS. The TimeUnit name is bound as date_trunc_unit.
                if (mq.isChronological || (ddMq != null && ddMq.isChronological)) {
                    mq.setDateTruncUnit(TimeUnit.HOURS);
                    if (queryParameters.getEndDate().getTime() - queryParameters.getStartDate().getTime() >=  getChronologicalRollupThresholdMs()) mq.setDateTruncUnit(TimeUnit.DAYS);
                    sqlParameterSource.addValue(DATE_TRUNC_UNIT_PARAMETER_NAME, mq.getDateTruncUnit().toString());

                }
                if (getLog().isTraceEnabled()) getLog().trace("Parameter map is {}", sqlParameterSource.getValues());
                if (queryParameters.getDrillDownFrom() != null) {
                    // The drill-down query gets the parent's bucket unit, so both sides of the
                    // join use the same bucketing.
                    ddMq.setDateTruncUnit(mq.getDateTruncUnit());
                    final String drillDownLabel = queryParameters.getDrillDownFrom().getSourceLabel();
                    // Candidate keys go from the metric id, through the metric name, to a global
                    // label key, each tried as given and lower-cased. A null result means the raw
                    // source label is used below.
                    final String i18nLabel = getString(getResourceBundle(locale), new String[]{metric.getId() + ".label." + drillDownLabel,
                            metric.getId() + ".label." + drillDownLabel.toLowerCase(),
                            metric.getName() + ".label." + drillDownLabel,
                            metric.getName() + ".label." + drillDownLabel.toLowerCase(),
                            "label." + drillDownLabel,
                            "label." + drillDownLabel.toLowerCase()}, null, localTz, false);

                    if (getLog().isTraceEnabled()) getLog().trace("Using drilldown label of {}", i18nLabel != null ? i18nLabel : drillDownLabel);
                    MetricObjectType objectType = ddMq.getMetric().getObjectType();
                    // Without an object type no join condition can be looked up. The SQL then
                    // stays unchanged and :ddjoin_label is left unbound.
                    if (objectType != null) {
                        Matcher m = DRILLDOWN_JOIN_PATTERN.matcher(mq.getSql());
                        StringBuffer buf = new StringBuffer();
                        String match = null, joinMetaData = null, prefix = null, suffix = null;
                        // Each match is replaced by the text before the marker within the match,
                        // followed by the generated join, so SQL that precedes the marker on the
                        // same line is kept. appendTail copies the remainder of the query after
                        // the last match.
                        while (m.find()) {
                            match = m.group();
                            int start = m.start();
                            joinMetaData = m.group(2);
                            prefix = match.substring(0, m.start(1) - start);
                            if (getLog().isTraceEnabled()) getLog().trace("Match {}, start {}, metadata {}, prefix {}",  match, start, joinMetaData, prefix);
                            m.appendReplacement(buf, match.substring(0, m.start(1) - start) + generateJoinSql(mq, ddMq, joinMetaData));
                        }
                        m.appendTail(buf).toString();
                        if (getLog().isTraceEnabled()) getLog().trace("Join query is: {}", buf);
                        // A localized label that parses as a number is bound as a Float. Example:
                        // "2" binds as 2.0f, while "High" stays a string. Without a localized
                        // label, the raw source label is bound.
                        sqlParameterSource.addValue(DRILLDOWN_JOIN_LABEL_PARAMENTER_NAME, i18nLabel != null ? (NumberUtils.isCreatable(i18nLabel) ? NumberUtils.createFloat(i18nLabel) : i18nLabel) : drillDownLabel);
                        rawMetricSql = buf.toString();
                    } else {
                        getLog().warn("Metric {} has unknown object type, cannot determine join", queryParameters.getDrillDownFrom().getSourceMetric());
                    }
                }
                // A metric whose metadata marks it details-only never reads rollup data, whatever
                // the date range.
                boolean avoidRollups = mq.getMetric().getMetadata() != null &&
                        mq.getMetric().getMetadata().getDetailsOnly() != null &&
                        mq.getMetric().getMetadata().getDetailsOnly();
                String avgValue = metric.isNonZeroAggregates() ? NZ_AVG_VALUE_COLUMN_NAME : AVG_VALUE_COLUMN_NAME,
                        peakValue = metric.isNonZeroAggregates() ? NZ_PEAK_VALUE_COLUMN_NAME : PEAK_VALUE_COLUMN_NAME,
                        minValue = metric.isNonZeroAggregates() ? NZ_MIN_VALUE_COLUMN_NAME : MIN_VALUE_COLUMN_NAME,
                        execQuery = null;
                // One-element array that lets adjustQueryForRollup report whether it switched to
                // rollup SQL. The extractor receives the value so it can drop duplicate
                // statistics.
                final boolean[] rollupUsed = new boolean[1];
                if (mq.getMetric().getDetails() != null && mq.getMetric().getDetails().getType().isTabularData()) {
                    // For tabular details the rollup-adjusted SQL becomes subquery iq. Each row
                    // carries count(iq.*) OVER(), which SQL evaluates before offset and limit, so
                    // total_record_count is the full result size even for a single page.
                    execQuery = "select iq.*, count(iq.*) OVER() AS " + TOTAL_RECORD_COUNT_COLUMN_NAME + " from (";
                    execQuery += adjustQueryForRollup(rawMetricSql, queryParameters,  localTz, globalOpts, mq.isChronological(), avoidRollups, rollupUsed);
                    execQuery += ") as iq";
                    // The sort column and order are concatenated into the SQL, so they are
                    // appended only when they match the identifier patterns. A rejected column
                    // drops the whole order by; a rejected order drops only the direction.
                    // Example: u.name with desc gives order by u.name desc nulls last.
                    if (queryParameters.getSortColumn() != null && SORT_COLUMN_PATTERN.matcher(String.valueOf(queryParameters.getSortColumn())).matches()) {
                        execQuery += " order by " + queryParameters.getSortColumn();
                        if (queryParameters.getSortOrder() != null && SORT_ORDER_PATTERN.matcher(String.valueOf(queryParameters.getSortOrder())).matches()) execQuery += " " + queryParameters.getSortOrder();
                        execQuery += " nulls last"; // push nulls last
                    }
                    if (queryParameters.getOffset() != null) {
                        // Offset and limit go in as bound parameters. Either one can be absent
                        // independently, and each is then simply omitted.
                        execQuery += " offset :offset";
                        sqlParameterSource.addValue("offset", queryParameters.getOffset());
                    }
                    if (queryParameters.getLimit() != null) {
                        execQuery += " limit :limit";
                        sqlParameterSource.addValue("limit", queryParameters.getLimit());
                    }
                } else if (mq.getType() == RatingMetricData.class) {
                    // Paged rating metrics count rows for each title, label and threshold pair.
                    // When statistics are requested, stat_values computes the average, peak,
                    // average peak and minimum per title from the same raw rows. That CTE is
                    // joined back on title, so every group carries the figures of its own title.
                    if (returnMetric.getMetadata() != null && returnMetric.getMetadata().getPageLimit() != null && returnMetric.getMetadata().getPageLimit() > 0) {
                        execQuery = "with raw_data as (";
                        execQuery += adjustQueryForRollup(rawMetricSql, queryParameters, localTz, globalOpts, mq.isChronological(), avoidRollups, rollupUsed);
                        execQuery += ") ";
                        execQuery += (returnMetric.getMetadata() != null && returnMetric.getMetadata().getIncludeStatistics() != null && returnMetric.getMetadata().getIncludeStatistics()) ?
                                ", stat_values as (select " +
                                        TITLE_COLUMN_NAME + ",avg(" + avgValue + ") as " + AVG_VALUE_COLUMN_NAME + "," +
                                        "max(" + peakValue + ") as " + PEAK_VALUE_COLUMN_NAME + "," +
                                        "avg(" + peakValue + ") as " + AVG_PEAK_VALUE_COLUMN_NAME + "," +
                                        "min(" + minValue + ") as " + MIN_VALUE_COLUMN_NAME + " " +
                                        "from raw_data " +
                                        "group by " + TITLE_COLUMN_NAME + ")" : "";
                        execQuery += " select raw_data." + TITLE_COLUMN_NAME + "," +
                                LABEL_COLUMN_NAME + "," +
                                THRESHOLD_COLUMN_NAMES + ", count(*) as " + VALUE_COLUMN_NAME +
                                (returnMetric.getMetadata() != null && returnMetric.getMetadata().getIncludeStatistics() != null && returnMetric.getMetadata().getIncludeStatistics() ?
                                (",first(sv." + AVG_VALUE_COLUMN_NAME + ") as " + AVG_VALUE_COLUMN_NAME +
                                        ", first(sv." + PEAK_VALUE_COLUMN_NAME + ") as " + PEAK_VALUE_COLUMN_NAME +
                                        ", first(sv." + AVG_PEAK_VALUE_COLUMN_NAME + ") as " + AVG_PEAK_VALUE_COLUMN_NAME +
                                        ", first(sv." + MIN_VALUE_COLUMN_NAME + ") as " + MIN_VALUE_COLUMN_NAME) : "") +
                                " from raw_data " +
                                (returnMetric.getMetadata() != null && returnMetric.getMetadata().getIncludeStatistics() != null && returnMetric.getMetadata().getIncludeStatistics() ?
                                        " join stat_values sv on (sv." + TITLE_COLUMN_NAME + " = raw_data." + TITLE_COLUMN_NAME  + ")" : "") +
                                " group by raw_data." +
                                TITLE_COLUMN_NAME + "," +
                                LABEL_COLUMN_NAME + "," +
                                THRESHOLD_COLUMN_NAMES;
                    } else if (mq.isChronological()) {
                        // Chronological ratings right-join a generated series of bucket starts,
                        // running from the truncated start to the truncated end in the local zone,
                        // so empty buckets still appear. Only non-null labels are counted, which
                        // gives empty buckets a value of 0. Example: HOURS from 09:30 to 12:10
                        // produces buckets at 09:00, 10:00, 11:00 and 12:00.
                        execQuery = "with raw_data as (";
                        execQuery += adjustQueryForRollup(rawMetricSql, queryParameters, localTz, globalOpts, mq.isChronological(), avoidRollups, rollupUsed);
                        execQuery += ")" +
                                " select int.interval as " + TITLE_COLUMN_NAME + "," + LABEL_COLUMN_NAME + "," + THRESHOLD_COLUMN_NAMES + ", count(case when label is not null then true else null end) as " + VALUE_COLUMN_NAME + " from raw_data" +
                                " right outer join (" +
                                "        select generate_series(date_trunc(:"+ DATE_TRUNC_UNIT_PARAMETER_NAME + ", :" + START_DATE_PARAMETER_NAME + "::timestamptz at time zone :" + LOCAL_TIMEZONE_PARAMETER_NAME + "), date_trunc(:"+ DATE_TRUNC_UNIT_PARAMETER_NAME + ", :" + END_DATE_PARAMETER_NAME + "::timestamptz at time zone :" + LOCAL_TIMEZONE_PARAMETER_NAME + "), ('1 ' || :"+ DATE_TRUNC_UNIT_PARAMETER_NAME + ")::interval) as interval" +
                                ") int on (raw_data." + TITLE_COLUMN_NAME + " = int.interval) " +
                                "group by int.interval," + LABEL_COLUMN_NAME + "," + THRESHOLD_COLUMN_NAMES;
                    } else {
                        // Plain ratings count rows per label and threshold pair over the whole
                        // range. The optional ids column holds array_agg(unique_id) for each
                        // group. When statistics are requested, one stat_values row is
                        // cross-joined onto every group.
                        execQuery = "with raw_data as (";
                        execQuery += adjustQueryForRollup(rawMetricSql, queryParameters, localTz, globalOpts, mq.isChronological(), avoidRollups, rollupUsed);
                        execQuery += ") ";
                        execQuery += (returnMetric.getMetadata() != null && returnMetric.getMetadata().getIncludeStatistics() != null && returnMetric.getMetadata().getIncludeStatistics() ?
                                ", stat_values as (select avg(" + avgValue + ") as " + AVG_VALUE_COLUMN_NAME + "," +
                                        "max(" + peakValue + ") as " + PEAK_VALUE_COLUMN_NAME + "," +
                                        "avg(" + peakValue + ") as " + AVG_PEAK_VALUE_COLUMN_NAME + "," +
                                        "min(" + minValue + ") as " + MIN_VALUE_COLUMN_NAME + " " +
                                        "from raw_data)" : "");
                        execQuery += " select " +
                                LABEL_COLUMN_NAME + "," +
                                THRESHOLD_COLUMN_NAMES + ", count(*) as " + VALUE_COLUMN_NAME +
                                (queryParameters.getIncludeIds() != null && queryParameters.getIncludeIds() ? ("," + IDS_COLUMN_EXPRESSION + " as " + IDS_COLUMN_NAMES) : "") +
                                (returnMetric.getMetadata() != null && returnMetric.getMetadata().getIncludeStatistics() != null && returnMetric.getMetadata().getIncludeStatistics() ?
                                        (",first(sv." + AVG_VALUE_COLUMN_NAME + ") as " + AVG_VALUE_COLUMN_NAME +
                                                ", first(sv." + PEAK_VALUE_COLUMN_NAME + ") as " + PEAK_VALUE_COLUMN_NAME +
                                                ", first(sv." + AVG_PEAK_VALUE_COLUMN_NAME + ") as " + AVG_PEAK_VALUE_COLUMN_NAME +
                                                ", first(sv." + MIN_VALUE_COLUMN_NAME + ") as " + MIN_VALUE_COLUMN_NAME) : "") +
                                " from raw_data " +
                                (returnMetric.getMetadata() != null && returnMetric.getMetadata().getIncludeStatistics() != null && returnMetric.getMetadata().getIncludeStatistics() ?
                                        "cross join stat_values sv" : "") +
                                " group by " +
                                LABEL_COLUMN_NAME + "," +
                                THRESHOLD_COLUMN_NAMES;
                    }
                } else if (mq.getType() == QuantityMetricData.class) {
                    // Quantity metrics are used as written, after the rollup adjustment only. The
                    // extractor expects amount and total columns, plus an optional title.
                    execQuery = adjustQueryForRollup(rawMetricSql, queryParameters, localTz, globalOpts, mq.isChronological(), avoidRollups, rollupUsed);
                } else {
                    throw new IllegalArgumentException("Unhandled type: " + mq.getType());
                }
                execQuery = setTitleColumnName(execQuery, false);
                if (getLog().isTraceEnabled()) getLog().trace("Summary query is {}", execQuery);
                final long startAt = System.currentTimeMillis();
                // The extractor is kept in a local variable because it records the fair and poor
                // thresholds while mapping rows, and those are read after execution.
                final MetricDataResultSetExtractor resultSetExtractor = new MetricDataResultSetExtractor(returnMetric, locale, mq, queryParameters, localTz, rollupUsed[0]);
                TransactionTemplate tt = getTransactionFactory().getTransaction(true);
                final String tQuery = execQuery;

                data = tt.execute(new TransactionCallback<List<MetricData>>() {

                    @Override
                    public List<MetricData> doInTransaction(TransactionStatus transactionStatus) {
                        // The jit setting runs on the same delegate, inside the same transaction,
                        // before the metric query.
                        if (isEnableJit()) {
                            namedJdbcTemplate.update("set jit = on", (Map<String, ?>)null);
                        }
                        return namedJdbcTemplate.query(
                                tQuery,
                                sqlParameterSource,
                                resultSetExtractor);
                    }
                });

                if (data != null) {
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Metric {}, parameters {}, thresholds (f,p) ({}, {}), execution time {} ms",
                                returnMetric.getName(),
                                queryParameters,
                                resultSetExtractor.getFairThreshold(),
                                resultSetExtractor.getPoorThreshold(),
                                (System.currentTimeMillis() - startAt));
                    }
                    returnMetric.setData(data);
                    // Thresholds are applied only when at least one data item came back. A
                    // returned but empty list still gets localized values.
                    if (data.size() > 0) adjustMetricForThresholds(returnMetric, resultSetExtractor);
                    returnMetric.overrideI18NValues(null, getResourceBundle(locale));
                    if (returnMetric.getThreshold() != null) {
                        // The calculated entry put in place by adjustMetricForThresholds only
                        // feeds the info and legend formatting. It is removed before returning,
                        // and a threshold map left empty becomes null.
                        returnMetric.getThreshold().remove("calculated"); // do not return calculated thresholds
                        if (returnMetric.getThreshold().isEmpty()) returnMetric.setThreshold(null);
                    }
                } else {
                    if (getLog().isTraceEnabled()) getLog().trace("No data found for supplied parameters");
                    returnMetric.setData(null);
                }
            } else {
                // returnMetric is still null here, so the caller gets null for a metric without
                // SQL.
                if (getLog().isWarnEnabled()) getLog().warn("No SQL found for metric {}", metric.getName());
            }
            return returnMetric;
        } catch (ExecutionException | InterruptedException e) {
            getLog().error("Failed to retrieve metric SQL for metric ID {}", metric.getName());
            throw new TransientDataAccessResourceException("Failed to retrieve SQL for metric " + metric.getName());
        }
    }

    /**
     * Applies the thresholds that the extractor captured from the first row that had them. A
     * numeric fair threshold is stored as the high value of a calculated MetricThreshold, together
     * with a numeric poor threshold if there is one. It is then used as MessageFormat argument
     * {0}, with poor as {1}, in the details info and the legend titles. Example: "Poor under {1},
     * fair under {0}" with fair 60 and poor 30 becomes "Poor under 30, fair under 60". A null or
     * non-numeric fair threshold removes the legend instead.
     */
    private void adjustMetricForThresholds(final Metric metric, final MetricDataResultSetExtractor resultSetExtractor) {
        Object fairThreshold = resultSetExtractor.fairThreshold, poorTheshold = resultSetExtractor.poorThreshold;
        if (fairThreshold != null && fairThreshold instanceof Number) {
            if (getLog().isTraceEnabled()) getLog().trace("Adjusting metric {} for thresholds (f/p) ({}, {})", metric, fairThreshold, poorTheshold);
            // The threshold map is created on demand, so the calculated entry can be added even
            // when the metric had no configured thresholds.
            if (metric.getThreshold() == null) {
                metric.setThreshold(new HashMap<String, MetricThreshold>());
            }
            MetricThreshold calculatedThresholds = new MetricThreshold();
            calculatedThresholds.setFair(new HighLowThreshold().setHigh(((Number) fairThreshold).floatValue()));
            if (poorTheshold != null && poorTheshold instanceof Number) calculatedThresholds.setPoor(new HighLowThreshold().setHigh(((Number) poorTheshold).floatValue()));
            metric.getThreshold().put("calculated", calculatedThresholds);
            if (metric.getDetails() != null && StringUtils.isNotEmpty(metric.getDetails().getInfo())) {
                if (getLog().isTraceEnabled()) getLog().trace("Injecting optional metric thresholds into details info: {}", metric.getDetails().getInfo());
                metric.getDetails().setInfo(MessageFormat.format(metric.getDetails().getInfo(), fairThreshold, poorTheshold));
            }
            if (metric.getData() != null) {
                LegendLabel label = null;
                MetricLegend legend = metric.getLegend();
                if (legend != null) {
                    for (MetricData md : metric.getData()) {
                        // Every legend label that has a title is run through MessageFormat with
                        // the same fair and poor arguments.
                        for (String key : legend.keySet()) {
                            label = legend.get(key);
                            if (label != null && label.getTitle() != null) {
                                if (getLog().isTraceEnabled()) {
                                    getLog().trace("Injecting optional metric thresholds into legend title {}, value {}", label.getTitle(), label.getValue());
                                }
                                label.setTitle(MessageFormat.format(label.getTitle(), fairThreshold, poorTheshold));
                            }
                        }
                    }
                }
            }
        } else {
            getLog().warn("Fair threshold {} either null or non-numeric type", fairThreshold);
            metric.setLegend(null); // no need for legend
        }

        if (getLog().isTraceEnabled()) getLog().trace("Adjusted metric is {}", metric);
    }

    private String setTitleColumnName(String queryString, final boolean isDrillDown) {
        return JdbcQueryUtils.replacePattern(TITLE_PATTERN, queryString, new Function<PatternMatch, String>() {
            @Override
            public String apply(PatternMatch input) {
                return ((isDrillDown ? "i" : "") + TITLE_COLUMN_NAME) +
                        input.getMatchValue().substring(
                                input.getMatch().end(1) - input.getStart(),
                                input.getMatch().end() - input.getStart());
            }
        });
    }

    /**
     * Decides whether the query should read rollup data, writes that decision into rollupUsed[0],
     * and applies the text substitutions that go with it. Rollup applies only when not overridden
     * and when the daily rollup retention period is above zero. On top of that, either the span
     * must exceed the threshold for the query kind, or a non-chronological query must cover today
     * from midnight so far or whole local days. Calendar fields are compared in the caller's zone
     * so that midnight and 23:59 mean local time.
     */
    private String adjustQueryForRollup(String queryString,
                                        final QueryParameters queryParams,
                                        final TimeZone localTz,
                                        final GlobalOpts globalOpts,
                                        final boolean isChronological,
                                        final boolean avoidRollupOverride,
                                        final boolean[] rollupUsed) throws InterruptedException, ExecutionException {

        // The current day of year and hour are read first, before the same calendar is reused for
        // the start and end dates.
        Calendar localCal = Calendar.getInstance(localTz);
        int curDay = localCal.get(Calendar.DAY_OF_YEAR);
        int curHour = localCal.get(Calendar.HOUR_OF_DAY);

        localCal.setTime(queryParams.getStartDate());
        boolean  startCurrentDay = curDay == localCal.get(Calendar.DAY_OF_YEAR);
        // The start counts as local midnight only when both its hour and its minute are 0; seconds
        // are not checked.
        boolean startTimeLocalMidnight = localCal.get(Calendar.HOUR_OF_DAY) == 0 && localCal.get(Calendar.MINUTE) == 0;

        localCal.setTime(queryParams.getEndDate());
        // An end at 23:59 counts as a complete day. An end in the current hour counts as reaching
        // now when it falls on the current day.
        boolean endCurrentDay = curDay == localCal.get(Calendar.DAY_OF_YEAR),
                endTimeCurHour = curHour == localCal.get(Calendar.HOUR_OF_DAY),
                endTimeCompleteDay = localCal.get(Calendar.HOUR_OF_DAY) == 23 && localCal.get(Calendar.MINUTE) == 59;

        // Example: at 14:20 local time, a range from 00:00 today to 14:05 today counts as complete
        // today, and so does a range from 00:00 today to 23:59 today.
        boolean completeToday = startCurrentDay & startTimeLocalMidnight & endCurrentDay & (endTimeCurHour || endTimeCompleteDay);
        long timeDiffMs = queryParams.getEndDate().getTime() - queryParams.getStartDate().getTime();
        // Example: a non-chronological query from Monday 00:00 to Wednesday 23:59 uses rollup even
        // when its span is below the standard threshold. A chronological query over the same range
        // uses rollup only when the span exceeds the chronological threshold. A details-only
        // metric, or a retention period of 0 days, never uses rollup.
        rollupUsed[0] = !avoidRollupOverride && globalOpts.getDatabasePurgeParameters().getDailyRollupDataRetentionPeriodDays() > 0 &&
                ((!isChronological && (completeToday || (startTimeLocalMidnight && endTimeCompleteDay))) || timeDiffMs > (isChronological ? getChronologicalRollupThresholdMs() : getStandardRollupThresholdMs()));
        if (getLog().isTraceEnabled()) getLog().trace("Adjusting query for rollup, params {}, tz {}, start midnight {}, start current day {}, end current day {}, end current hour {}, end-full-day {}, is-complete-today {}, rollup enabled {}, chronological: {}, decision: {}",
                    queryParams,
                    localTz,
                    startTimeLocalMidnight,
                    startCurrentDay,
                    endCurrentDay,
                    endTimeCurHour,
                    endTimeCompleteDay,
                    completeToday,
                globalOpts.getDatabasePurgeParameters().getDailyRollupDataRetentionPeriodDays() > 0,
                isChronological,
                    rollupUsed[0]);
        String rollupQueryString = queryString;
        if (rollupUsed[0]) {
            // The rollup rewrite itself is done by JdbcQueryUtils.adjustQueryForRollup with the
            // argument "da".
            rollupQueryString = JdbcQueryUtils.adjustQueryForRollup(queryString, "da");
        }
        // Removing the chosen marker turns lines that begin with --ROLLUP (or --STD) into live
        // SQL. Lines carrying the other marker stay SQL line comments, so one file can hold both
        // variants of a clause.
        rollupQueryString = rollupQueryString.replaceAll(rollupUsed[0] ? "--ROLLUP" : "--STD", "");
        rollupQueryString = rollupQueryString.replaceAll(ROLLUP_COUNT_MARKER, rollupUsed[0] ? "rollup_count" : "1");
        if (getLog().isTraceEnabled()) getLog().trace("Query is {}", rollupQueryString);
        return rollupQueryString;
    }

    /**
     * Asks the event bus to watch *.sql files in the SQL directory, once both the bus and the
     * directory are configured. The FileEvents that follow reach onSqlFileUpdate. A missing
     * directory, or a path that is not a directory, is only logged, so metric SQL is still served
     * but never invalidated on change.
     */
    @Override
    public void init() {
        super.init();
        if (getEventBus() != null && getMetricBaseSqlDir() != null) {
            File sqlDir = new File(getMetricBaseSqlDir());
            if (sqlDir.exists() && sqlDir.isDirectory()) {
                getEventBus().post(new MonitorFileEvent(this, sqlDir.getAbsolutePath(), "*.sql"));
            } else {
                getLog().error("SQL directory {} either doesn't exist or isn't a directory, cannot init", getMetricBaseSqlDir());
            }
        }
    }

    /**
     * Resolves which SQL file variant a metric needs, and returns a MetricQuery holding its text,
     * or null when there is none. The suffix checks run in order, and later matches override
     * earlier ones: gfp by default, mgfp with a positive page limit, tgfp when chronological, ta
     * for gauge or list charts, and table for tabular details. Example: a chronological metric
     * with a gauge chart reads name.ta.sql.
     */
    private MetricQuery loadMetricIdSql(Metric metric) throws ExecutionException {
        MetricQuery mq = new MetricQuery(metric);
        String sqlType = GFP_SQL_EXT;
        if (metric.getMetadata() != null && metric.getMetadata().getPageLimit() != null && metric.getMetadata().getPageLimit() > 0 ) sqlType = "m" + sqlType;
        if (metric.getMetadata() != null && metric.getMetadata().getChronological() != null && metric.getMetadata().getChronological()) sqlType = "t" + GFP_SQL_EXT;
        if (metric.getChart() != null && metric.getChart().getType() != null && (metric.getChart().getType() == MetricChartType.GAUGE || metric.getChart().getType() == MetricChartType.LIST)) sqlType = TA_SQL_EXT;
        if (metric.getDetails() != null && metric.getDetails().getType() != null && metric.getDetails().getType().isTabularData()) sqlType = TABLE_SQL_EXT;
        String metricSqlFilename = getMetricBaseSqlDir() + File.separator + metric.getName() + "." + sqlType  + ".sql";
        if (getLog().isTraceEnabled()) {
            getLog().trace("Attempting to load SQL for metric {} from file {}", metric, metricSqlFilename);
        }
        // Cache lookups go by the full file name built above; a file that does not exist comes
        // back as an empty Optional rather than an exception.
        Optional<String> metricSql = metricSqlCache.get(metricSqlFilename);
        if (metricSql.isPresent()) {
            mq.setSqlFilename(metricSqlFilename);
            mq.setSql(metricSql.get());
        } else {
            // for "info" metrics, check for non-info version
            if ((metric.getDetails().getType() == MetricType.INFO && metric.getName().endsWith("-info"))) {
                if (getLog().isTraceEnabled()) getLog().trace("No SQL found for info metric {}, checking for non-info version", metric.getName());
                Metric nonInfoMetric = metric.clone();
                nonInfoMetric.setName(nonInfoMetric.getName().replaceAll("-info",""));
                MetricQuery nonInfoMq = loadMetricIdSql(nonInfoMetric);
                if (nonInfoMq != null) {
                    if (getLog().isTraceEnabled()) getLog().trace("SQL found for non-info metric {}", nonInfoMetric.getName());
                    mq.setSql(nonInfoMq.getSql());
                    metricSqlCache.put(metric.getName(), Optional.ofNullable(nonInfoMq.getSqlFilename()));
                }
            }
            // On a miss the empty entry is evicted, so a file created later is found on the next
            // request, and the caller gets null.
            if (mq.getSql() == null) {
                if (getLog().isTraceEnabled()) getLog().trace("No SQL found for metric {}", metric.getName());
                metricSqlCache.invalidate(metricSqlFilename);
                mq = null;
            }
        }

        return mq;
    }

    /**
     * Handles file events only when they target this DAO, and only for names ending in .sql. The
     * entry for the file's absolute path is evicted, so the next loadMetricIdSql call for that
     * path rereads the file.
     */
    @Subscribe
    public void onSqlFileUpdate(FileEvent evt) {
        if (evt.getTarget() == this) {
            File targetFile = evt.getFile();
            if (targetFile.getName().endsWith(".sql")) {
                if (getLog().isTraceEnabled()) getLog().trace("Invalidating cache entry: {}", targetFile.getName());
                metricSqlCache.invalidate(evt.getFile().getAbsolutePath());
            }
        }
    }

    /**
     * This DAO only reads resource bundles through getString, and never through this hook, which
     * throws when called.
     */
    @Override
    protected String initI18NValues(String value, Locale locale) {
        throw new UnsupportedOperationException("Not used");
    }

    /**
     * Maps the rows of one metric query into MetricData items, in one of three shapes. The shape
     * depends on whether the metric has tabular details and on the query type. While it reads
     * rows, it records the first fair and poor threshold values it sees, and getMetrics later
     * reads them through the getters. Each instance serves a single query execution, because those
     * thresholds are kept between rows.
     */
    private class MetricDataResultSetExtractor extends AbstractLoggingObject implements ResultSetExtractor<List<MetricData>> {

        private final Metric targetMetric;
        private final Locale locale;
        private final MetricQuery query;
        private final QueryParameters queryParameters;
        private final TimeZone localTz;
        private final ZoneId localTzId;
        /**
         * Set from the first row that has threshold columns and stays fixed for the rest of the
         * result; the values come back as whatever type the driver returns.
         */
        private Object fairThreshold, poorThreshold;
        private final boolean rollupUsed;

        /**
         * A null time zone falls back to the system default zone.
         */
        private MetricDataResultSetExtractor(Metric targetMetric, Locale locale, MetricQuery query, QueryParameters queryParameters, TimeZone localTz, boolean rollupUsed) {
            this.targetMetric = targetMetric;
            this.locale = locale;
            this.query = query;
            this.queryParameters = queryParameters;
            this.localTz = localTz;
            if (this.localTz != null) {
                this.localTzId = ZoneId.of(this.localTz.getID());
            } else {
                this.localTzId = ZoneId.systemDefault();
            }
            this.rollupUsed = rollupUsed;
        }

        public Object getFairThreshold() {
            return fairThreshold;
        }

        public Object getPoorThreshold() {
            return poorThreshold;
        }

        /**
         * Builds an empty rating item with good, fair and poor entries, each with value 0, an
         * empty id list and positions 1, 2 and 3. The item starts as a clone of the metric's first
         * configured data item, which keeps any template settings; if there is none, a new
         * MetricData is used. Extra template items are logged and ignored.
         */
        private MetricData initRatingsData(List<MetricData> data, String goodLabel, String fairLabel, String poorLabel) {
            MetricData dataItem = null;
            if (data != null && data.size() > 0) {
                if (data.size() > 1) getLog().warn("Multiple data items found {}, defaulting to first", data);
                dataItem = data.get(0).clone();
            } else {
                dataItem = new MetricData();
            }

            MetricDataSeries series = new MetricDataSeries();
            dataItem.setSeries(series);
            MetricDataSeriesDetail detail = new MetricDataSeriesDetail();
            detail.setPosition(GOOD_POSITION);
            detail.setValue(BigDecimal.ZERO);
            detail.setIds(new ArrayList<>());
            series.put(goodLabel, detail);
            detail = detail.clone();
            detail.setPosition(FAIR_POSITION);
            series.put(fairLabel, detail);
            detail = detail.clone();
            detail.setPosition(POOR_POSITION);
            series.put(poorLabel, detail);
            return dataItem;
        }

        /**
         * Chooses the resource key suffix used to format a chronological bucket title. Hourly
         * buckets at hour 0 get hour_with_day, other hours get hour_of_day, and daily buckets get
         * day_of_month. Any other unit gives null.
         */
        private String getPeriodTitle(TimeUnit dateTruncUnit, Timestamp timeStamp) {
            String periodTitle = null;
            switch (dateTruncUnit) {
                case HOURS:
                    int hourOfDay = timeStamp.toLocalDateTime().getHour();
                    if (getLog().isTraceEnabled()) getLog().trace("Getting period title, time {}, hour {}", timeStamp, hourOfDay);
                    periodTitle = "hour_" + (hourOfDay == 0 ? "with_day" : "of_day");
                    break;
                case DAYS:
                    periodTitle = "day_of_month";
                    break;
                default:
                    break;
            }
            return periodTitle;
        }

        /**
         * Collects the result's column names first, so optional columns such as title, thresholds,
         * ids, statistics and total_record_count can be tested for instead of being read blindly.
         * It then maps rows as table rows, quantity items or rating items.
         */
        @Override
        public List<MetricData> extractData(ResultSet resultSet) throws SQLException, DataAccessException {
            if (getLog().isTraceEnabled()) getLog().trace("Initializing result");
            ResultSetMetaData metaData = resultSet.getMetaData();
            Set<String> columnNames = new HashSet<>(metaData.getColumnCount());
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                columnNames.add(metaData.getColumnName(i));
            }
            if (getLog().isTraceEnabled()) getLog().trace("Read column names: {}", columnNames);
            boolean hasTitle = columnNames.contains(TITLE_COLUMN_NAME),
                    hasThresholds = columnNames.contains(FAIR_THRESHOLD_COLUMN_NAME);
            boolean hasTotalRecordCount = columnNames.contains(TOTAL_RECORD_COUNT_COLUMN_NAME);
            List<MetricData> data = new ArrayList<>();
            MetricData md = null;
            // Table branch: each row becomes an ordered map keyed by header data id, in the header
            // order of the metric's table info.
            if (query.getMetric().getDetails() != null && query.getMetric().getDetails().getType().isTabularData()) {
                if (getLog().isTraceEnabled()) getLog().trace("Expecting custom table data");
                Object colValue = null;
                while (resultSet.next()) {
                    md = new MetricData();
                    md.setRowData(new LinkedHashMap<>());
                    for (TableHeader header : query.getMetric().getMetadata().getTableInfo().getHeader()) {
                        if (getLog().isTraceEnabled()) getLog().trace("Processing column {}", header);
                        Serializable value = null;
                        String headerId = header.getDataId();
                        // A header can read its value from another column through refersTo, but
                        // the value is still stored under the header's own data id.
                        String dataId = StringUtils.isNotEmpty(header.getRefersTo()) ? header.getRefersTo() : header.getDataId();
                        if (StringUtils.isNotEmpty(dataId)) {
                            colValue = columnNames.contains(dataId) ? resultSet.getObject(dataId) : null;
                            if (getLog().isTraceEnabled()) getLog().trace("Read value {} for column {}", colValue, headerId);
                            // Dates become epoch milliseconds. Numbers become a hash id when the
                            // header unit is id, are otherwise rounded to the configured
                            // precision, and other values become strings. A column absent from the
                            // result yields null.
                            if (colValue instanceof Date) {
                                value = ((Date) colValue).getTime();
                            } else if (colValue != null) {
                                if (colValue instanceof Number) {
                                   if (header.getUnit() != null && header.getUnit().equalsIgnoreCase("id")) {
                                       value = getHashIdGenerator().encodeIds((Number)colValue);
                                   } else if (getNumberTablePrecision() != null) {
                                       // Example: with a precision of 2, a value of 3.14159
                                       // becomes 3.14.
                                       value = Precision.round(((Number)colValue).doubleValue(), getNumberTablePrecision().shortValue());
                                   } else {
                                       value = (Number)colValue;
                                   }
                                } else {
                                    value = colValue.toString();
                                }
                            }
                            // Mapping keys go from metric-specific unit and value keys for this
                            // exact value, through global value keys, to metric and global value
                            // map keys. The value itself is passed as the format argument. A key
                            // found here replaces the raw value in the row.
                            String i18nValue = getString(new String[]{ "metric." + targetMetric.getName() + ".unit." + header.getUnit() + ".map." + ((value != null) ? value.toString() : "null"),
                                    "metric." + targetMetric.getName() + ".unit." + header.getUnit() + ".map." + ((value != null) ? value.toString() : "null"),
                                    "metric." + targetMetric.getName() + ".value." + header.getDataId() + ".map." + ((value != null) ? value.toString() : "null"),
                                    "value." + header.getDataId() + ".map." + ((value != null) ? value.toString() : "null"),
                                    "metric." + targetMetric.getName() + ".value." + header.getDataId() + ".map",
                                    "value." + header.getDataId() + ".map"
                            }, (value != null) ? new Object[]{ value } : null, localTz, false);
                            // Unit-based keys are tried only after the value-based keys found
                            // nothing, and only when the header has a unit.
                            if (i18nValue == null && header.getUnit() != null) i18nValue = getString(new String[] {targetMetric.getId() + ".unit." + header.getUnit()  + ".map." + ((value != null) ? value.toString() : "null"),
                                    targetMetric.getName() + ".unit." + header.getUnit()  + ".map." + ((value != null) ? value.toString() : "null"),
                                    "unit." + header.getUnit()  + ".map." + ((value != null) ? value.toString() : "null")
                            }, (value != null) ? new Object[]{ value } : null, localTz, false);
                            if (getLog().isTraceEnabled() && i18nValue != null) getLog().trace("Value {} mapped to {}", value, i18nValue);
                            md.getRowData().put(headerId, (i18nValue != null) ? i18nValue : value);
                        } else {
                            getLog().warn("Table header has no id {}", header);
                        }
                    }
                    // The window count repeats on every row, so it is read once, from the first
                    // row, and only if the metric does not already have a total.
                    if (hasTotalRecordCount && targetMetric.getTotalRowCount() == null) {
                        targetMetric.setTotalRowCount(resultSet.getInt(TOTAL_RECORD_COUNT_COLUMN_NAME));
                    }
                    data.add(md);
                }
            } else if (query.getType() == QuantityMetricData.class) {
                // Quantity branch: each row becomes its own data item with amount and total series
                // entries, plus a localized title when a title column exists.
                if (getLog().isTraceEnabled()) getLog().trace("Expecting total/amount data");
                while (resultSet.next()) {
                    // Thresholds are read while still null, so a later row cannot replace them. A
                    // row whose threshold column is SQL NULL leaves them open for the next row.
                    if (hasThresholds && fairThreshold == null)
                        fairThreshold = resultSet.getObject(FAIR_THRESHOLD_COLUMN_NAME);
                    if (hasThresholds && poorThreshold == null)
                        poorThreshold = resultSet.getObject(POOR_THRESHOLD_COLUMN_NAME);
                    // Each item is cloned from the metric's first configured data item when there
                    // is one, so template settings carry over to every row.
                    if (query.getMetric().getData() != null && query.getMetric().getData().size() > 0) {
                        if (query.getMetric().getData().size() > 1)
                            getLog().warn("Found multiple data elements {}, defaulting ot the first", query.getMetric().getData());
                        md = query.getMetric().getData().get(0).clone();
                    } else {
                        md = new MetricData();
                    }
                    md.setSeries(new MetricDataSeries());
                    data.add(md);
                    String rawTitle = hasTitle ? resultSet.getString(TITLE_COLUMN_NAME) : null;
                    // The title key is tried by metric id, then metric name, then globally. When
                    // no key resolves, the raw title is used, trimmed.
                    String i18nTitle = rawTitle != null ? getString(getResourceBundle(locale), new String[]{ targetMetric.getId() + ".title." + rawTitle, targetMetric.getName() + ".title." + rawTitle, "title." + rawTitle }, null, localTz, false) : null;
                    md.setTitle(StringUtils.trim((i18nTitle != null) ? i18nTitle : rawTitle));
                    md.getSeries().put(AMOUNT_COLUMN_NAME, new MetricDataSeriesDetail(null, resultSet.getBigDecimal(AMOUNT_COLUMN_NAME), null));
                    md.getSeries().put(TOTAL_COLUMN_NAME, new MetricDataSeriesDetail(null, resultSet.getBigDecimal(TOTAL_COLUMN_NAME), null));
                    if (getLog().isTraceEnabled()) getLog().trace("Read series: {}", md);
                }
            } else if (query.getType() == RatingMetricData.class) {
                // Rating branch: rows are grouped by title into items whose good, fair and poor
                // entries add up the counted values. Optional per-title statistics are rated
                // against the thresholds.
                if (getLog().isTraceEnabled()) getLog().trace("Reading rating data, expect title: {}", hasTitle);
                // Present only when statistics were requested, and keyed by the raw title object,
                // so each title's statistics are read from its first row alone.
                Map<Object, MetricStatistics> metricTitleMap =
                        (targetMetric.getMetadata() != null && targetMetric.getMetadata().getIncludeStatistics() != null && targetMetric.getMetadata().getIncludeStatistics()) ?
                                new HashMap<Object, MetricStatistics>() : null;
                // Chronological items are keyed by bucket timestamp in a TreeMap, so they come out
                // in time order. Other items are keyed by title in a HashMap and sorted by total
                // later.
                Map dataMap =  query.isChronological() ? new TreeMap<>() : new HashMap<>();
                // The localized names of rating labels 0, 1 and 2 become the series keys, so all
                // three lookups must resolve to distinct values for three separate entries.
                String goodLabel = getString(getResourceBundle(locale), new String[]{ targetMetric.getId() + ".label." + GOOD_LABEL_NAME, targetMetric.getName() + ".label." + GOOD_LABEL_NAME, "label." + GOOD_LABEL_NAME }, null, localTz, false),
                        fairLabel = getString(getResourceBundle(locale), new String[]{ targetMetric.getId() + ".label." + FAIR_LABEL_NAME, targetMetric.getName() + ".label." + FAIR_LABEL_NAME, "label." + FAIR_LABEL_NAME}, null, localTz, false),
                        poorLabel = getString(getResourceBundle(locale), new String[]{ targetMetric.getId() + ".label." + POOR_LABEL_NAME, targetMetric.getName() + ".label." + POOR_LABEL_NAME, "label." + POOR_LABEL_NAME }, null, localTz, false);
                boolean includeIds = queryParameters.getIncludeIds() != null && queryParameters.getIncludeIds();
                int  avgCount = 0, peakCount = 0,  peakAvgCount = 0,  minCount = 0;
                while (resultSet.next()) {
                    String rawLabel = resultSet.getString(LABEL_COLUMN_NAME);

                    Object titleObject = hasTitle ? resultSet.getObject(TITLE_COLUMN_NAME) : null;
                    boolean titleIsDate =  titleObject instanceof Date;
                    if (getLog().isTraceEnabled()) getLog().trace("Reading row, label {}, title {}", rawLabel, titleObject);
                    // Date titles become period keys such as hour_of_day. Other titles become
                    // their string form, and a result without a title column is grouped under the
                    // single key title.
                    String rawTitle = titleIsDate ? getPeriodTitle(query.getDateTruncUnit(), (Timestamp) titleObject) : (hasTitle ? titleObject.toString() : "title");
                    String i18nTitle = hasTitle ? getString(getResourceBundle(locale), new String[]{ targetMetric.getId() + ".title." + rawTitle, "title." + rawTitle }, new Object[]{ titleObject }, null, false) : null;
                    // Shortens the meridiem in localized time titles; example: "3 PM" becomes
                    // "3p".
                    if (titleIsDate && i18nTitle != null) i18nTitle = i18nTitle.replaceAll(" AM", "a").replaceAll(" PM", "p");
                    BigDecimal rawValue = resultSet.getBigDecimal(VALUE_COLUMN_NAME);
                    if (hasThresholds && fairThreshold == null)
                        fairThreshold = resultSet.getObject(FAIR_THRESHOLD_COLUMN_NAME);
                    if (hasThresholds && poorThreshold == null)
                        poorThreshold = resultSet.getObject(POOR_THRESHOLD_COLUMN_NAME);
                    List<Serializable> idList = null;
                    // Ids are read only when requested and when the ids column was selected, which
                    // is the case for the plain rating query. They are encoded with the hash id
                    // generator when one is set.
                    if (queryParameters.getIncludeIds() != null && queryParameters.getIncludeIds() && columnNames.contains(IDS_COLUMN_NAMES)) {
                        Array z = resultSet.getArray(IDS_COLUMN_NAMES);
                        Integer[] ids = (Integer[]) z.getArray();
                        if (ids != null) {
                            idList = new ArrayList<>();
                            for (Integer id : ids) {
                                idList.add((getHashIdGenerator() != null) ? getHashIdGenerator().encodeIds(id) : id);
                            }
                        }
                    }
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Read row, titles (object/raw/i18n) {}/{}/{}, label {}, value {}, threshold f{}, p{}, ids {}",
                                titleObject,
                                rawTitle,
                                i18nTitle,
                                rawLabel, rawValue, fairThreshold, poorThreshold, idList);
                    }
                    // Chronological items are keyed by timestamp, so two buckets with the same
                    // localized title stay separate. Others are keyed by display title, so rows of
                    // one title merge.
                    Object mapKey = query.isChronological ? titleObject : (i18nTitle != null ? i18nTitle : rawTitle);
                    MetricData dataItem = (MetricData) dataMap.get(mapKey);
                    if (dataItem == null) {
                        // A new group starts from the rating template, with all three counts at 0,
                        // and then takes its title.
                        dataItem = initRatingsData(query.getMetric().getData(), goodLabel, fairLabel, poorLabel);
                        if (hasTitle) dataItem.setTitle((i18nTitle != null) ? i18nTitle : rawTitle);
                        dataMap.put(mapKey, dataItem);
                    }
                    // Label 1 maps to fair, label 2 to poor, and any other non-null label to good.
                    // Example: rows (A, "0", 5) and (A, "2", 3) give title A good 5, fair 0 and
                    // poor 3. Rows with a null label, such as empty chronological buckets, create
                    // the item but add nothing.
                    if (rawLabel != null) {
                        String label = null;
                        switch (rawLabel) {
                            case FAIR_LABEL_NAME:
                                label = fairLabel;
                                break;
                            case POOR_LABEL_NAME:
                                label = poorLabel;
                                break;
                            default:
                                label = goodLabel;
                                break;
                        }
                        MetricDataSeriesDetail metricDetail = dataItem.getSeries().get(label);
                        metricDetail.setValue(metricDetail.getValue().add(rawValue));
                        if (idList != null) metricDetail.getIds().addAll(idList);
                    }
                    // A new statistics object is attached to the item the first time its title
                    // appears. Later rows of the same title find it in the map and set only the
                    // statistics that are still missing.
                    MetricStatistics stats = (metricTitleMap != null) ? metricTitleMap.get(titleObject) : null;
                    if (metricTitleMap != null && stats == null) {
                        stats = new MetricStatistics();
                        metricTitleMap.put(titleObject, stats);
                        dataItem.setStatistics(stats);
                    }
                    if (stats != null) {
                        StatisticsLabels statInfo = null;
                        // These local doubles shadow the threshold fields, so every comparison
                        // below uses numeric thresholds, and a non-numeric threshold counts as
                        // absent.
                        Double fairThreshold = (this.fairThreshold != null && this.fairThreshold instanceof Number) ? ((Number) this.fairThreshold).doubleValue() : null,
                                poorThreshold = (this.poorThreshold != null && this.poorThreshold instanceof Number) ? ((Number) this.poorThreshold).doubleValue() : null;
                        // The metadata's statistics label map is created on demand. Each statistic
                        // type that appears registers its label key once.
                        if (targetMetric.getMetadata() != null && targetMetric.getMetadata().getStatisticsLabels() == null) {
                            targetMetric.getMetadata().setStatisticsLabels(new StatisticsLabels());
                        }
                        statInfo = targetMetric.getMetadata() != null ? targetMetric.getMetadata().getStatisticsLabels() : null;
                        // Ratings: 0 when the value is at or below the poor threshold, 1 when at
                        // or below the fair threshold, and 2 otherwise. Example: poor 20 and fair
                        // 50 rate an average of 35 as 1, 15 as 0 and 70 as 2. The counters record
                        // how many titles carry each statistic.
                        if (stats.getAverage() == null && columnNames.contains(AVG_VALUE_COLUMN_NAME)) {
                            stats.setAverage(resultSet.getDouble(AVG_VALUE_COLUMN_NAME));
                            if (statInfo != null && !statInfo.containsKey(AVERAGE_STAT_LABEL_NAME)) statInfo.put(AVERAGE_STAT_LABEL_NAME, new StatisticLabel());
                            if (poorThreshold != null && stats.getAverage() != null && (Double) stats.getAverage() <= poorThreshold) {
                                stats.setAverageRating(0);
                            } else if (fairThreshold != null && stats.getAverage() != null && (Double) stats.getAverage() <= fairThreshold) {
                                stats.setAverageRating(1);
                            } else if (stats.getAverage() != null) {
                                stats.setAverageRating(2);
                            }
                            avgCount++;
                        }
                        if (stats.getPeak() == null && columnNames.contains(PEAK_VALUE_COLUMN_NAME)) {
                            stats.setPeak(resultSet.getDouble(PEAK_VALUE_COLUMN_NAME));
                            if (statInfo != null && !statInfo.containsKey(PEAK_STAT_LABEL_NAME)) statInfo.put(PEAK_STAT_LABEL_NAME, new StatisticLabel());
                            if (poorThreshold != null && stats.getPeak() != null && (Double) stats.getPeak() <= poorThreshold) {
                                stats.setPeakRating(0);
                            } else if (fairThreshold != null && stats.getPeak() != null && (Double) stats.getPeak() <= fairThreshold ) {
                                stats.setPeakRating(1);
                            } else if (stats.getPeak() != null) {
                                stats.setPeakRating(2);
                            }
                            peakCount++;
                        }

                        if (stats.getPeakAverage() == null && columnNames.contains(AVG_PEAK_VALUE_COLUMN_NAME)) {
                            stats.setPeakAverage(resultSet.getDouble(AVG_PEAK_VALUE_COLUMN_NAME));
                            if (statInfo != null && !statInfo.containsKey(PEAK_AVERAGE_STAT_LABEL_NAME)) statInfo.put(PEAK_AVERAGE_STAT_LABEL_NAME, new StatisticLabel());
                            if (poorThreshold != null && stats.getPeakAverage() != null && (Double) stats.getPeakAverage() <= poorThreshold ) {
                                stats.setPeakAverageRating(0);
                            } else if (fairThreshold != null && stats.getPeakAverage() != null && (Double) stats.getPeakAverage() <= fairThreshold ) {
                                stats.setPeakAverageRating(1);
                            } else if (stats.getPeakAverage() != null) {
                                stats.setPeakAverageRating(2);
                            }
                            peakAvgCount++;
                        }
                        if (stats.getMinimum() == null && columnNames.contains(MIN_VALUE_COLUMN_NAME)) {
                            stats.setMinimum(resultSet.getDouble(MIN_VALUE_COLUMN_NAME));
                            if (statInfo != null && !statInfo.containsKey(MINIMUM_STAT_LABEL_NAME)) statInfo.put(MINIMUM_STAT_LABEL_NAME, new StatisticLabel());
                            if (poorThreshold != null && stats.getMinimum() != null && (Double) stats.getMinimum() <= poorThreshold) {
                                stats.setMinimumRating(0);
                            } else if (fairThreshold != null && stats.getMinimum() != null && (Double) stats.getMinimum() <= fairThreshold ) {
                                stats.setMinimumRating(1);
                            } else if (stats.getMinimum() != null) {
                                stats.setMinimumRating(2);
                            }
                            minCount++;
                        }

                        // With rollup data, a peak, peak average or minimum equal to the average
                        // is cleared. When the last title holding that statistic loses it, its
                        // counter reaches 0 and the statistic's label is removed from the
                        // metadata.
                        if (rollupUsed && stats.getAverage() != null) {
                            if (getLog().isTraceEnabled()) getLog().trace("Removing duplicative rollup stats that match average {}", stats.getAverage());
                            if (stats.getPeak() != null && stats.getPeak().equals(stats.getAverage())) {
                                if (getLog().isTraceEnabled()) getLog().trace("Removing duplicative peak value");
                                stats.setPeak(null);
                                if (statInfo != null && --peakCount == 0) statInfo.remove(PEAK_STAT_LABEL_NAME);
                            }
                            if (stats.getPeakAverage() != null && stats.getPeakAverage().equals(stats.getAverage())) {
                                if (getLog().isTraceEnabled()) getLog().trace("Removing duplicative peak average value");
                                stats.setPeakAverage(null);
                                if (statInfo != null && --peakAvgCount == 0) statInfo.remove(PEAK_AVERAGE_STAT_LABEL_NAME);
                            }
                            if (stats.getMinimum() != null && stats.getMinimum().equals(stats.getAverage())) {
                                if (getLog().isTraceEnabled()) getLog().trace("Removing duplicative minimum value");
                                stats.setMinimum(null);
                                if (statInfo != null && --minCount == 0) statInfo.remove(MINIMUM_STAT_LABEL_NAME);
                            }

                        }
                    }
                }

                // Chronological post-pass: each item, in ascending time order, gets the hour of
                // day or day of month of its bucket as its value, plus a matching unit. The
                // earliest item also gets the bucket start in epoch milliseconds.
                if (query.isChronological()) {
                    MetricData dataItem = null;
                    if (getLog().isTraceEnabled()) getLog().trace("Updating values/start-at for chronological data");
                    Calendar cal = Calendar.getInstance();
                    int calUnit = -1;
                    String unit = null;
                    boolean startFound = false;
                    Long epochDateMs = null;
                    for (Object key : dataMap.keySet()) {
                        dataItem = (MetricData) dataMap.get(key);
                        epochDateMs = query.isChronological ? ((Date)key).getTime() : null;
                        // The zone's offset at that instant is subtracted before the calendar
                        // fields are read. Example: an offset of +3,600,000 ms moves the time back
                        // one hour.
                        cal.setTime(new Date(epochDateMs - localTz.getOffset(epochDateMs))); // adjust for tz offset before assigning to date
                        if (getLog().isTraceEnabled()) getLog().trace("TZ-adjusted time {}, UTC time {}, TZ {}, TZ offset {}", key, cal.getTime(), localTz.getDisplayName(), localTz.getOffset(epochDateMs));
                        switch (query.getDateTruncUnit()) {
                            case HOURS:
                                calUnit = Calendar.HOUR_OF_DAY;
                                unit = "hour";
                                break;
                            case DAYS:
                                calUnit = Calendar.DAY_OF_MONTH;
                                unit = "day";
                                break;
                            default:
                                // Chronological queries only ever set HOURS or DAYS in getMetrics,
                                // so any other unit fails here.
                                throw new IllegalArgumentException("Unexpected truncate value: " + query.getDateTruncUnit());
                        }
                        dataItem.setValue(BigDecimal.valueOf((float) cal.get(calUnit)));
                        dataItem.setUnits(unit);
                        if (!startFound) {
                            dataItem.setStart(BigDecimal.valueOf((float) cal.getTime().getTime()));
                            startFound = true;
                        }
                    }
                }

                // Every grouped item is returned, including chronological buckets that had no
                // rows.
                data.addAll(dataMap.values());
                // Set the series totals and sort if needed
                if (data.size() > 0) {
                    // Each item's series total is the sum of its non-null entry values; example:
                    // good 5, fair 0 and poor 3 give 8.
                    data.stream().forEach(mdata -> {
                        BigDecimal sum = null;
                        for (MetricDataSeriesDetail mdsd: mdata.getSeries().values()) {
                            if (mdsd.getValue() != null) {
                                if (sum == null) {
                                    sum = mdsd.getValue();
                                } else {
                                    sum = sum.add(mdsd.getValue());
                                }
                            }
                        }
                        mdata.getSeries().setSeriesTotal(sum);
                        mdata.setSeriesTotal(sum.doubleValue());
                    });
                    // standard series are sorted by total descending, chronological data keeps its order
                    if (!query.isChronological()) {
                        // Non-chronological items are returned sorted by series total, largest
                        // first. Chronological items keep their TreeMap time order.
                        return data.stream()
                                .sorted((md0, md1) -> md1.getSeries().getSeriesTotal().compareTo(md0.getSeries().getSeriesTotal()))
                                .collect(Collectors.toList());
                    }
                }
            } else {
                throw new IllegalArgumentException("Unhandled type: " + query.getType());
            }



            return data;
        }
    }

    /**
     * Carries one metric together with its loaded SQL and the facts derived from it. The data type
     * follows the chart: gauge and list charts give QuantityMetricData, and every other chart
     * gives RatingMetricData. The chronological flag comes from the metadata. getMetrics sets the
     * bucket unit later, and only when a chronological query is involved.
     */
    private class MetricQuery {
        private final Class<? extends MetricDataValue> type;
        private final Metric metric;
        private final boolean isChronological;
        private String sqlFilename;
        private String sql;
        private TimeUnit dateTruncUnit;

        private MetricQuery(Metric metric) {
            this.metric = metric;
            if (metric.getChart() != null && (metric.getChart().getType() == MetricChartType.GAUGE || metric.getChart().getType() == MetricChartType.LIST)) {
                type = QuantityMetricData.class;
            } else {
                type = RatingMetricData.class;
            }
            // A null chronological flag in the metadata, or no metadata at all, counts as not
            // chronological.
            isChronological = metric.getMetadata() != null && metric.getMetadata().getChronological() != null && metric.getMetadata().getChronological();
            dateTruncUnit = dateTruncUnit;
        }

        public TimeUnit getDateTruncUnit() {
            return dateTruncUnit;
        }

        public void setDateTruncUnit(TimeUnit dateTruncUnit) {
            this.dateTruncUnit = dateTruncUnit;
        }

        public Metric getMetric() {
            return metric;
        }

        public boolean isChronological() {
            return isChronological;
        }

        public Class<? extends MetricDataValue> getType() {
            return type;
        }

        public String getSql() {
            return sql;
        }

        public void setSql(String sql) {
            this.sql = sql;
        }

        /**
         * Set only when the SQL came straight from this metric's own file; the -info fallback sets
         * only the SQL text.
         */
        public String getSqlFilename() {
            return sqlFilename;
        }

        public void setSqlFilename(String sqlFilename) {
            this.sqlFilename = sqlFilename;
        }
    }
}
