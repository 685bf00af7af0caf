/*
 * Schedules two repeating Quartz jobs, a user-activity tracker and a user-violations check, from
 * settings injected through setters, and resolves a local time zone from a properties file.
 * rescheduleJobs deletes whatever jobs it scheduled last, then registers both jobs again with the
 * current intervals and records their keys in trackerJobKey and violationsJobKey. Both jobs share
 * one JobDataMap that carries this tracker and the window size. init simply runs rescheduleJobs,
 * so every setter value it reads must be set before init is called.
 */
package com.selvirio.stratusphere.active.users;

import com.google.common.collect.Sets;
import com.selvirio.common.db.TemplateFactory;
import com.selvirio.common.db.TransactionFactory;
import com.selvirio.common.properties.PropertiesUtil;
import com.selvirio.common.scheduler.AbstractSchedulerUser;
import com.selvirio.stratusphere.dao.globalopts.GlobalOptsDao;
import com.selvirio.stratusphere.dao.license.LicenseDao;

import java.util.Set;
import java.util.TimeZone;

import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

public class ActiveUsersTracker extends AbstractSchedulerUser {
    private TemplateFactory templateFactory;
    private TransactionFactory transactionFactory;
    private LicenseDao licenseDao;
    /**
     * Key of the tracker job scheduled last; it stays null until rescheduleJobs first succeeds,
     * and it is what the next reschedule deletes.
     */
    private JobKey trackerJobKey;
    /**
     * Repeat interval of the tracker job in minutes, passed straight to withIntervalInMinutes.
     */
    private int checkPeriodMin;
    private int violationsPeriodMin;
    private JobKey violationsJobKey;
    /**
     * Handed to both jobs in the data map under the key "windowSize", not under this field's name.
     */
    private int windowSizeHour;
    private GlobalOptsDao globalOptionsDao;
    private PropertiesUtil propertiesUtil;
    /**
     * Together with tntDbTimeZoneKey, names the properties file and entry that getLocalTimeZone
     * reads.
     */
    private String tntDbConfFilename;
    private String tntDbTimeZoneKey;

    public PropertiesUtil getPropertiesUtil() {
        return propertiesUtil;
    }

