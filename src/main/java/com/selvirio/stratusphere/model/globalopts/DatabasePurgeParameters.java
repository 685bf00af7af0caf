/*
 * Holds one set of database purge settings as a plain mutable bean: a disk-usage purge threshold,
 * the current disk usage, and a retention period in days for each of custom reports, audit data
 * and the hourly, daily, weekly, monthly and yearly rollups. Every field is a primitive, so a
 * value that was never set reads as 0 rather than null. Each setter stores its argument as given,
 * with no range check.
 */
package com.selvirio.stratusphere.model.globalopts;

public class DatabasePurgeParameters {

    /**
     * Kept as a float, unlike the whole-number current usage below, so a threshold may carry a
     * fraction such as 85.5; nothing in this class compares the two values.
     */
    private float diskUsedPurgePercent;
    private int customReportRetentionPeriodDays;
    private int auditDataRetentionPeriodDays;
    /**
     * The five rollup periods, from hourly to yearly, are independent fields; nothing here
     * requires a longer rollup to be kept longer than a shorter one, and a negative or zero period
     * is stored as is.
     */
    private int hourlyRollupDataRetentionPeriodDays;
    private int dailyRollupDataRetentionPeriodDays;
    private int weeklyRollupDataRetentionPeriodDays;
    private int monthlyRollupDataRetentionPeriodDays;
    private int yearlyRollupDataRetentionPeriodDays;
    /**
     * A measured reading held next to the settings it is judged against, so whoever holds this
     * object sees both; being an int, it carries whole percents only.
     */
    private int currentDiskUsagePercent;

    public int getCurrentDiskUsagePercent() {
        return currentDiskUsagePercent;
    }

    public void setCurrentDiskUsagePercent(int currentDiskUsagePercent) {
        this.currentDiskUsagePercent = currentDiskUsagePercent;
    }

    public float getDiskUsedPurgePercent() {
        return diskUsedPurgePercent;
    }

    public void setDiskUsedPurgePercent(float diskUsedPurgePercent) {
        this.diskUsedPurgePercent = diskUsedPurgePercent;
    }

    public int getCustomReportRetentionPeriodDays() {
        return customReportRetentionPeriodDays;
    }

    public void setCustomReportRetentionPeriodDays(int customReportRetentionPeriodDays) {
        this.customReportRetentionPeriodDays = customReportRetentionPeriodDays;
    }

    public int getAuditDataRetentionPeriodDays() {
        return auditDataRetentionPeriodDays;
    }

    public void setAuditDataRetentionPeriodDays(int auditDataRetentionPeriodDays) {
        this.auditDataRetentionPeriodDays = auditDataRetentionPeriodDays;
    }

    public int getHourlyRollupDataRetentionPeriodDays() {
        return hourlyRollupDataRetentionPeriodDays;
    }

    public void setHourlyRollupDataRetentionPeriodDays(int hourlyRollupDataRetentionPeriodDays) {
        this.hourlyRollupDataRetentionPeriodDays = hourlyRollupDataRetentionPeriodDays;
    }

    public int getDailyRollupDataRetentionPeriodDays() {
        return dailyRollupDataRetentionPeriodDays;
    }

    public void setDailyRollupDataRetentionPeriodDays(int dailyRollupDataRetentionPeriodDays) {
        this.dailyRollupDataRetentionPeriodDays = dailyRollupDataRetentionPeriodDays;
    }

    public int getWeeklyRollupDataRetentionPeriodDays() {
        return weeklyRollupDataRetentionPeriodDays;
    }

    public void setWeeklyRollupDataRetentionPeriodDays(int weeklyRollupDataRetentionPeriodDays) {
        this.weeklyRollupDataRetentionPeriodDays = weeklyRollupDataRetentionPeriodDays;
    }

    public int getMonthlyRollupDataRetentionPeriodDays() {
        return monthlyRollupDataRetentionPeriodDays;
    }

    public void setMonthlyRollupDataRetentionPeriodDays(int monthlyRollupDataRetentionPeriodDays) {
        this.monthlyRollupDataRetentionPeriodDays = monthlyRollupDataRetentionPeriodDays;
    }

    public int getYearlyRollupDataRetentionPeriodDays() {
        return yearlyRollupDataRetentionPeriodDays;
    }

    public void setYearlyRollupDataRetentionPeriodDays(int yearlyRollupDataRetentionPeriodDays) {
        this.yearlyRollupDataRetentionPeriodDays = yearlyRollupDataRetentionPeriodDays;
    }
}
