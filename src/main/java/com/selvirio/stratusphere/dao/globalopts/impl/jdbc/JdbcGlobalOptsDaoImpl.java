/*
 * Loads and updates the global settings kept in tnt_config.globaloptions through JDBC, returning a
 * GlobalOpts model. A shared row mapper builds the model from plain columns, from two hstore
 * columns (options and default_driver_options), from PEM key and certificate text, and from the
 * optimization profile and DEX config joined in by SELECT_COMMON. postGet then adds a cached
 * disk-usage percentage. When a DEX config is attached, postGet also reads the toast and button
 * tables and links them into a survey tree. Writes run as transaction callbacks passed to the base
 * class's update helper, and reads pass SELECT_COMMON to the base get and getAll.
 */
package com.selvirio.stratusphere.dao.globalopts.impl.jdbc;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.common.db.ConnectionType;
import com.selvirio.stratusphere.dao.globalopts.GlobalOptsDao;
import com.selvirio.stratusphere.dao.impl.jdbc.AbstractIntegerIdentifiableJdbcDaoImpl;
import com.selvirio.stratusphere.model.cid.CidConfiguration;
import com.selvirio.stratusphere.model.cid.DexConfiguration;
import com.selvirio.stratusphere.model.cid.DexConfigurationSurvey;
import com.selvirio.stratusphere.model.cid.DexConfigurationSurveyChoice;
import com.selvirio.stratusphere.model.cid.DexConfigurationSurveyType;
import com.selvirio.stratusphere.model.globalopts.DatabasePurgeParameters;
import com.selvirio.stratusphere.model.globalopts.GlobalOpts;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

/**
 * Global-options DAO built on the integer-id JDBC base class. It provides that class's table name,
 * row mapper and postGet hook, and builds its own read and update statements.
 */
public class JdbcGlobalOptsDaoImpl extends AbstractIntegerIdentifiableJdbcDaoImpl<GlobalOpts> implements GlobalOptsDao {

	/**
	 * Returned by getTableName for the base class's generic handling.
	 */
	private static final String TABLE_NAME = "tnt_config.globaloptions";
	/**
	 * The optimization profile id is stored as text under opt_profile_id in the
	 * default_driver_options hstore and is cast to int for the join. The outer joins keep the
	 * options row even when no profile or DEX config matches. The dc.* columns window_title and
	 * freq_hours are what the mapper reads for the DEX defaults.
	 */
	private static final String SELECT_COMMON = "select go.*, op.id as op_profile_id, op.definition->>'name' as op_profile_name, dc.* from tnt_config.globaloptions go left outer join tnt_config.optimization_profiles op on ( op.id = (go.default_driver_options->'opt_profile_id')::int) left outer join tnt_config.dex_config dc on (dc.id = go.default_dex_config_id)";
	
	/**
	 * Returns one row per toast, grouped by toast and options row. child_buttons collects the ids
	 * of the buttons shown on that toast. default_toast is true when the toast belongs to the DEX
	 * config that the options row names as its default. A toast with no buttons still gets an
	 * array, holding a single null.
	 */
	private static final String DEX_TOAST_QUERY =
			"select\n\n" +
					"dct.*,\n" +
					"array_agg(distinct dcttb.button_id) as child_buttons,\n" +
					"(go.id is not null) as default_toast\n\n" +
					"from\n\n" +
					"tnt_config.dex_config_toast dct\n" +
					"left outer join tnt_config.dex_config_toast_to_button dcttb on (dcttb.toast_id = dct.id)\n" +
					"left outer join tnt_config.dex_config_to_toast dctt on (dctt.toast_id = dct.id)\n" +
					"left outer join tnt_config.dex_config dc on (dctt.config_id = dc.id)\n" +
					"left outer join tnt_config.globaloptions go on (go.default_dex_config_id = dc.id)\n\n" +
					"group by dct.id, go.id";

	/**
	 * Reads every button. A button's toast_id names the toast that choosing it leads to.
	 */
	private static final String  DEX_BUTTON_QUERY=
			"select\n\n" +
					"dcb.*\n\n" +
					"from\n\n" +
					"tnt_config.dex_config_button dcb";

	/**
	 * The update runs in a CTE named go that returns the changed row. The replace call swaps the
	 * table reference inside SELECT_COMMON for that CTE, so the same joins and row mapper apply to
	 * the updated values. There is no WHERE clause, so every row of the table is updated.
	 */
	@Deprecated
	private static final String UPDATE_USER_AUTO_REG = "with go as (update tnt_config.globaloptions set userautoregistration = ? returning *) " + SELECT_COMMON.replace("tnt_config.globaloptions go", "go");
	