    public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
        this.propertiesUtil = propertiesUtil;
    }

    public String getTntDbConfFilename() {
        return tntDbConfFilename;
    }

    public void setTntDbConfFilename(String tntDbConfFilename) {
        this.tntDbConfFilename = tntDbConfFilename;
    }

    public String getTntDbTimeZoneKey() {
        return tntDbTimeZoneKey;
    }

    public void setTntDbTimeZoneKey(String tntDbTimeZoneKey) {
        this.tntDbTimeZoneKey = tntDbTimeZoneKey;
    }

    public GlobalOptsDao getGlobalOptionsDao() {
        return globalOptionsDao;
    }

    public void setGlobalOptionsDao(GlobalOptsDao globalOptionsDao) {
        this.globalOptionsDao = globalOptionsDao;
    }

    public int getViolationsPeriodMin() {
        return violationsPeriodMin;
    }

    public void setViolationsPeriodMin(int violationsPeriodMin) {
        this.violationsPeriodMin = violationsPeriodMin;
    }

    public int getWindowSizeHour() {
        return windowSizeHour;
    }

    public void setWindowSizeHour(int windowSizeHour) {
        this.windowSizeHour = windowSizeHour;
    }

    public int getCheckPeriodMin() {
        return checkPeriodMin;
    }

    public void setCheckPeriodMin(int checkPeriodMin) {
        this.checkPeriodMin = checkPeriodMin;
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

    public LicenseDao getLicenseDao() {
        return licenseDao;
    }

    public void setLicenseDao(LicenseDao licenseDao) {
        this.licenseDao = licenseDao;
    }

    /**
     * Reads the zone name on every call rather than caching it, so a change to the properties
     * value is seen by the next caller.
     */
    TimeZone getLocalTimeZone() {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Fetching local timezone");
        }
        // "UTC" is the default passed to getPropertiesValue, used when that call finds no value
        // for the key.
        String localTzName = getPropertiesUtil().getPropertiesValue(getTntDbConfFilename(), getTntDbTimeZoneKey(), "UTC");
        if (getLog().isTraceEnabled()) {
            getLog().trace("Local TZ is {}", localTzName);
        }
        // For an ID that Java does not recognise, TimeZone.getTimeZone returns GMT instead of
        // throwing, so a misspelt zone name silently yields GMT.
        return TimeZone.getTimeZone(localTzName);
    }

    protected void rescheduleJobs() {
        try {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Rescheduling tracking job");
            }
            // Both jobs use fixed identities built from their class names, and Quartz rejects
            // scheduling a job whose key already exists, so the previous job (and its triggers) is
            // removed first.
            if (trackerJobKey != null) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Deleting current tracking job");
                }
                getScheduler().deleteJob(trackerJobKey);
            }
            if (getLog().isTraceEnabled()) {
                getLog().trace("Scheduling active user check every {} minutes", getCheckPeriodMin());
            }
            JobDataMap dataMap = new JobDataMap();
            // The tracker itself goes in under its simple class name, so the jobs can reach its
            // getters and injected collaborators.
            dataMap.put(ActiveUsersTracker.class.getSimpleName(), this);
            dataMap.put("windowSize", getWindowSizeHour());
            JobDetail jobDetail = JobBuilder
                    .newJob(UserActivityTrackerJob.class)
                    .withIdentity(UserActivityTrackerJob.class.getSimpleName())
                    .setJobData(dataMap)
                    .build();
            // Starts immediately and then repeats without end; with checkPeriodMin 5 it fires at
            // once and then every 5 minutes.
            Trigger jobScheduler = TriggerBuilder
                    .newTrigger()
                    .forJob(jobDetail)
                    .startNow()
                    .withSchedule(
                            SimpleScheduleBuilder.simpleSchedule()
                                    .withIntervalInMinutes(getCheckPeriodMin())
                                    .repeatForever()
                    )
                    .build();

            getScheduler().scheduleJob(jobDetail, jobScheduler);
            // The key is stored right after scheduling, so if the violations step below throws,
            // the next reschedule can still delete this job.
            trackerJobKey = jobDetail.getKey();
            if (violationsJobKey != null) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Deleting current violations job");
                }
                getScheduler().deleteJob(violationsJobKey);
            }
            // Built with the same dataMap as the tracker job, so both jobs see the same tracker
            // and window size.
            jobDetail = JobBuilder
                    .newJob(UserViolationsJob.class)
                    .withIdentity(UserViolationsJob.class.getSimpleName())
                    .setJobData(dataMap)
                    .build();
            jobScheduler = TriggerBuilder
                    .newTrigger()
                    .forJob(jobDetail)
                    .startNow()
                    .withSchedule(
                            SimpleScheduleBuilder
                                    .simpleSchedule()
                                    .withIntervalInMinutes(getViolationsPeriodMin())
                                    .repeatForever()
                    ).build();

            getScheduler().scheduleJob(jobDetail, jobScheduler);
            violationsJobKey = jobDetail.getKey();
        } catch (SchedulerException e) {
            // Checked scheduler failures become unchecked, so a failure in init propagates to
            // whoever called it.
            throw new RuntimeException(e);
        }
    }

    protected Set<JobKey> getScheduledJobs() {
        // Holds the keys from the last rescheduleJobs; before that has run, both keys are still
        // null.
        return Sets.newHashSet(trackerJobKey, violationsJobKey);
    }

    public void init() {
        // Scheduling happens only here or through a direct rescheduleJobs call; constructing and
        // configuring the bean schedules nothing.
        rescheduleJobs();
    }

    @Override
    public void destroy() {
        // Adds nothing to the superclass's cleanup.
        super.destroy();
    }
}
