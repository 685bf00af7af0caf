/*
 * Records peak concurrent users and nodes per hour into tnt_audit.activeusers and, for concurrent
 * licenses, works out a license violation stage from daily peaks. A run takes its collaborators
 * from the job data map entry keyed by ActiveUsersTracker's simple name. It then runs two
 * transactions in order: the first rolls the last windowSize hours of audit data into hourly rows,
 * and the second reads those rows back per day and stores the stage and day counts on the global
 * options. A static Monitor and Quartz's concurrency annotation keep runs from overlapping.
 * Runtime and future-retrieval exceptions are logged, not passed back to Quartz.
 */
package com.selvirio.stratusphere.active.users;

import com.google.common.util.concurrent.Monitor;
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
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Quartz will not run two executions of the same job detail at once; the static monitor below also
 * serializes runs of every instance in this JVM.
 */
@DisallowConcurrentExecution
public class UserActivityTrackerJob extends AbstractLoggingObject implements Job {
	/**
	 * The stage 1 window reaches stage 1 only when more than half its days are violations. For
	 * example, 16 of 30 gives 0.533, which is stage 1, while 15 of 30 gives exactly 0.5, which is
	 * not.
	 */
	private static final float STAGE_1_VIOLATION_RATIO = 0.5f;
	/**
	 * The stage 2 window needs more than two thirds of its days in violation. For example, 41 of
	 * 60 gives 0.683, which is stage 2, while 40 of 60 gives 0.6667, which is not.
	 */
	private static final float STAGE_2_VIOLATION_RATIO = 0.666666667f;
	/**
	 * Builds one row per minute from the truncated start to end and counts the distinct nodes
	 * whose summary report covers that minute. It also counts the distinct logins (name plus
	 * user_id, with 0 for a null id) whose session overlaps the minute. Each hour's result is the
	 * largest of its minute counts, so it is a peak, not a sum. Parameters are start and end three
	 * times: for the series, for report end dates, and for login stat end dates.
	 */
	private static final String LOGINS_AT_HOUR =
		"select date_trunc('hour', iq.minute) as hour_of_day,\n"
			+ "\tmax(iq.login_count_at_minute) as logins_in_hour,\n"
			+ "\tmax(iq.cid_count_at_minute) as cids_in_hour\n" + "from (select\n" + "        minutes.minute,\n"
			+ "\n"
			+ "        count(distinct(case when minutes.minute between date_trunc('minute', sr.start_date) and date_trunc('minute', sr.end_date) then sr.node_id else null end)) as cid_count_at_minute,\n"
			+ "        count(distinct(case when minutes.minute between date_trunc('minute', greatest(sls.start_date, sls.login_time)) and date_trunc('minute', least(sls.end_date, sls.logout_time)) then  (sls.name || ',' || (case when sls.user_id is not null then sls.user_id else 0 end)::text) else null end)) as login_count_at_minute,\n"
			+ "        array_agg(distinct case when date_trunc('minute', sls.login_time) = minutes.minute then (\n"
			+ "                        sls.node_id::text || ',' ||  sls.name || ',' || sls.login_time::text || ',' || (case when sls.user_id is not null then sls.user_id else 0 end)::text) else null end) as logins_at_minute\n"
			+ "from\n" + "        (\n"
			+ "                select generate_series(date_trunc('minute', ?::timestamp), ?, '1 minute') as minute\n"
			+ "        ) as minutes\n"
			+ "left outer join tnt_audit.summaryreports sr on (sr.end_date between ? and ?)\n"
			+ "left outer join tnt_audit.summaryreport_login_stats sls on (sr.node_id = sls.node_id and sr.start_date = sls.start_date and sr.end_date = sls.end_date and sls.end_date between ? and ?)\n"
			+ "\n" + "group by minutes.minute) as iq group by hour_of_day";
	/**
	 * Takes each day's maximum hourly activeusers, with the day cut in the given time zone, and
	 * keeps the first N days in ascending day order. Days below the threshold count as valid and
	 * days at or above it count as violations. The threshold is bound to parameters 1 and 2, the
	 * zone id to 3 and N to 4.
	 */
	private static final String VIOLATION_DAYS =
		"select \n" + "count(case when iq.active_users < ? then true else null end) as valid_day,\n"
			+ "count(case when iq.active_users >= ? then true else null end) as violation_day\n" + "from (\n"
			+ "\tselect date_trunc('day', hour::timestamptz at time zone ?), max(activeusers) as active_users from tnt_audit.activeusers group by date_trunc order by date_trunc limit ?\n"
			+ ") as iq";
	/**
	 * Left in the finally block, so an exception cannot keep later runs blocked.
	 */
	static final Monitor UPDATING_COUNT_MONITOR = new Monitor();

