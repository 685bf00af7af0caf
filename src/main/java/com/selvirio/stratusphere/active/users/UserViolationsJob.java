/*
 * Quartz job that finds minutes in a recent window when more distinct users were logged in than
 * the concurrent license allows, and records each login that began in such a minute in a
 * violations table. A tracker object, taken from the job data map, supplies the license and global
 * option DAOs, a transaction factory and a JDBC template factory. execute reads the license and
 * options first and goes on only for a concurrent license with a positive violation stage. It then
 * works out the time window and the threshold, and inside one transaction runs the per-minute
 * query. For each login string it finds, it checks whether a violation row already exists and
 * inserts one if not.
 */
package com.selvirio.stratusphere.active.users;

import com.selvirio.common.db.ConnectionType;
import com.selvirio.objectbase.AbstractLoggingObject;
import com.selvirio.stratusphere.dao.globalopts.GlobalOptsDao;
import com.selvirio.stratusphere.dao.license.LicenseDao;
import com.selvirio.stratusphere.model.globalopts.GlobalOpts;
import com.selvirio.stratusphere.model.license.License;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Quartz will not run two instances of this job detail at the same time, so the check-then-insert
 * below is not run twice at once by this job.
 */
@DisallowConcurrentExecution
public class UserViolationsJob extends AbstractLoggingObject implements Job {

    /**
     * One row per minute from the window start (truncated to the minute) to the end. Parameters 1
     * and 2 bound the series, 3 and 4 filter summary reports by end date, and 5 and 6 filter login
     * stats by end date. Column 2 counts distinct nodes whose report spans the minute. Column 3
     * counts distinct name and user id pairs whose session, clipped to the report period, covers
     * the minute. Column 4 gathers "node,name,login_time,user_id" strings for logins starting in
     * that minute, using 0 for a missing user id. The outer joins keep empty minutes with zero
     * counts.
     */
    static final String LOGINS_AT_MINUTE = "select\n"
            + "        minutes.minute,\n"
            + "\n"
            + "        count(distinct(case when minutes.minute between date_trunc('minute', sr.start_date) and date_trunc('minute', sr.end_date) then sr.node_id else null end)) as cid_count_at_minute,\n"
            + "        count(distinct(case when minutes.minute between date_trunc('minute', greatest(sls.start_date, sls.login_time)) and date_trunc('minute', least(sls.end_date, sls.logout_time)) then " +
            " (sls.name || ',' || (case when sls.user_id is not null then sls.user_id else 0 end)::text) else null end)) as login_count_at_minute,\n"
            + "        array_agg(distinct case when date_trunc('minute', sls.login_time) = minutes.minute then (\n"
            + "                        sls.node_id::text || ',' ||  sls.name || ',' || sls.login_time::text || ',' || (case when sls.user_id is not null then sls.user_id else 0 end)::text) else null end) as logins_at_minute\n"
            + "from\n"
            + "        (\n"
            + "                select generate_series(date_trunc('minute', ?::timestamp), ?, '1 minute') as minute\n"
            + "        ) as minutes\n"
            + "left outer join tnt_audit.summaryreports sr on (sr.end_date between ? and ?)\n"
            + "left outer join tnt_audit.summaryreport_login_stats sls on (sr.node_id = sls.node_id and sr.start_date = sls.start_date and sr.end_date = sls.end_date and sls.end_date between ? and ?)\n"
            + "\n"
            + "group by minutes.minute";

    /**
     * Counts existing violation rows for one node, user name and login time, so the same login is
     * not inserted twice.
     */
    private static final String VIOLATIONS_SELECT = "select count(*) from tnt_audit.login_violations where node_id = ? and user_name = ? and login_time = ?";