	/**
	 * Keys inside the options hstore column. Their values are text and are parsed into numbers,
	 * booleans or time-zone lists by the row mapper.
	 */
	private static final String ROLLUP_HOURLY_RETENTION_PERIOD_OPTION_KEY = "rollupHourlyRetentionPeriodDays";
	private static final String ROLLUP_DAILY_RETENTION_PERIOD_OPTION_KEY = "rollupDailyRetentionPeriodDays";
	private static final String ROLLUP_WEEKLY_RETENTION_PERIOD_OPTION_KEY = "rollupWeeklyRetentionPeriodDays";
	private static final String ROLLUP_MONTHLY_RETENTION_PERIOD_OPTION_KEY = "rollupMonthlyRetentionPeriodDays";
	private static final String ROLLUP_YEARLY_RETENTION_PERIOD_OPTION_KEY = "rollupYearlyRetentionPeriodDays";
	private static final String ROLLUP_LAST_TIMEZONE_OPTION_KEY = "rollupLastTimeZone";
	private static final String CONCURRENT_LICENSE_VIOLATION_STAGE_OPTION_KEY = "concurrentLicenseViolationStage";
	private static final String CONCURRENT_LICENSE_GRACE_PERCENT_OPTION_KEY = "concurrentLicenseGracePercent";
	private static final String CONCURRENT_LICENSE_VALID_DAYS_OPTION_KEY = "concurrentLicenseValidDays";
	private static final String CONCURRENT_LICENSE_VIOLATION_DAYS_OPTION_KEY = "concurrentLicenseViolationDays";
	private static final String AWS_LAST_METERING_TIME_MS_OPTION_KEY = "awsLastMeteringTimeMs";
	private static final String AWS_METERING_THRESHOLD_HOUR_OPTION_KEY = "awsMeteringTimeThresholdHours";
	private static final String AWS_METERING_ACTIVE_OPTION_KEY = "awsMeteringActive";
	private static final String ROLLUP_ACTIVE_OPTION_KEY = "rollupActive";
	private static final String ENABLE_STAT_CALLBACK_OPTION_KEY = "enableStatCallback";

	/**
	 * Keys inside the default_driver_options hstore column.
	 */
	private static final String UPDATE_INTERVAL_DRIVER_OPTION_KEY = "update_interval";
	private static final String DRIVER_OPTIONS_DRIVER_OPTION_KEY = "driver_options";
	private static final String STAT_OPTIONS_DRIVER_OPTION_KEY = "stat_options";

	/**
	 * The || operator merges hstore values and the right-hand side wins on duplicate keys. Only
	 * the listed keys are replaced, and other keys such as the rollup retention periods and the
	 * grace percent keep their stored values. There are thirteen placeholders, bound in the order
	 * of the arrays in save. A null value becomes a key with a NULL value, which the mapper then
	 * reads back as null.
	 */
	private static final String UPDATE_QUERY = 
			"update tnt_config.globaloptions set "
			+ "userautoregistration = ?, "
			+ "options = options || hstore('" + ROLLUP_LAST_TIMEZONE_OPTION_KEY + "', ?) || "
			+ "hstore('" + CONCURRENT_LICENSE_VIOLATION_STAGE_OPTION_KEY + "', ?) || "
			+ "hstore('" + CONCURRENT_LICENSE_VALID_DAYS_OPTION_KEY + "', ?)|| "
			+ "hstore('" + CONCURRENT_LICENSE_VIOLATION_DAYS_OPTION_KEY + "', ?)|| "
			+ "hstore('" + AWS_LAST_METERING_TIME_MS_OPTION_KEY + "', ?)|| "
			+ "hstore('" + AWS_METERING_THRESHOLD_HOUR_OPTION_KEY + "', ?)|| "
			+ "hstore('" + AWS_METERING_ACTIVE_OPTION_KEY + "', ?)|| "
			+ "hstore('" + ROLLUP_ACTIVE_OPTION_KEY + "', ?)|| "
			+ "hstore('" + ENABLE_STAT_CALLBACK_OPTION_KEY + "', ?), "
			+ "default_driver_options = default_driver_options || hstore('" + UPDATE_INTERVAL_DRIVER_OPTION_KEY + "', ?), "
			+ "user_privacy = ?, "
			+ "machine_privacy = ?";
	