	@Override
	public void execute(final JobExecutionContext jobExecutionContext) throws JobExecutionException {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Checking user activity");
		}
		UPDATING_COUNT_MONITOR.enter();
		try {

			final ActiveUsersTracker tracker =
				(ActiveUsersTracker) jobExecutionContext.getJobDetail().getJobDataMap().get(
					ActiveUsersTracker.class.getSimpleName());
			if (tracker == null) {
				throw new IllegalStateException("Missing object");
			}
			final LicenseDao licenseDao = tracker.getLicenseDao();
			if (licenseDao == null) {
				throw new IllegalStateException("LicenseDao not available");
			}
			// Both DAO lookups return futures; the blocking get may throw ExecutionException or
			// InterruptedException, which the outer catches log.
			final License license = licenseDao.getLicense().get();
			final GlobalOptsDao globalOptsDao = tracker.getGlobalOptionsDao();
			if (globalOptsDao == null) {
				throw new IllegalStateException("GlobalOptsDao not available");
			}
			final GlobalOpts globalOptions = globalOptsDao.get().get();
			final GlobalOpts opts = globalOptsDao.get().get();
			final TimeZone localTz = tracker.getLocalTimeZone();

			// Hourly counts are recorded for concurrent licenses with a positive user maximum and
			// for AWS Marketplace licenses. Violation stages are only computed further down for
			// concurrent ones.
			if (license != null && (license.isConcurrent() && license.getMaximumNumberOfUsers() > 0 ||
				license.isAwsMarketplace())) {
				Integer windowSize = (Integer) jobExecutionContext.getJobDetail().getJobDataMap().get("windowSize");
				if (windowSize == null) {
					windowSize = 4;
				}
				final long end = System.currentTimeMillis();
				// The window is measured back from now in milliseconds; the default of 4 hours
				// gives 14,400,000 ms.
				final long start = end - windowSize * 60 * 60 * 1000;
				final Timestamp endTime = new Timestamp(end);
				final Timestamp startTime = new Timestamp(start);

				if (getLog().isTraceEnabled()) {
					getLog().trace("Recalculating data between {} and {}", startTime, endTime);
				}
				// This first transaction commits the hourly rows before the violation check reads
				// them back in its own transaction.
				final TransactionTemplate tt = tracker.getTransactionFactory().getTransaction(false);
				tt.execute(new TransactionCallbackWithoutResult() {
					@Override
					protected void doInTransactionWithoutResult(final TransactionStatus transactionStatus) {
						final JdbcTemplate jdbc = tracker.getTemplateFactory().createJdbcTemplate(ConnectionType.STANDARD);
						jdbc.execute(new ConnectionCallback<Object>() {
							@Override
							public Object doInConnection(Connection connection) throws SQLException, DataAccessException {
								PreparedStatement selectPs = null;
								PreparedStatement countPs = null;
								PreparedStatement insertPs = null;
								PreparedStatement updatePs = null;
								ResultSet valuesRs = null;
								ResultSet countRs = null;
								int insertCount = 0;
								int updateCount = 1;
								try {
									if (getLog().isTraceEnabled()) {
										getLog().trace("Query is {}, from {}, to {}", LOGINS_AT_HOUR, startTime, endTime);
									}
									// The six placeholders alternate start and end to match the
									// three ranges in LOGINS_AT_HOUR.
									selectPs = connection.prepareStatement(LOGINS_AT_HOUR);
									selectPs.setTimestamp(1, startTime);
									selectPs.setTimestamp(2, endTime);
									selectPs.setTimestamp(3, startTime);
									selectPs.setTimestamp(4, endTime);
									selectPs.setTimestamp(5, startTime);
									selectPs.setTimestamp(6, endTime);
									valuesRs = selectPs.executeQuery();
									countPs = connection.prepareStatement(
										"select activeusers, activecids from tnt_audit.activeusers where hour = ?");
									insertPs = connection.prepareStatement(
										"insert into tnt_audit.activeusers (hour, activeusers, activecids) values (?, ?, ?)");
									updatePs = connection.prepareStatement(
										"update tnt_audit.activeusers set activeusers = ?, activecids = ? where hour = ?");

									// Each hourly peak is upserted: it is inserted when the hour
									// has no row, and otherwise updated only if it beats the
									// stored value.
									while (valuesRs.next()) {
										final Timestamp hour = valuesRs.getTimestamp(1);
										final int userCount = valuesRs.getInt(2);
										final int cidCount = valuesRs.getInt(3);
										if (getLog().isDebugEnabled()) {
											getLog().debug("Read user active count {}, cid count {} at hour {}", userCount, cidCount, hour);
										}
										countPs.setTimestamp(1, hour);
										countRs = countPs.executeQuery();
										if (countRs.next()) {
											if (getLog().isDebugEnabled()) {
												getLog().debug("Found existing count for hour {}, will see if larger", hour);
											}
											final int oldCount = countRs.getInt(1);
											final int oldCidCount = countRs.getInt(2);
											// When either count grew, both columns take the new
											// values, even if the other one is lower than the
											// stored value.
											if (oldCount < userCount || oldCidCount < cidCount) {
												if (getLog().isTraceEnabled()) {
													getLog().trace("Counts for hour {} has increased from user {} to {}, cid {} to {}", hour,
														oldCount, userCount, oldCidCount, cidCount);
												}
												updatePs.setInt(1, userCount);
												updatePs.setInt(2, cidCount);
												updatePs.setTimestamp(3, hour);
												updatePs.execute();
											}

										} else {
											if (getLog().isDebugEnabled()) {
												getLog().debug("No counts found for hour {}, will add", hour);
											}

											insertPs.setTimestamp(1, hour);
											insertPs.setInt(2, userCount);
											insertPs.setInt(3, cidCount);
											insertPs.execute();
										}
										// Closed on each pass because countRs is reassigned for
										// the next hour. The close in the finally block covers an
										// exception thrown partway through the loop.
										JdbcUtils.closeResultSet(countRs);
									}
								} finally {
									// JdbcUtils close methods ignore null and swallow close
									// errors, so all six closes run even when a statement was
									// never prepared.
									JdbcUtils.closeResultSet(valuesRs);
									JdbcUtils.closeResultSet(countRs);

									JdbcUtils.closeStatement(insertPs);
									JdbcUtils.closeStatement(countPs);
									JdbcUtils.closeStatement(updatePs);
									JdbcUtils.closeStatement(selectPs);
								}
								return null;
							}
						});
					}
				});
				if (license.isConcurrent()) {
					tt.execute(new TransactionCallbackWithoutResult() {
						@Override
						protected void doInTransactionWithoutResult(final TransactionStatus transactionStatus) {
							// The threshold is the user maximum raised by the grace percent. For
							// example, 100 users with 10 percent grace gives 100 * 1.1 = 110 users
							// per day before a day counts as a violation.
							final float graceLicenseCount = license.getMaximumNumberOfUsers() * (1 + (float) globalOptions
								.getConcurrentLicenseGracePercent() / 100);
							// The defaults of 30 and 60 days apply when the license leaves either
							// window unset.
							final Integer stage1Threshold = license.getConcurrentStage1ThresholdDays() != null ?
								license.getConcurrentStage1ThresholdDays() : 30;
							final Integer stage2Threshold = license.getConcurrentStage2ThresholdDays() != null ?
								license.getConcurrentStage2ThresholdDays() : 60;
							if (getLog().isDebugEnabled()) {
								getLog().debug("Recalculating {}-{} day counts, TZ: {}, violation threshold: {}", stage1Threshold,
									stage2Threshold, localTz, graceLicenseCount);
							}
							final TransactionTemplate tt = tracker.getTransactionFactory().getTransaction(false);

							tt.execute(new TransactionCallbackWithoutResult() {
								@Override
								protected void doInTransactionWithoutResult(final TransactionStatus transactionStatus) {
									final JdbcTemplate jdbc = tracker.getTemplateFactory().createJdbcTemplate(
										ConnectionType.STANDARD);
									jdbc.execute(new ConnectionCallback<Object>() {
										@Override
										public Object doInConnection(Connection connection) throws SQLException,
											DataAccessException {
											PreparedStatement ps = null;
											ResultSet rs = null;
											int validCount = 0;
											int violationCount = 0;
											int violationStage = 0;
											int totalDays = 0;
											float violationRatio = 0;
											try {
												ps = connection.prepareStatement(VIOLATION_DAYS);
												ps.setFloat(1, graceLicenseCount);
												ps.setFloat(2, graceLicenseCount);
												ps.setString(3, localTz.getID());
												ps.setInt(4, stage2Threshold);
												rs = ps.executeQuery();
												if (rs.next()) {
													validCount = rs.getInt(1);
													violationCount = rs.getInt(2);
													totalDays = validCount + violationCount;
													if (getLog().isTraceEnabled()) {
														getLog().trace("At {} days, valid days are {}, violation days are {}", totalDays,
															validCount, violationCount);
													}
													// With no rows, totalDays is 0 and 0f/0f is NaN.
													// Since NaN is never greater than a ratio, the stage
													// stays 0.
													violationRatio = ((float) violationCount) / ((float) totalDays);
													if (violationRatio > STAGE_2_VIOLATION_RATIO) {
														getLog()
															.trace("At stage 2 violation ratio of {}", violationRatio);
														violationStage = 2;

													}
												}
												// Only check the shorter stage 1 window when stage 2 was not reached
												if (violationStage == 0) {
													JdbcUtils.closeResultSet(rs);
													// Only the day limit changes; the threshold and zone
													// parameters stay bound from the stage 2 query. The
													// valid and violation counts saved below therefore
													// come from the stage 1 window unless stage 2 was
													// reached.
													ps.setInt(4, stage1Threshold);
													rs = ps.executeQuery();
													if (rs.next()) {
														validCount = rs.getInt(1);
														violationCount = rs.getInt(2);
														totalDays = validCount + violationCount;
														if (getLog().isTraceEnabled()) {
															getLog().trace("At {} days, valid days are {}, violation days are {}", totalDays,
																validCount, violationCount);
														}
														violationRatio = ((float) violationCount) / ((float) totalDays);
														if (violationRatio > STAGE_1_VIOLATION_RATIO) {
															getLog().trace("At stage 1 violation ratio of {}", violationRatio);
															violationStage = 1;

														}
													}
												}
												// The counts are written to the global options
												// fetched before the transactions and then saved
												// back through the DAO.
												globalOptions.setConcurrentLicenseViolationStage(violationStage);
												globalOptions.setConcurrentLicenseValidDays(validCount);
												globalOptions.setConcurrentLicenseViolationDays(violationCount);
												if (getLog().isDebugEnabled()) {
													getLog().debug("Now at violation stage {}, valid days {}, violation days {}", violationStage,
														validCount, violationCount);
												}
												// The save also returns a future; waiting on it
												// makes a failed save surface inside this
												// transaction.
												globalOptsDao.save(globalOptions).get();
											} catch (ExecutionException | InterruptedException e) {
												// The checked failure is wrapped in a runtime
												// DataAccessException, so TransactionTemplate rolls
												// back and the outer RuntimeException handler logs
												// it.
												throw new DataAccessResourceFailureException("Failed to save global options", e);
											} finally {
												if (rs != null) {
													JdbcUtils.closeResultSet(rs);
												}
												if (ps != null) {
													JdbcUtils.closeStatement(ps);
												}
											}
											return null;
										}
									});
								}
							});
						}
					});
				}
			} else {
				if (getLog().isDebugEnabled()) {
					getLog().debug("License is not concurrent or AWS, doing nothing");
				}
			}
		} catch (ExecutionException e) {
			getLog().error("Failed to get license", e);
		} catch (InterruptedException e) {
			getLog().error("Failed to get license", e);
		} catch (RuntimeException e) {
			// Covers the IllegalStateExceptions above and data access failures from either
			// transaction. Earlier hourly rows stay committed even if the violation step fails.
			getLog().error("Activity check failed", e);
		} finally {
			UPDATING_COUNT_MONITOR.leave();
		}
	}
}
