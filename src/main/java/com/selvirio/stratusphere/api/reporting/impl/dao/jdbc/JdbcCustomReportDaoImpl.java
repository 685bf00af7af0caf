/*
 * Saves new custom reports to the configuration database and, when a report has a schedule,
 * creates the job that runs it. save rejects reports that already have an id and passes new ones
 * to insert. insert checks the category and format, then works on one connection inside a
 * transaction from the transaction factory. There it inserts the report row and reads back its
 * generated id; for a scheduled report it also inserts a job with a UTC cron string, adds a job
 * attribute pointing at the report, and stores the job id on the report. Cron hours are converted
 * from the hub's local zone, which is read from a properties file, and an optional trigger file is
 * touched afterwards.
 */
package com.selvirio.stratusphere.api.reporting.impl.dao.jdbc;

import com.selvirio.common.properties.PropertiesHolder;
import com.selvirio.stratusphere.api.reporting.dao.CustomReportDao;
import com.selvirio.stratusphere.api.reporting.model.CustomReport;
import com.selvirio.stratusphere.api.reporting.model.CustomReportFormat;
import com.selvirio.stratusphere.api.reporting.model.Frequency;
import com.selvirio.stratusphere.api.reporting.model.Schedule;
import com.selvirio.stratusphere.dao.impl.jdbc.AbstractJdbcDaoImpl;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public class JdbcCustomReportDaoImpl extends AbstractJdbcDaoImpl<CustomReport> implements CustomReportDao {
    /**
     * Supplies the properties file whose TZ entry gives the hub zone for cron conversion.
     */
    private PropertiesHolder propertiesHolder;
    /**
     * File touched after a job is created, so the legacy scheduler can pick the job up without
     * waiting for its own reload; null skips the touch.
     */
    private String legacyScheduleTriggerFile;

    public String getLegacyScheduleTriggerFile() {
        return legacyScheduleTriggerFile;
    }

    public void setLegacyScheduleTriggerFile(String legacyScheduleTriggerFile) {
        this.legacyScheduleTriggerFile = legacyScheduleTriggerFile;
    }

    public PropertiesHolder getPropertiesHolder() {
        return propertiesHolder;
    }

    public void setPropertiesHolder(PropertiesHolder propertiesHolder) {
        this.propertiesHolder = propertiesHolder;
    }

    private TimeZone getLocalTimeZone() {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Getting local timezone");
        }
        String localTzString = null;
        // The TZ entry names the hub's zone. If the file or the entry is absent, the JVM default
        // zone is used.
        Properties tntDb = getPropertiesHolder().getProperties("/etc/tntdb.conf");
        if (tntDb != null) {
            localTzString = tntDb.getProperty("TZ");
        }

        TimeZone localTz = null;
        if (localTzString != null) {
            // TimeZone.getTimeZone returns GMT for an ID it does not recognise rather than
            // throwing.
            localTz = TimeZone.getTimeZone(localTzString);
        } else {
            getLog().warn("Local timezone indeterminate, defaulting to UTC");
            localTz = TimeZone.getDefault();
        }

        if (getLog().isTraceEnabled()) {
            getLog().trace("Local timezone is: {}", localTz);
        }
        return localTz;
    }

    protected RowMapper<CustomReport> getRowMapper() {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Builds a six-field cron string of seconds, minutes, hours, day of month, month and day of
     * week, expressed in UTC. The minute is copied unchanged, and hourly schedules fire every hour
     * at that minute. For other frequencies the schedule's hour in the hub zone is converted to
     * UTC, and any change of date moves the day fields by the same amount.
     */
    private String generateCronString(Schedule schedule) throws InterruptedException, ExecutionException {
        StringBuffer strbf = new StringBuffer()
                .append("0 ") //sec
                .append(schedule.getMin()).append(" "); //min
        if (schedule.getFrequency() != Frequency.HOURLY) {
            Calendar calNow = Calendar.getInstance();
            TimeZone hubTz = getLocalTimeZone();

            // The offset used is the hub zone's offset on today's date. For example, hour 2 in a
            // zone at UTC+3 becomes UTC hour 23 on the previous day, which gives a dayShift of -1.
            ZonedDateTime hubTime = ZonedDateTime.of(calNow.get(Calendar.YEAR),
                    calNow.get(Calendar.MONTH) + 1,
                    calNow.get(Calendar.DAY_OF_MONTH),
                    schedule.getHour(), 0, 0, 0, hubTz.toZoneId());
            ZonedDateTime utcTime = hubTime.withZoneSameInstant(ZoneId.of("UTC"));
            strbf.append(utcTime.getHour()).append(" "); //hour
            // dayShift is -1, 0 or +1 depending on whether the UTC conversion crossed midnight
            // backward, not at all, or forward.
            final int dayShift = (int) ChronoUnit.DAYS.between(hubTime.toLocalDate(), utcTime.toLocalDate());

            if (schedule.getFrequency() == Frequency.MONTHLY) { //day of month
                int utcDayOfMonth = schedule.getDayOfMonth() + dayShift;
                // A shifted day below 1 becomes 'L', the last day of the month, and one above 31
                // becomes '1'. For example, day 1 with a shift of -1 gives 0 and so 'L'.
                strbf.append(utcDayOfMonth < 1 ? "L" : utcDayOfMonth > 31 ? "1" : Integer.toString(utcDayOfMonth));
            } else if (schedule.getFrequency() == Frequency.WEEKLY) {
                strbf.append("?");
            } else {
                strbf.append("*");
            }
            // Month is always '*'. The day-of-week field is '?' unless the schedule is weekly, in
            // which case the day-of-month field was set to '?'.
            strbf.append(" * "); //month; day of week (must be ? if first is not)
            if (schedule.getFrequency() == Frequency.WEEKLY) { //day of week
                // Days are deduplicated, shifted, and mapped into 1..7, with the double modulo
                // keeping negative values in range. For example, day 0 with a shift of -1 gives
                // ((-1 % 7) + 7) % 7 + 1 = 7.
                strbf.append(new HashSet<>(schedule.getDaysOfWeekList()).stream()
                        .map(dow -> Integer.toString(((dow + dayShift) % 7 + 7) % 7 + 1)) //cron starts at 1
                        .collect(Collectors.joining(",")));
            } else {
                strbf.append("?");
            }
        } else {
            // Hourly schedules fire every hour of every day and month, with day of week left as
            // '?'.
            strbf.append("* * * ?");
        }

        if (getLog().isTraceEnabled()) {
            getLog().trace("Schedule is: {}", strbf);
        }
        return strbf.toString();
    }

    /**
     * Runs an insert and returns the first generated key as a long. Zero affected rows or no
     * returned key both throw SQLException, so callers get either an id or an exception.
     */
    private Number insertAndGetReturningId(PreparedStatement ps) throws SQLException {
        Number result = null;
        int affectedRows = ps.executeUpdate();

        if (affectedRows == 0) {
            throw new SQLException("Insert failed, no rows affected.");
        }

        try (ResultSet generatedKeys = ps.getGeneratedKeys()) {
            if (generatedKeys.next()) {
                result = generatedKeys.getLong(1);
            } else {
                throw new SQLException("Insert failed, no ID obtained.");
            }
        }
        return result;
    }

    private int getExportFormat(CustomReportFormat format) {
        // CSV is the only format with a stored code, 0; every other format throws.
        int exportFormat = 0; //CSV
        switch (format) {
            case CSV:
                break;
            default:
                throw new IllegalArgumentException("Unsupported CustomReportFormat:" + format);
        }
        return exportFormat;
    }

    private CustomReport insert(CustomReport report) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Inserting: {}", report);
        }

        // The category needs a positive database id because that id is written to the categoryid
        // column.
        if (report.getCategory() == null ||
                report.getCategory().getDbId() <= 0) {
            throw new InvalidDataAccessApiUsageException("Report category missing or invalid");
        }

        if (report.getFormat() != CustomReportFormat.CSV) {
            throw new InvalidDataAccessApiUsageException("Only CSV supported currently");
        }

        // Everything below runs in a single connection callback inside this transaction, so the
        // report, job, attribute and link rows are all written on the same connection.
        return getTransactionFactory().getTransaction(false).execute(new TransactionCallback<CustomReport>() {
            @Override
            public CustomReport doInTransaction(TransactionStatus transactionStatus) {
                JdbcTemplate jdbcTemplate = getJdbcTemplate(false);
                return jdbcTemplate.execute(new ConnectionCallback<CustomReport>() {
                    @Override
                    public CustomReport doInConnection(Connection connection) throws SQLException, DataAccessException {
                        PreparedStatement ps = connection.prepareStatement("insert into tnt_config.customreport (name, " +
                                "description, categoryid, discardempty, replytoaddress, emailaddresses, exportformat, " +
                                "additional_filters, doalert, alert_msg, apiquery, supported_formats) values(?, ?, ?, ?, ?, " +
                                "?, ?, ?, ?, ?, ?, ?) returning id", Statement.RETURN_GENERATED_KEYS);
                        ps.setString(1, report.getName());
                        ps.setString(2, report.getDescription());
                        ps.setInt(3, report.getCategory().getDbId());
                        // discardempty is always stored as true for reports created here.
                        ps.setBoolean(4, true);
                        ps.setString(5, StringUtils.isNotEmpty(report.getReplyTo()) ? report.getReplyTo() : null);
                        // Recipients are stored comma-joined, so a list of A and B becomes 'A,B';
                        // an empty list stores null.
                        ps.setString(6, report.getEmailToCount() > 0 ? report.getEmailToList().stream().collect(Collectors.joining(",")) : null);
                        ps.setInt(7, getExportFormat(report.getFormat()));
                        // The report period is stored as an additional filter with the prefix
                        // 'time::'.
                        ps.setString(8, "time::" + report.getPeriod());
                        // doalert is true exactly when an alert message is present, and the
                        // message column stays null otherwise.
                        ps.setBoolean(9, StringUtils.isNotEmpty(report.getAlertMessage()));
                        ps.setString(10, StringUtils.isNotEmpty(report.getAlertMessage()) ? report.getAlertMessage() : null);
                        ps.setString(11, report.getApiQuery());
                        ps.setString(12, report.getFormat().toString()); //csv for now
                        // The result is built from the report's builder with the generated id.
                        // Later steps read the report id from this builder.
                        CustomReport.Builder builder = report.toBuilder()
                                .setDbId(insertAndGetReturningId(ps).intValue());

                        if (getLog().isTraceEnabled()) {
                            getLog().trace("Inserted report {}", builder.getDbId());
                        }

                        if (report.hasSchedule()) {
                            ps = connection.prepareStatement("insert into tnt_config.job (starttime, command, name, " +
                                            "schedule, usescron) values (?, ?, ?, ?, ?) returning id",
                                    Statement.RETURN_GENERATED_KEYS);
                            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
                            // The job command names the bean that runs the report, and its start
                            // time is the moment of insertion.
                            ps.setString(2, "bean:customReportJob");
                            ps.setString(3, "Scheduled job for auto-created API report ID " + builder.getDbId());
                            try {
                                // The schedule becomes UTC cron text. The checked exceptions
                                // declared by generateCronString are wrapped as a
                                // DataAccessException subtype so they can leave the callback.
                                ps.setString(4, generateCronString(report.getSchedule()));    //set schedule
                            } catch (ExecutionException | InterruptedException e) {
                                throw new DataAccessResourceFailureException("Failed to generated job schedule", e);
                            }
                            ps.setBoolean(5, Boolean.FALSE);
                            Number jobId = insertAndGetReturningId(ps);

                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Inserted custom report job {}", jobId);
                            }

                            // The CUSTOM_REPORT_ID attribute stores the report id as text on the
                            // job, and the update below stores the job id on the report, so each
                            // can find the other.
                            ps = connection.prepareStatement("insert into tnt_config.jobattribute (jobid, name, value) " +
                                    "values (?, ?, ?)");
                            ps.setInt(1, jobId.intValue()); //job id
                            ps.setString(2, "CUSTOM_REPORT_ID"); //attribute name
                            ps.setString(3, Integer.toString(builder.getDbId()));
                            ps.executeUpdate();

                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Inserted custom report job attribute");
                            }

                            ps = connection.prepareStatement("update tnt_config.customreport set scheduleid = ? " +
                                    "where id = ?");
                            ps.setInt(1, jobId.intValue());
                            ps.setInt(2, builder.getDbId());
                            ps.executeUpdate();

                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Job scheduled");
                            }

                            // A failed touch only logs a warning and does not fail the save.
                            if (getLegacyScheduleTriggerFile() != null) {
                                try {
                                    FileUtils.touch(new File(getLegacyScheduleTriggerFile()));
                                } catch (IOException e) {
                                    getLog().warn("Could not touch legacy scheduler status " +
                                                    "file, report might not trigger until scheduler reloads",
                                            e);
                                }
                            }
                        }

                        return builder.build();
                    }
                });
            }
        });
    }

    @Override
    public CustomReport save(CustomReport report) throws DataAccessException {
        if (report == null) {
            throw new IllegalArgumentException("Report cannot be null");
        }

        // A positive id marks an existing report, so only reports with an id of zero or below are
        // saved.
        if (report.getDbId() > 0) {
            throw new UnsupportedOperationException("Update not supported yet");
        } else {
            return insert(report);
        }
    }
}
