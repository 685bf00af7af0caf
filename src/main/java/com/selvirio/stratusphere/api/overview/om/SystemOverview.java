/*
 * Carries system-wide figures for the overview. These are machine and user counts, called back and
 * licensed, plus data retention, disk space, pending and queued report counts and the last
 * statistics time. It also holds collections of event log, archived report, inspection report and
 * alert summaries. It only stores and returns values. Jackson writes the four collections under
 * the names set on their getters.
 */
package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public class SystemOverview {
    /**
     * These wrapper fields stay null until set, so readers must tell an unset count from zero.
     */
    private Integer          totalMachinesCalledback;
    private Integer          totalMachinesLicensed;
    private Integer          totalUsersCalledback;
    private Integer          totalUsersLicensed;
    /**
     * Primitive flags default to false and cannot be null, unlike the counts around them.
     */
    private boolean          totalMachinesUnlimited;
    private boolean          totalUsersUnlimited;
    private Integer          daysToRetainData;
    private Float            totalDiskSpaceAllocatedGB;
    private Float            totalDiskSpaceUsed;
    private Collection<EventLogOverview>        eventLogOverview;
    private Collection<ArchivedReportOverview> archivedReportOverview;
    /**
     * Typed as a List, unlike the other three collections, so its element order is part of the
     * value.
     */
    private List<InspectionReportOverview> inspectionReportOverview;
    private Collection<AlertOverview> alertOverview;
    private Integer totalPendingReports;
    private Integer reportMachinesAffected;
    private Integer totalQueuedInspectionReports;
    private Integer use;
    /**
     * The same Date instance passed in is stored and handed out, so a change by any holder shows
     * here.
     */
    private Date lastStatTime;
    public Date getLastStatTime() {
        return lastStatTime;
    }

    public void setLastStatTime(Date lastStatTime) {
        this.lastStatTime = lastStatTime;
    }
    public Integer getUse() {
        return use;
    }

    public void setUse(Integer use) {
        this.use = use;
    }



    public Integer getTotalQueuedInspectionReports() {
        return totalQueuedInspectionReports;
    }

    public void setTotalQueuedInspectionReports(Integer totalQueuedInspectionReports) {
        this.totalQueuedInspectionReports = totalQueuedInspectionReports;
    }

    public Integer getTotalPendingReports() {
        return totalPendingReports;
    }

    public void setTotalPendingReports(Integer totalPendingReports) {
        this.totalPendingReports = totalPendingReports;
    }

    public Integer getReportMachinesAffected() {
        return reportMachinesAffected;
    }

    public void setReportMachinesAffected(Integer reportMachinesAffected) {
        this.reportMachinesAffected = reportMachinesAffected;
    }

    /**
     * Serialized as "dateRangeCounts"; Jackson joins this getter with the matching setter, so the
     * setter reads that key too.
     */
    @JsonProperty(value = "dateRangeCounts")
    public List<InspectionReportOverview> getInspectionReportOverview() {
        return inspectionReportOverview;
    }

    public void setInspectionReportOverview(List<InspectionReportOverview> inspectionReportOverview) {
        this.inspectionReportOverview = inspectionReportOverview;
    }

    /**
     * Appears in JSON as "Alerts", capitalized, like "EventLogStatus" and "Reports" below.
     */
    @JsonProperty(value = "Alerts")
    public Collection<AlertOverview> getAlertOverview() {
        return alertOverview;
    }

    public void setAlertOverview(Collection<AlertOverview> alertOverview) {
        this.alertOverview = alertOverview;
    }

    @JsonProperty(value = "EventLogStatus")
    public Collection<EventLogOverview> getEventLogOverview() {
        return eventLogOverview;
    }

    public void setEventLogOverview(Collection<EventLogOverview> eventLogOverview) {
        this.eventLogOverview = eventLogOverview;
    }

    @JsonProperty(value = "Reports")
    public Collection<ArchivedReportOverview> getArchivedReportOverview() {
        return archivedReportOverview;
    }

    public void setArchivedReportOverview(Collection<ArchivedReportOverview> archivedReportOverview) {
        this.archivedReportOverview = archivedReportOverview;
    }

    /**
     * Only the allocated figure names its unit; no conversion between the two disk values happens
     * here.
     */
    public Float getTotalDiskSpaceAllocatedGB() {
        return totalDiskSpaceAllocatedGB;
    }

    public void setTotalDiskSpaceAllocatedGB(Float totalDiskSpaceAllocatedGB) {
        this.totalDiskSpaceAllocatedGB = totalDiskSpaceAllocatedGB;
    }

    public Float getTotalDiskSpaceUsed() {
        return totalDiskSpaceUsed;
    }

    public void setTotalDiskSpaceUsed(Float totalDiskSpaceUsed) {
        this.totalDiskSpaceUsed = totalDiskSpaceUsed;
    }

    public Integer getTotalMachinesCalledback() {
        return totalMachinesCalledback;
    }

    public void setTotalMachinesCalledback(Integer totalMachinesCalledback) {
        this.totalMachinesCalledback = totalMachinesCalledback;
    }

    public Integer getTotalMachinesLicensed() {
        return totalMachinesLicensed;
    }

    public void setTotalMachinesLicensed(Integer totalMachinesLicensed) {
        this.totalMachinesLicensed = totalMachinesLicensed;
    }

    public Integer getTotalUsersCalledback() {
        return totalUsersCalledback;
    }

    public void setTotalUsersCalledback(Integer totalUsersCalledback) {
        this.totalUsersCalledback = totalUsersCalledback;
    }

    public Integer getTotalUsersLicensed() {
        return totalUsersLicensed;
    }

    public void setTotalUsersLicensed(Integer totalUsersLicensed) {
        this.totalUsersLicensed = totalUsersLicensed;
    }

    /**
     * The is prefix makes Jackson name this property totalMachinesUnlimited, as with
     * totalUsersUnlimited below.
     */
    public boolean isTotalMachinesUnlimited() {
        return totalMachinesUnlimited;
    }

    public void setTotalMachinesUnlimited(boolean totalMachinesUnlimited) {
        this.totalMachinesUnlimited = totalMachinesUnlimited;
    }

    public boolean isTotalUsersUnlimited() {
        return totalUsersUnlimited;
    }

    public void setTotalUsersUnlimited(boolean totalUsersUnlimited) {
        this.totalUsersUnlimited = totalUsersUnlimited;
    }

    public Integer getDaysToRetainData() {
        return daysToRetainData;
    }

    public void setDaysToRetainData(Integer daysToRetainData) {
        this.daysToRetainData = daysToRetainData;
    }
}