	/**
	 * Stateless and static, so one instance is shared by every query of this DAO. It expects one
	 * options row per call.
	 */
	private static final RowMapper<GlobalOpts> GLOBAL_OPTS_ROW_MAPPER = new RowMapper<GlobalOpts>() {
		
		private final Logger LOG = LoggerFactory.getLogger(JdbcGlobalOptsDaoImpl.class.getPackage().getName() + ".GlobalOptsRowMapper");
		
		@Override
		public GlobalOpts mapRow(final ResultSet rs, final int rowNum) throws SQLException {
			GlobalOpts o = new GlobalOpts();
			Object value = null;
			o.setId(rs.getInt("id"));
			o.setUserAutoRegistration(rs.getBoolean("userautoregistration"));
			o.setDefaultCollectionInterval(rs.getInt("defaultstatscollectioninterval"));
			// The JDBC driver returns hstore columns as maps. The raw cast assumes string keys and
			// values.
			Map<String, String> options = (Map)rs.getObject("options");
			Map<String, String> driver_options = (Map)rs.getObject("default_driver_options");
			// The three fixed purge thresholds come from columns. The rollup retention periods
			// come from options and are set only when their key exists; otherwise
			// DatabasePurgeParameters keeps its own defaults.
			DatabasePurgeParameters dpp = new DatabasePurgeParameters();
			dpp.setDiskUsedPurgePercent(rs.getFloat("auditdatapurgethreshold"));
			dpp.setAuditDataRetentionPeriodDays(rs.getInt("auditdatadaypurgethreshold"));
			dpp.setCustomReportRetentionPeriodDays(rs.getInt("reportpurgedaythreshold"));
			if (options != null) {
				if (LOG.isTraceEnabled()) {
					LOG.trace("Read options {}", options);
				}
				// Integer.parseInt throws NumberFormatException on non-numeric text. That
				// exception is not an SQLException, so it escapes the mapper unchanged.
				if (options.containsKey(ROLLUP_HOURLY_RETENTION_PERIOD_OPTION_KEY)){
					dpp.setHourlyRollupDataRetentionPeriodDays(Integer.parseInt(options.get(ROLLUP_HOURLY_RETENTION_PERIOD_OPTION_KEY)));
				}
				if (options.containsKey(ROLLUP_DAILY_RETENTION_PERIOD_OPTION_KEY)) {
					dpp.setDailyRollupDataRetentionPeriodDays(Integer.parseInt(options.get(ROLLUP_DAILY_RETENTION_PERIOD_OPTION_KEY)));
				}
				if (options.containsKey(ROLLUP_WEEKLY_RETENTION_PERIOD_OPTION_KEY)) {
					dpp.setWeeklyRollupDataRetentionPeriodDays(Integer.parseInt(options.get(ROLLUP_WEEKLY_RETENTION_PERIOD_OPTION_KEY)));
				}
				if (options.containsKey(ROLLUP_MONTHLY_RETENTION_PERIOD_OPTION_KEY)) {
					dpp.setMonthlyRollupDataRetentionPeriodDays(Integer.parseInt(options.get(ROLLUP_MONTHLY_RETENTION_PERIOD_OPTION_KEY)));
				}
				if (options.containsKey(ROLLUP_YEARLY_RETENTION_PERIOD_OPTION_KEY)) {
					dpp.setYearlyRollupDataRetentionPeriodDays(Integer.parseInt(options.get(ROLLUP_YEARLY_RETENTION_PERIOD_OPTION_KEY)));
				}
				if (options.containsKey(ROLLUP_LAST_TIMEZONE_OPTION_KEY)) {
					String tzString = options.get(ROLLUP_LAST_TIMEZONE_OPTION_KEY);
					if (StringUtils.isNotEmpty(tzString)) {
						Map<ChronoUnit, TimeZone> lastRollupTimezones = new HashMap<>();
						// The stored format is comma-separated UNIT:ZoneId pairs, for example
						// "Days:UTC". That splits into "Days" and "UTC" and maps ChronoUnit.DAYS
						// to the UTC zone. A pair that does not split into exactly two parts is
						// skipped, which includes a zone id that itself contains a colon.
						String[] tzPairs = tzString.split("\\,");
						for(String tzPair : tzPairs) {
							String[] periodTz = tzPair.split("\\:");
							if (periodTz.length == 2) {
								// Upper-casing matches the enum constant name, since
								// getLastPurgeTimeZonesString writes ChronoUnit.toString(), such
								// as "Days". An unknown unit name throws IllegalArgumentException.
								// TimeZone.getTimeZone returns GMT for an unrecognised id.
								lastRollupTimezones.put(ChronoUnit.valueOf(periodTz[0].toUpperCase()), TimeZone.getTimeZone(periodTz[1]));
							}
						}
						o.setLastPurgeTimeZones(lastRollupTimezones);
					}
				}
				if (options.containsKey(ROLLUP_ACTIVE_OPTION_KEY)) {
					value = options.get(ROLLUP_ACTIVE_OPTION_KEY);	
					if (value != null) {
						o.setRollupActive(Boolean.parseBoolean((String)value));	
					}
				}
			}
			// This must run before the CID section below, which copies getUpdateInterval() into
			// the sample interval.
			if (driver_options.containsKey(UPDATE_INTERVAL_DRIVER_OPTION_KEY)) {
				o.setUpdateInterval(Integer.parseInt(driver_options.get(UPDATE_INTERVAL_DRIVER_OPTION_KEY)));
			}
			o.setDatabasePurgeParameters(dpp);
			
			// These four license keys are parsed without a presence check. A missing key makes the
			// parse throw instead of leaving a default.
			o.setConcurrentLicenseGracePercent(Float.parseFloat(options.get(CONCURRENT_LICENSE_GRACE_PERCENT_OPTION_KEY)));
			o.setConcurrentLicenseViolationStage(Integer.parseInt(options.get(CONCURRENT_LICENSE_VIOLATION_STAGE_OPTION_KEY)));
			o.setConcurrentLicenseValidDays(Integer.parseInt(options.get(CONCURRENT_LICENSE_VALID_DAYS_OPTION_KEY)));
			o.setConcurrentLicenseViolationDays(Integer.parseInt(options.get(CONCURRENT_LICENSE_VIOLATION_DAYS_OPTION_KEY)));
			// An absent metering time or threshold stays null. The metering and stats-callback
			// flags fall back to false when absent.
			o.setAwsLastMeteringTimeMs(options.get(AWS_LAST_METERING_TIME_MS_OPTION_KEY) != null ? Long.parseLong(options.get(AWS_LAST_METERING_TIME_MS_OPTION_KEY)) : null);
			o.setAwsMeteringTimeThresholdHours(options.get(AWS_METERING_THRESHOLD_HOUR_OPTION_KEY) != null ? Integer.parseInt(options.get(AWS_METERING_THRESHOLD_HOUR_OPTION_KEY)) : null);
			o.setAwsMeteringActive(options.get(AWS_METERING_ACTIVE_OPTION_KEY) != null ? Boolean.parseBoolean(options.get(AWS_METERING_ACTIVE_OPTION_KEY)) : Boolean.FALSE);
			o.setEnableStatsCallback(options.get(ENABLE_STAT_CALLBACK_OPTION_KEY) != null ? Boolean.parseBoolean(options.get(ENABLE_STAT_CALLBACK_OPTION_KEY)) : Boolean.FALSE);

			// optional activation key and certificate

			String keyText, certText;
			// The key text must be a PEM key pair, since readObject's result is cast to
			// PEMKeyPair, and the "BC" provider must be registered with the JCA. Parse failures
			// are rethrown as SQLException, so a corrupt key or certificate fails the whole row.
			try {
				keyText = rs.getString("activationkey");
				if (StringUtils.isNotEmpty(keyText)) {
					PEMParser pemParser = new PEMParser(new StringReader(keyText));
				    JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
				    KeyPair kp = converter.getKeyPair((PEMKeyPair)pemParser.readObject());
				    pemParser.close();
				    o.setPrivateKey(kp.getPrivate());							
				}
				
				// The certificate text is decoded as a single X.509 certificate, and only its
				// private-key partner from above is kept separately.
				certText = rs.getString("activationcertificate");
				if (StringUtils.isNotEmpty(certText)) {
					CertificateFactory fact = CertificateFactory.getInstance("X.509");
				    X509Certificate cer = (X509Certificate)fact.generateCertificate(new ByteArrayInputStream(certText.getBytes()));
				    o.setCertificate(cer);					
				}
			} catch (IOException | CertificateException e) {
				throw new SQLException("Failed to parse key/certificate", e);
			}
			
			o.setSessionExpirationTimeMin(rs.getInt("session_timeout"));
			o.setCidCallbackName(rs.getString("inviteurl"));
			o.setMaximumNumberFailedLogins(rs.getInt("max_failed_login_count"));
			o.setLockedAccountRetryPeriodMinutes(rs.getInt("failed_login_wait_duration_minutes"));
			o.setMachinePrivacyEnabled(rs.getBoolean("machine_privacy"));
			o.setUserPrivacyEnabled(rs.getBoolean("user_privacy"));
			
			//Set the Default CID Configuration
			CidConfiguration cidConfig = new CidConfiguration();
			o.setCidConfiguration(cidConfig);
			// This relies on the two intervals already set above: the callback frequency comes
			// from the default collection interval, and the sample interval from update_interval.
			cidConfig.setCallbackFrequencyMin(o.getDefaultCollectionInterval());
			cidConfig.setSampleIntervalMin(o.getUpdateInterval());
			// The driver_options and stat_options values are parsed as longs only when their keys
			// exist. Non-numeric text throws NumberFormatException.
			Long driverOptions = driver_options.containsKey(DRIVER_OPTIONS_DRIVER_OPTION_KEY) ? Long.parseLong(driver_options.get(DRIVER_OPTIONS_DRIVER_OPTION_KEY)) : null;
			Long statOptions = driver_options.containsKey(STAT_OPTIONS_DRIVER_OPTION_KEY) ? Long.parseLong(driver_options.get(STAT_OPTIONS_DRIVER_OPTION_KEY)) : null;
			if (driverOptions != null) {
				cidConfig.setDriverOptions(driverOptions);
			}
			if (statOptions != null) {
				cidConfig.setStatisticsOptions(statOptions);
			}
			cidConfig.setTopProcessPercentThreshold(rs.getFloat("defaultstatsprocesscount"));
			//Start Network Activity Defaults
			Set<String> includeSet = new HashSet<>();
			Set<String> excludeSet = new HashSet<>();
			value = driver_options.get("app_process_filter");
			if (value != null) {
				// Splits the CSV text into the include and exclude scratch sets.
				CidConfiguration.parseCsvSets(value.toString(), includeSet, excludeSet);
				cidConfig.setProcessNetworkStatisticsIncludeNameFilters(!includeSet.isEmpty() ? new HashSet(includeSet) : null);
				cidConfig.setProcessNetworkStatisticsExcludeNameFilters(!excludeSet.isEmpty() ? new HashSet(excludeSet) : null);
			}
			value = driver_options.get("remote_port_filter");
			if (value != null) {
				CidConfiguration.parseCsvSets(value.toString(), includeSet, excludeSet);
				// Each port entry is flat-mapped through IntRangeFunction.INSTANCE, and every
				// resulting value is gathered into one set.
				cidConfig.setProcessNetworkStatisticsIncludePortFilters(!includeSet.isEmpty() ? includeSet.stream().flatMap(IntRangeFunction.INSTANCE).collect(Collectors.toSet()) : null);
				cidConfig.setProcessNetworkStatisticsExcludePortFilters(!excludeSet.isEmpty() ? excludeSet.stream().flatMap(IntRangeFunction.INSTANCE).collect(Collectors.toSet()) : null);
			}
			value = driver_options.get("app_process_filter");
			if (value != null) {
				CidConfiguration.parseCsvSets(value.toString(), includeSet, excludeSet);
				cidConfig.setProcessNetworkStatisticsIncludeNameFilters(!includeSet.isEmpty() ? new HashSet(includeSet) : null);
				cidConfig.setProcessNetworkStatisticsExcludeNameFilters(!excludeSet.isEmpty() ? new HashSet(excludeSet) : null);
			}
			value = driver_options.get("ip_address_filter");
			if (value != null) {
				CidConfiguration.parseCsvSets(value.toString(), includeSet, excludeSet);
				cidConfig.setProcessNetworkStatisticsIncludeIpFilters(!includeSet.isEmpty() ? new HashSet(includeSet) : null);
				cidConfig.setProcessNetworkStatisticsExcludeIpFilters(!excludeSet.isEmpty() ? new HashSet(excludeSet) : null);
			}
			value = driver_options.get("domain_filter");
			if (value != null) {
				CidConfiguration.parseCsvSets(value.toString(), includeSet, excludeSet);
				cidConfig.setProcessNetworkStatisticsIncludeDomainFilters(!includeSet.isEmpty() ? new HashSet(includeSet) : null);
				cidConfig.setProcessNetworkStatisticsExcludeDomainFilters(!excludeSet.isEmpty() ? new HashSet(excludeSet) : null);
			}
			//Start File Write Activity Defaults
			value = driver_options.get("file_write_detail_depth");
			if (value != null) {
				cidConfig.setProcessFileWriteStatisticsDepth(Short.parseShort(value.toString()));
			}
			// These three lists come from table columns rather than from the hstore. Passing a
			// null exclude set collects include entries only.
			value = rs.getObject("default_user_doc_dirs");
			if (value != null) {
				CidConfiguration.parseCsvSets(value.toString(), includeSet, null);
				cidConfig.setCollectFileAndFolders(!includeSet.isEmpty() ? new HashSet(includeSet) : null);
			}
			value = rs.getObject("default_user_doc_exts");
			if (value != null) {
				CidConfiguration.parseCsvSets(value.toString(), includeSet, null);
				cidConfig.setCollectFileAndFolderExtensions(!includeSet.isEmpty() ? new HashSet(includeSet) : null);
			}
			value = rs.getObject("default_net_test_servers");
			if (value != null) {
				CidConfiguration.parseCsvSets(value.toString(), includeSet, null);
				cidConfig.setNetworkLatencyTestServers(!includeSet.isEmpty() ? new HashSet(includeSet) : null);
			}
			value = driver_options.get("traceroute_ports");
			if (value != null) {
				CidConfiguration.parseCsvSets(value.toString(), includeSet, null);
				// Integer::new parses each string entry, so a non-numeric entry throws
				// NumberFormatException.
				cidConfig.setRemoteTraceRoutePorts(!includeSet.isEmpty() ? includeSet.stream().map(Integer::new).collect(Collectors.toSet()) : null);
			}
			value = driver_options.get("event_log_logs");
			if (value != null) {
				CidConfiguration.parseCsvSets(value.toString(), includeSet, null);
				cidConfig.setCollectEventLogLogs(!includeSet.isEmpty() ? new HashSet(includeSet) : null);
			}
			value = driver_options.get("event_log_levels");
			if (value != null) {
				CidConfiguration.parseCsvSets(value.toString(), includeSet, null);
				cidConfig.setCollectEventLogTypes(!includeSet.isEmpty() ? new HashSet(includeSet) : null);
			}
			value = driver_options.get("event_log_ids");
			if (value != null) {
				CidConfiguration.parseCsvSets(value.toString(), includeSet, excludeSet);
				//since event log ids only has an include function, add all include and exclude IDs
				Set<String> eventLogIds = new HashSet<>();
				eventLogIds.addAll(includeSet);
				eventLogIds.addAll(excludeSet);
				// Entries are expanded through IntRangeFunction.INSTANCE, as the port filters are.
				cidConfig.setCollectEventLogIds(!eventLogIds.isEmpty() ? eventLogIds.stream().flatMap(IntRangeFunction.INSTANCE).collect(Collectors.toSet()) : null);
			}
			value = driver_options.get("speedtest_days_of_week");
			if (value != null) {
				CidConfiguration.parseCsvSets(value.toString(), includeSet, null);
				// Each day-of-week entry is parsed to a Short with no range check here.
				cidConfig.setSpeedTestDaysOfWeekRaw(!includeSet.isEmpty() ? includeSet.stream().map(Short::new).collect(Collectors.toSet()) : null);
			}
			value = driver_options.get("speedtest_day_start_min_offset");
			if (value != null) {
				// The start and stop settings are minute offsets within the day, each parsed as a
				// short.
				cidConfig.setSpeedTestStartMinOfDay(Short.parseShort(value.toString()));
			}
			value = driver_options.get("speedtest_day_stop_min_offset");
			if (value != null) {
				cidConfig.setSpeedTestStopMinOfDay(Short.parseShort(value.toString()));
			}
			value = driver_options.get("speedtest_freq_hours");
			if (value != null) {
				// Converts hours to minutes, so 4 becomes 240. The product is cast to short, so
				// anything above 546 hours exceeds 32767 and wraps; 600 hours, for example, gives
				// 36000, which wraps to -29536.
				cidConfig.setSpeedTestCheckIntervalMins((short)(Short.parseShort(value.toString()) * 60));
			}
			// Add optimization profile retrieval
			value = rs.getString("op_profile_name");
			if (value != null) {
				cidConfig.setOptimizationProfile(value.toString());
				value = driver_options.get("opt_exclude_paths");
				if (value != null) {
					CidConfiguration.parseCsvSets(value.toString(), includeSet, null);
					cidConfig.setOptimizationProfileExclusionPaths(!includeSet.isEmpty() ? new HashSet(includeSet) : null);
				}
				value = driver_options.get("opt_exclude_procs");
				if (value != null) {
					CidConfiguration.parseCsvSets(value.toString(), includeSet, null);
					cidConfig.setOptimizationProfileExclusionProcesses(!includeSet.isEmpty() ? new HashSet(includeSet) : null);
				}
				value = driver_options.get("opt_raise_list");
				if (value != null) {
					CidConfiguration.parseCsvSets(value.toString(), includeSet, null);
					cidConfig.setOptimizationProfileRaiseProcesses(!includeSet.isEmpty() ? new HashSet(includeSet) : null);
				}
				value = driver_options.get("opt_lower_list");
				if (value != null) {
					CidConfiguration.parseCsvSets(value.toString(), includeSet, null);
					cidConfig.setOptimizationProfileLowerProcesses(!includeSet.isEmpty() ? new HashSet(includeSet) : null);
				}
				value = driver_options.get("opt_terminate_list");
				if (value != null) {
					CidConfiguration.parseCsvSets(value.toString(), includeSet, null);
					cidConfig.setOptimizationProfileTerminateProcesses(!includeSet.isEmpty() ? new HashSet(includeSet) : null);
				}
				value = driver_options.get("opt_memory_trim");
				// The stored value is inverted: opt_memory_trim "true" sets disable-trimming to
				// false. An absent key gives null, and so does an absent opt_activity_log below.
				cidConfig.setOptimizationProfileDisableMemoryTrimming(value != null ? !Boolean.parseBoolean(value.toString()) : null);
				value = driver_options.get("opt_activity_log");
				cidConfig.setOptimizationProfileActivityLogging(value != null ? Boolean.parseBoolean(value.toString()) : null);
			}
			// add general DEX config retrieval
			value = rs.getObject("default_dex_config_id");
			if (value != null) {
				DexConfiguration dexConfig = new DexConfiguration();
				cidConfig.setDexConfiguration(dexConfig);
				dexConfig.setTrayApplicationTitle(rs.getString("window_title"));
				dexConfig.setFrequencyMinutes((short)(rs.getShort("freq_hours") * 60));
			}
			//end CID Configuration
			return o;
		}
		
	};
	