    /**
     * login_count keeps the per-minute login count that caused the violation.
     */
    private static final String VIOLATIONS_INSERT = "insert into tnt_audit.login_violations (node_id, user_name, user_id, login_time, login_count) values (?, ?, ?, ?, ?)";

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Checking user activity");
        }
        try {
            // The tracker is stored under its simple class name. A missing tracker throws
            // IllegalStateException, which the RuntimeException handler at the end logs rather
            // than passing to Quartz.
            ActiveUsersTracker tracker = (ActiveUsersTracker) jobExecutionContext.getJobDetail().getJobDataMap()
                    .get(ActiveUsersTracker.class.getSimpleName());
            if (tracker == null) {
                throw new IllegalStateException("Missing object");
            }
            LicenseDao licenseDao = tracker.getLicenseDao();
            if (licenseDao == null) {
                throw new IllegalStateException("LicenseDao not available");
            }
            // get() blocks until the DAO result is ready. Its ExecutionException or
            // InterruptedException is handled by the first catch clause.
            final License license = licenseDao.getLicense().get();
            GlobalOptsDao globalOptsDao = tracker.getGlobalOptionsDao();
            if (globalOptsDao == null) {
                throw new IllegalStateException("GlobalOptsDao not available");
            }
            final GlobalOpts globalOptions = globalOptsDao.get().get();
            GlobalOpts opts = globalOptsDao.get().get();
            // No check is made for a missing license, a non-concurrent one, or a violation stage
            // of zero or less.
            if ((license == null) || !license.isConcurrent() || globalOptions.getConcurrentLicenseViolationStage() <= 0) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("License is not concurrent or not in violation, doing nothing");
                }
            } else {

                // Window length in hours, read from the job data map, with a default of 4.
                Integer windowSize = (Integer) jobExecutionContext.getJobDetail().getJobDataMap().get("windowSize");
                if (windowSize == null) {
                    windowSize = Integer.valueOf(4);
                }
                long end = System.currentTimeMillis();
                // Hours become milliseconds: for example, 4 * 60 * 60000 = 14,400,000 ms, so the
                // window covers the last four hours.
                long start = end - (windowSize.intValue() * 60 * 60000);
                final Timestamp endTime = new Timestamp(end);
                final Timestamp startTime = new Timestamp(start);
                // Threshold is the licensed maximum raised by the grace percentage. For example,
                // 50 users with a 10 percent grace gives 50 * 1.10 = 55.0. Because the test below
                // is strict, 56 logins in a minute is a violation and 55 is not.
                final float graceLicenseCount = license.getMaximumNumberOfUsers() * (1.0F + globalOptions.getConcurrentLicenseGracePercent() / 100.0F);
                // A licensed maximum of zero gives a threshold of zero, and the whole check is
                // skipped.
                if (graceLicenseCount > 0) {
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Checking for login violations between {} and {}, violation threshold is {}", startTime, endTime,
                                graceLicenseCount);
                    }
                    // All selects and inserts for this run share one transaction. A runtime
                    // exception thrown inside rolls it back, and the outer handler then logs it.
                    final TransactionTemplate tt = tracker.getTransactionFactory().getTransaction(false);
                    tt.execute(new TransactionCallbackWithoutResult() {
                        @Override
                        protected void doInTransactionWithoutResult(TransactionStatus ts) {

                            // The ConnectionCallback hands over the raw connection. Any
                            // SQLException thrown in it is turned by JdbcTemplate into an
                            // unchecked DataAccessException.
                            JdbcTemplate jdbc = tracker.getTemplateFactory().createJdbcTemplate(ConnectionType.STANDARD);
                            jdbc.execute(new ConnectionCallback<Object>() {

                                @Override
                                public Object doInConnection(Connection con) throws SQLException, DataAccessException {
                                    // The two violation statements are prepared lazily on first
                                    // use and then reused for every minute and login. The finally
                                    // block closes whatever was opened.
                                    PreparedStatement loginsPs = null, violationSelPs = null, violationInsPs = null;
                                    ResultSet loginsRs = null, violationSelRs = null;

                                    int newViolationCount = 0;
                                    try {
                                        // The six bind values follow the placeholder order in the
                                        // query: series bounds, report end-date range, then
                                        // login-stats end-date range.
                                        loginsPs = con.prepareStatement(LOGINS_AT_MINUTE);
                                        loginsPs.setTimestamp(1, startTime);
                                        loginsPs.setTimestamp(2, endTime);
                                        loginsPs.setTimestamp(3, startTime);
                                        loginsPs.setTimestamp(4, endTime);
                                        loginsPs.setTimestamp(5, startTime);
                                        loginsPs.setTimestamp(6, endTime);

                                        loginsRs = loginsPs.executeQuery();
                                        while (loginsRs.next()) {
                                            final java.sql.Timestamp minuteTz = loginsRs.getTimestamp(1);
                                            final int cidCountAtMinute = loginsRs.getInt(2);
                                            final int loginCountAtMinute = loginsRs.getInt(3);
                                            // The array can hold null elements, one for the rows
                                            // whose login did not start in this minute. That is
                                            // why each element is checked for null below.
                                            final String[] loginsAtMinute = (String[]) loginsRs.getArray(4).getArray();
                                            if (getLog().isTraceEnabled()) {
                                                getLog().trace("At minute {}, login count was {}, cid count was {},  (violation at {}), logins at minute {}",
                                                        minuteTz, loginCountAtMinute, cidCountAtMinute, graceLicenseCount, loginsAtMinute);
                                            }
                                            // Only the column 3 count is compared with the
                                            // threshold. The node count is used only for trace
                                            // logging.
                                            if (loginCountAtMinute > graceLicenseCount) {
                                                // A minute over the threshold with no login starting
                                                // in it records nothing. Only logins that began in a
                                                // violating minute are stored.
                                                if ((loginsAtMinute != null) && (loginsAtMinute.length > 0)) {
                                                    getLog().info("At time {}, login count {} > {}, logins: {}", minuteTz,
                                                            loginCountAtMinute, graceLicenseCount, loginsAtMinute);
                                                    //Make sure these logins are recorded
                                                    for (String loginInfoString : loginsAtMinute) {
                                                        if (loginInfoString != null) {
                                                            // A well-formed string has exactly four
                                                            // comma-separated parts. A user name containing a
                                                            // comma yields more parts, so that login is logged
                                                            // as invalid and skipped.
                                                            String[] loginInfo = loginInfoString.split("\\,");
                                                            if (loginInfo.length == 4) {
                                                                //See if these logins are already recorded
                                                                if (getLog().isTraceEnabled()) {
                                                                    getLog().trace("Determining if login on machine {}, user {}, at {}, user id {} has already been recorded", loginInfo);
                                                                }
                                                                // After the first use, the statement is reused, and
                                                                // the result set from the previous login is closed
                                                                // before the query runs again.
                                                                if (violationSelPs == null) {
                                                                    violationSelPs = con.prepareStatement(VIOLATIONS_SELECT);
                                                                } else {
                                                                    JdbcUtils.closeResultSet(violationSelRs);
                                                                }
                                                                //This is returned in the comma separated string, the user id is 0 if none exists
                                                                int nodeId = Integer.parseInt(loginInfo[0]);
                                                                Integer userId = null;
                                                                try {
                                                                    // The query turns a missing user id into "0", so 0
                                                                    // is normally stored. Only an empty or unparsable
                                                                    // value becomes null, which is written as SQL NULL
                                                                    // below.
                                                                    userId = StringUtils.isNotEmpty(loginInfo[3]) ? Integer.parseInt(loginInfo[3]) : null;
                                                                } catch (NumberFormatException e) {
                                                                    //NOOP
                                                                }
                                                                violationSelPs.setInt(1, nodeId);
                                                                violationSelPs.setString(2, loginInfo[1]);
                                                                // The login time arrives as text, and setObject with
                                                                // Types.TIMESTAMP asks the driver to convert it for
                                                                // the comparison.
                                                                violationSelPs.setObject(3, loginInfo[2], Types.TIMESTAMP);
                                                                violationSelRs = violationSelPs.executeQuery();
                                                                // A count(*) query returns a single row, so next()
                                                                // only moves onto that row.
                                                                if (violationSelRs.next()) {
                                                                    int recordExists = violationSelRs.getInt(1);
                                                                    if (recordExists == 0) {
                                                                        if (getLog().isTraceEnabled()) {
                                                                            getLog().trace("Violation record does not exist, will add");
                                                                        }
                                                                        if (violationInsPs == null) {
                                                                            violationInsPs = con.prepareStatement(VIOLATIONS_INSERT);
                                                                        }
                                                                        //if the login is not yet recorded, insert the violation record
                                                                        violationInsPs.setInt(1, nodeId);
                                                                        violationInsPs.setString(2, loginInfo[1]);
                                                                        if (userId != null) {
                                                                            violationInsPs.setInt(3, userId);
                                                                        } else {
                                                                            violationInsPs.setNull(3, Types.INTEGER);
                                                                        }
                                                                        // The login time is bound the same way as in the
                                                                        // existence check, so the inserted row matches the
                                                                        // key that query looks for.
                                                                        violationInsPs.setObject(4, loginInfo[2], Types.TIMESTAMP);
                                                                        // Every login recorded for this minute gets the same
                                                                        // count, the total for the minute that broke the
                                                                        // threshold.
                                                                        violationInsPs.setInt(5, loginCountAtMinute);
                                                                        violationInsPs.execute();
                                                                    } else {
                                                                        if (getLog().isTraceEnabled()) {
                                                                            getLog().trace("Violation already recorded");
                                                                        }
                                                                    }
                                                                }
                                                            } else {
                                                                getLog().warn("Ignoring invalid login info: {}", loginInfoString);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } finally {
                                        // The result sets and statements are closed even if a
                                        // query or insert fails. The JdbcUtils close helpers
                                        // handle their own close errors, so one failed close does
                                        // not stop the others.
                                        if (loginsRs != null) {
                                            JdbcUtils.closeResultSet(loginsRs);
                                        }
                                        if (loginsPs != null) {
                                            JdbcUtils.closeStatement(loginsPs);
                                        }
                                        if (violationSelRs != null) {
                                            JdbcUtils.closeResultSet(violationSelRs);
                                        }
                                        if (violationSelPs != null) {
                                            JdbcUtils.closeStatement(violationSelPs);
                                        }
                                        if (violationInsPs != null) {
                                            JdbcUtils.closeStatement(violationInsPs);
                                        }
                                    }
                                    return newViolationCount;
                                }
                            });
                        }
                    });
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            // These come only from the blocking DAO get() calls. The job logs the error and ends
            // without recording anything.
            getLog().error("Failed to get license", e);
        } catch (RuntimeException e) {
            // This also catches the IllegalStateException checks above and any DataAccessException
            // or transaction failure. The job therefore always finishes normally from the
            // scheduler's point of view.
            getLog().error("Activity check failed", e);
        }
    }

}
