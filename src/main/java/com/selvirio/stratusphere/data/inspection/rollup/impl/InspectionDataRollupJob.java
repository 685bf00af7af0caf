/*
 * Quartz job that rolls inspection data up into the one target period named in its job data map.
 * It reads the rollup service, target period and options DAO from that map, saves the global
 * options with rollup marked active, and looks up the retention days for the target period. When
 * retention is positive and the throttle allows, it calls doRollup with the next finer enabled
 * period as source and records the run time. The active flag is saved as false again in the
 * finally block.
 */
package com.selvirio.stratusphere.data.inspection.rollup.impl;

import com.selvirio.objectbase.AbstractLoggingObject;
import com.selvirio.stratusphere.dao.globalopts.GlobalOptsDao;
import com.selvirio.stratusphere.model.globalopts.DatabasePurgeParameters;
import com.selvirio.stratusphere.model.globalopts.GlobalOpts;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;

/**
 * Runs of the same job detail never overlap, and the job data map is persisted so the
 * lastExecutionTimeMs written after a rollup is seen by the next run.
 */
@DisallowConcurrentExecution
@PersistJobDataAfterExecution
public class InspectionDataRollupJob extends AbstractLoggingObject implements Job {

	/**
	 * For a given interval determine what the source interval is that is next up
	 * (i.e. for the week view it is day as with hour and day views there may not be
	 * any rollup data for that view so we will instead rollup based on the daily
	 * data)
	 * 
	 * Disabled views are not considered
	 */
	private ChronoUnit getSourcePeriod(DatabasePurgeParameters dpp, ChronoUnit targetPeriod) {
		// Periods with positive retention are added finest to coarsest, so the entry just before
		// the target is the closest enabled finer period. Example: hourly 0, daily 30, weekly 90
		// gives [DAYS, WEEKS]; WEEKS sits at index 1 and yields DAYS.
		List<ChronoUnit> configuredPeriods = new ArrayList<>();
		if (dpp.getHourlyRollupDataRetentionPeriodDays() > 0) {
			configuredPeriods.add(ChronoUnit.HOURS);
		}
		if (dpp.getDailyRollupDataRetentionPeriodDays() > 0) {
			configuredPeriods.add(ChronoUnit.DAYS);
		}
		if (dpp.getWeeklyRollupDataRetentionPeriodDays() > 0) {
			configuredPeriods.add(ChronoUnit.WEEKS);
		}
		if (dpp.getMonthlyRollupDataRetentionPeriodDays() > 0) {
			configuredPeriods.add(ChronoUnit.MONTHS);
		}
		if (dpp.getYearlyRollupDataRetentionPeriodDays() > 0) {
			configuredPeriods.add(ChronoUnit.YEARS);
		}
		int targetIndex = configuredPeriods.indexOf(targetPeriod);
		if (getLog().isTraceEnabled()) {
			getLog().trace("Configured periods {}, target index {}", configuredPeriods, targetIndex);
		}
		// Index 0 (finest enabled period) or -1 (target not enabled) gives null, which makes
		// execute roll up without throttling.
		return targetIndex > 0 ? configuredPeriods.get(targetIndex - 1) : null;
	}

	@Override
	public void execute(JobExecutionContext jec) throws JobExecutionException {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Executing rollup job");
		}
		GlobalOptsDao globalOptionsDao = null;
		GlobalOpts globalOptions = null;
		try {
			Long startTimeMs = System.currentTimeMillis();
			InspectionDataRollupServiceImpl rollupService = (InspectionDataRollupServiceImpl) jec.getJobDetail()
					.getJobDataMap().get(InspectionDataRollupServiceImpl.class.getName());
			if (rollupService != null) {
				ChronoUnit targetPeriod = (ChronoUnit) jec.getJobDetail().getJobDataMap().get("targetPeriod");
				globalOptionsDao = (GlobalOptsDao) jec.getJobDetail().getJobDataMap().get("globalOptionsDao");
				if (globalOptionsDao != null) {
					globalOptions = globalOptionsDao.get().get();
					// Saved as active before any rollup work; the finally block saves it inactive
					// again even when the rollup throws.
					globalOptions.setRollupActive(true);
					globalOptionsDao.save(globalOptions);
					DatabasePurgeParameters dpp = globalOptions != null ? globalOptions.getDatabasePurgeParameters()
							: null;
					if (dpp != null) {
						int periodRetentionDays = 0;
						// A missing targetPeriod entry makes this switch throw
						// NullPointerException, and a unit outside hours to years hits the
						// default; both end in the catch below.
						switch (targetPeriod) {
						case HOURS:
							periodRetentionDays = dpp.getHourlyRollupDataRetentionPeriodDays();
							break;
						case DAYS:
							periodRetentionDays = dpp.getDailyRollupDataRetentionPeriodDays();
							break;
						case WEEKS:
							periodRetentionDays = dpp.getWeeklyRollupDataRetentionPeriodDays();
							break;
						case MONTHS:
							periodRetentionDays = dpp.getMonthlyRollupDataRetentionPeriodDays();
							break;
						case YEARS:
							periodRetentionDays = dpp.getYearlyRollupDataRetentionPeriodDays();
							break;
						default:
							throw new IllegalStateException("Unexpected rollup interval: " + targetPeriod);
						}
						ChronoUnit sourcePeriod = getSourcePeriod(dpp, targetPeriod);
						Long lastRunMs = (Long) jec.getJobDetail().getJobDataMap().get("lastExecutionTimeMs");
						Integer rollupPeriodMin = (Integer) jec.getJobDetail().getJobDataMap().get("rollupPeriodMin");
						if (getLog().isTraceEnabled()) {
							getLog().trace(
									"Retention period for interval {} is {} days, source period {}, rollup period {}, last run {}",
									targetPeriod, periodRetentionDays, sourcePeriod, rollupPeriodMin, lastRunMs);
						}
						if (periodRetentionDays > 0) {
							if (sourcePeriod == null || lastRunMs == null || rollupPeriodMin == null
									|| (startTimeMs - lastRunMs) >= (rollupPeriodMin * 4 * 60 * 1000)) {
								rollupService.doRollup(sourcePeriod, targetPeriod, globalOptionsDao, globalOptions);
								// Taken after doRollup returns, so the next throttle interval
								// counts from the end of this rollup.
								jec.getJobDetail().getJobDataMap().put("lastExecutionTimeMs",
										System.currentTimeMillis());
							} else {
								getLog().trace(
										"Skipping rollup this execution, interval {}, source interval {}, last execution {}, time since last run {}",
										targetPeriod, sourcePeriod, lastRunMs, (startTimeMs - lastRunMs));
							}
						} else {
							if (getLog().isTraceEnabled()) {
								getLog().trace("Skipping period {} as retention period is 0", targetPeriod);
							}
						}
					}
				}
			} else {
				getLog().error("Job has no reference to service, how'd that happen?!");
			}
		} catch (Exception e) {
			getLog().error("Failed to execute rollup job", e);
			// Each failure is logged and rethrown so Quartz records the run as failed.
			throw new JobExecutionException("Failed to execute rollup job", e);
		} finally {
			// Skipped when options were never loaded, since there is nothing to reset.
			if (globalOptionsDao != null && globalOptions != null) {
				globalOptions.setRollupActive(false);
				globalOptionsDao.save(globalOptions);
			}
		}
	}
}