	/**
	 * Only the key Boolean.TRUE is used, so this holds a single value: the percent_used reported
	 * by sys_df() for the database mount point. The value expires five minutes after loading, so
	 * the superuser query runs at most once per five minutes per DAO instance. Each load runs
	 * inside a read-only transaction.
	 */
	private final LoadingCache<Boolean, Integer> dbUsageCache =  CacheBuilder.newBuilder()
	       .expireAfterWrite(5, TimeUnit.MINUTES)
	       .build(
	           new CacheLoader<Boolean, Integer>() {
	             @Override
				public Integer load(final Boolean key) throws Exception {
					return getTransactionFactory().getTransaction(true).execute(new TransactionCallback<Integer>() {

						@Override
						public Integer doInTransaction(final TransactionStatus status) {
							return getTemplateFactory().createJdbcTemplate(ConnectionType.SUPERUSER).queryForObject("select percent_used from sys_df() where mountpoint = '/var/lib/pgsql'", Integer.class);
						}
					});
				}
	           });
	
	/**
	 * Turns on the base class's caching for this DAO.
	 */
	public JdbcGlobalOptsDaoImpl() {
		super.setEnableCaching(true);
	}
	
	@Override
	protected void postGet(GlobalOpts obj) {
		super.postGet(obj);
		try {
			obj.getDatabasePurgeParameters().setCurrentDiskUsagePercent(dbUsageCache.get(Boolean.TRUE));
		} catch (ExecutionException e) {
			getLog().warn("Failed to retrieve current DB usage", e);
		}
		if (obj.getCidConfiguration() != null && obj.getCidConfiguration().getDexConfiguration() != null) {
			if (getLog().isTraceEnabled()) {
				getLog().trace("Populating DEX config");
			}
			getTransactionFactory().getTransaction(true).execute(new TransactionCallbackWithoutResult() {

				// Depth-first linking: fills a survey's choices from its child button ids, in the
				// order the array returned them, then recurses into each choice's follow-up
				// survey. The toast graph must not lead back to a survey already on the path, or
				// the recursion never ends. An id with no matching button, such as the single null
				// of a toast without buttons, is logged and skipped.
				private void resolveDexConfig(final DexConfigurationSurvey survey, final Map<Integer, DexConfigurationSurvey> surveyMap, final Map<Integer, DexConfigurationSurveyChoice> choiceMap, final Map<Integer, Collection<Integer>> surveyToButtonsMap) {
					if (survey == null) {
						if (getLog().isTraceEnabled()) {
							getLog().trace("Survey is null, nothing to resolve");
						}
						return;
					}
					Collection<Integer> childButtonIds = surveyToButtonsMap.get(survey.getId());
					if (getLog().isTraceEnabled()) {
						getLog().trace("Resolving survey: {}, child buttons {}", survey, childButtonIds);
					}
					survey.setChoices(new ArrayList<DexConfigurationSurveyChoice>(childButtonIds.size()));
					DexConfigurationSurveyChoice choice = null;
					for (Integer childButtonId : childButtonIds) {
						choice = choiceMap.get(childButtonId);
						if (choice != null) {
							survey.getChoices().add(choice);
							if (getLog().isTraceEnabled()) {
								getLog().trace("Choice {} triggers survey {}", choice.getId(), choice.getSelectionSurvey() != null ? choice.getSelectionSurvey().getId() : null);
							}
							if (choice.getSelectionSurvey() != null) {
								resolveDexConfig(choice.getSelectionSurvey(), surveyMap, choiceMap, surveyToButtonsMap);
							}
						} else {
							getLog().warn("No DEX choice found for ID {}", childButtonId);
						}
					}
				}

				@Override
				protected void doInTransactionWithoutResult(final TransactionStatus transactionStatus) {
					// A one-element array lets the anonymous row handler record the default
					// survey, since captured locals must be effectively final.
					final DexConfigurationSurvey[] defaultSurvey = new DexConfigurationSurvey[1];
					final Map<Integer, DexConfigurationSurvey> surveyMap = new HashMap<>();
					final Map<Integer, Collection<Integer>> surveyToButtonsMap = new HashMap<>();
					final Map<Integer, DexConfigurationSurveyChoice> choiceMap = new HashMap<>();
					// Toasts must be read before buttons, because each button row looks up
					// surveyMap to attach the survey it leads to.
					getJdbcTemplate(true).query(DEX_TOAST_QUERY, new RowCallbackHandler() {

						@Override
						public void processRow(final ResultSet resultSet) throws SQLException {
							DexConfigurationSurvey survey = new DexConfigurationSurvey();
							int id = resultSet.getInt("id");
							// getInt returns 0 for SQL NULL, so rows without a positive id are
							// logged and skipped.
							if (id > 0) {
								survey.setId(id);
								surveyMap.put(id, survey);
								// The type text is upper-cased to match a
								// DexConfigurationSurveyType constant. An unknown type throws
								// IllegalArgumentException and aborts the read.
								survey.setType(DexConfigurationSurveyType.valueOf(resultSet.getString("type").toUpperCase()));
								survey.setQuestionText(resultSet.getString("title"));
								survey.setAdditionalText(resultSet.getString("message"));
								Array childButtons = resultSet.getArray("child_buttons");
								if (childButtons != null) {
									// The aggregated button ids arrive as an SQL integer array and
									// are cast to Integer[].
									surveyToButtonsMap.put(id, Arrays.asList((Integer[])childButtons.getArray()));
								}
								// Only one toast may be flagged as default. A second one throws
								// IllegalStateException, which ends the transaction callback.
								if (resultSet.getBoolean("default_toast")) {
									if (defaultSurvey[0] != null) {
										throw new IllegalStateException("Default DEX toast config already found, ID " + defaultSurvey[0].getId() + ", conflicting ID " + id);
									}
									defaultSurvey[0] = survey;
								}
								if (getLog().isTraceEnabled()) {
									getLog().trace("Read DEX question: {}", survey);
								}
							} else {
								getLog().warn("No ID found for DEX toast, ignoring");
							}
						}
					});
					
					getJdbcTemplate(true).query(DEX_BUTTON_QUERY, new RowCallbackHandler() {

						@Override
						public void processRow(final ResultSet resultSet) throws SQLException {
							DexConfigurationSurveyChoice choice = new DexConfigurationSurveyChoice();
							int id = resultSet.getInt("id");
							if (id > 0) {
								choice.setId(id);
								choiceMap.put(id, choice);
								choice.setChoiceText(resultSet.getString("text"));
								// A toast_id of 0 or NULL means the button leads to no further
								// survey.
								id = resultSet.getInt("toast_id");
								if (id > 0) {									
									choice.setSelectionSurvey(surveyMap.get(id));
									if(choice.getSelectionSurvey() == null) {
										getLog().warn("No choice associated survey found for ID {}", id);
									}
								}
								if (getLog().isTraceEnabled()) {
									getLog().trace("Read DEX choice: {}", choice);
								}
							} else {
								getLog().warn("No ID found for DEX button, ignoring");
							}
						}
					});
					
					
					if (getLog().isTraceEnabled()) {
						getLog().trace("Read toast config, starting toast is {}", defaultSurvey[0]);
					}
					// Without a default toast, the DEX configuration keeps no survey questions.
					// Only the root survey goes in the list; the others are reached through its
					// choices.
					if (defaultSurvey[0] != null) {
						resolveDexConfig(defaultSurvey[0], surveyMap, choiceMap, surveyToButtonsMap);
						obj.getCidConfiguration().getDexConfiguration().setSurveryQuestions(Lists.newArrayList(defaultSurvey[0]));
					}
				}
				
			});
		}		
	}

	@Override
	protected RowMapper<GlobalOpts> getRowMapper() {
		return GLOBAL_OPTS_ROW_MAPPER;
	}
	
	/**
	 * Builds the form that the row mapper parses. For example, {DAYS→UTC, HOURS→GMT} gives
	 * "Days:UTC,Hours:GMT", with pair order following the map's iteration. An empty map gives an
	 * empty string.
	 */
	private String getLastPurgeTimeZonesString(final Map<ChronoUnit, TimeZone> tzMap) {
		StringBuilder sb = new StringBuilder();
		for(ChronoUnit period : tzMap.keySet()) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(period.toString()).append(":").append(tzMap.get(period).getID());
		}
		return sb.toString();
	}

	@Override
	public ListenableFuture<GlobalOpts> save(final GlobalOpts options) throws DataAccessException {
		return update(new TransactionCallback<GlobalOpts>() {

			@Override
			public GlobalOpts doInTransaction(final TransactionStatus transactionStatus) {
				GlobalOpts obj = null;
				try {
					if (getLog().isTraceEnabled()) {
						getLog().trace("Update object (actual) via query {}", UPDATE_QUERY);
					}
					getJdbcTemplate(false).update(UPDATE_QUERY, new Object[] { 
							options.isUserAutoRegistration(), 
							options.getLastPurgeTimeZones() != null ? getLastPurgeTimeZonesString(options.getLastPurgeTimeZones()) : "", 
							Integer.toString(options.getConcurrentLicenseViolationStage()), 
							Integer.toString(options.getConcurrentLicenseValidDays()), 
							Integer.toString(options.getConcurrentLicenseViolationDays()), 
							options.getAwsLastMeteringTimeMs() != null ? Long.toString(options.getAwsLastMeteringTimeMs()) : null,
							options.getAwsMeteringTimeThresholdHours() != null ? Integer.toString(options.getAwsMeteringTimeThresholdHours()) : null, 
							Boolean.toString((options.getAwsMeteringActive() != null ? options.getAwsMeteringActive() : Boolean.FALSE)), 
							Boolean.toString((options.getRollupActive() != null ? options.getRollupActive() : Boolean.FALSE)), 
							Boolean.toString((options.isEnableStatsCallback() != null ? options.isEnableStatsCallback() : Boolean.FALSE)), 
							Integer.toString(options.getUpdateInterval()), 
							options.getUserPrivacyEnabled(),
							options.getMachinePrivacyEnabled()
							}, 
							new int[] { Types.BOOLEAN, 
							Types.VARCHAR, 
							Types.VARCHAR, 
							Types.VARCHAR, 
							Types.VARCHAR, 
							Types.VARCHAR,
							Types.VARCHAR, 
							Types.VARCHAR, 
							Types.VARCHAR, 
							Types.VARCHAR, 
							Types.VARCHAR,
							Types.BOOLEAN,
							Types.BOOLEAN});
					
					if (obj != null) {
						postGet(obj);
					}
				} catch (IncorrectResultSizeDataAccessException ex) {
					if (ex.getActualSize() != 0) {
						throw ex;
					}
				} 
				return obj;
			}
		});
	}

	@Override
	public ListenableFuture<List<GlobalOpts>> getAll() throws DataAccessException {
		Collection<Object> args = new ArrayList<>();
		Collection<Integer>argTypes = new ArrayList<>();
		return super.getAll(SELECT_COMMON, args.toArray(), ArrayUtils.toPrimitive(argTypes.toArray(new Integer[0])));
	}

	@Override
	public ListenableFuture<GlobalOpts> get() throws DataAccessException {
		return super.get(SELECT_COMMON, null, null);
	}

	@Override
	protected String getByIdQuery() {
		return null;
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public ListenableFuture<GlobalOpts> setUserAutoRegistration(final boolean autoReg) throws DataAccessException {
		return update(new TransactionCallback<GlobalOpts>() {

			@Override
			public GlobalOpts doInTransaction(final TransactionStatus transactionStatus) {
				GlobalOpts obj = null;
				try {
					if (getLog().isTraceEnabled()) {
						getLog().trace("Get object (actual) via query {}", UPDATE_USER_AUTO_REG);
					}
					obj = getJdbcTemplate(false).queryForObject(UPDATE_USER_AUTO_REG, new Object[] { autoReg }, new int[] { Types.BOOLEAN }, getRowMapper());
					
					if (obj != null) {
						postGet(obj);
					}
				} catch (IncorrectResultSizeDataAccessException ex) {
					if (ex.getActualSize() != 0) {
						throw ex;
					}
				} 
				return obj;
			}
		});
	}

}
