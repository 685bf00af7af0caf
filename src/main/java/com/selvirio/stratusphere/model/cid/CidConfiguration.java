/*
 * Holds a collection configuration made of scalar settings, filter sets and many on/off switches.
 * Most Boolean and enum-valued properties have no field of their own: they live as bits in two
 * long masks, statisticsOptions and driverOptions. Getters test those bits, and setters set or
 * clear them through StatisticsOption and DriverOption. Each mask has its own Guava Monitor,
 * entered around every read or write of that mask, including the raw long accessors; the other
 * fields are plain. A few methods derive data: the latency server setter splits off DNS and
 * GATEWAY markers, the Raw day methods convert to a Sunday-zero numbering, and the static
 * parseCsvSets fills include and exclude sets from a comma list.
 */
package com.selvirio.stratusphere.model.cid;

import com.google.common.util.concurrent.Monitor;
import com.selvirio.common.json.Expose;

import java.time.DayOfWeek;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class CidConfiguration {

    /**
     * Bit mask behind most statistics switches, the folder target and the browser set. It is read
     * and written only while statOptionMonitor is held, and starts at zero, so every flag reads
     * false on a new object.
     */
    private long statisticsOptions;
    /**
     * Bit mask for the inspection profile, trace route and DEX switches, guarded by
     * driverOptionMonitor. A zero start means getInspectionProfile reports CONTINUOUS until a bit
     * is set.
     */
    private long driverOptions;

    /**
     * Defaults kept until the setters replace them; the setters store any int without a range
     * check.
     */
    private int callbackFrequencyMin = 60;
    private int sampleIntervalMin = 5;

    /**
     * Separate monitors let work on one mask proceed without waiting on the other.
     */
    private final Monitor statOptionMonitor = new Monitor();
    private final Monitor driverOptionMonitor = new Monitor();
    /**
     * Unlike the flag-backed Booleans, these are ordinary fields with defaults; their setters
     * accept null, so their getters can return null.
     */
    private Boolean collectProcessMetrics = true;
    private Float topProcessPercentThreshold = 0.2F;

    /**
     * Filter sets start null and are stored and returned by reference, so a caller that keeps and
     * later mutates a set it passed in changes this configuration too.
     */
    private Set<String> processNetworkStatisticsIncludeNameFilters;
    private Set<String> processNetworkStatisticsIncludeIpFilters;
    private Set<String> processNetworkStatisticsIncludeDomainFilters;
    private Set<String> processNetworkStatisticsExcludeNameFilters;
    private Set<String> processNetworkStatisticsExcludeIpFilters;
    private Set<String> processNetworkStatisticsExcludeDomainFilters;
    private Set<Integer> processNetworkStatisticsIncludePortFilters;
    private Set<Integer> processNetworkStatisticsExcludePortFilters;

    private Short processFileWriteStatisticsDepth;

    private Set<String> collectFileAndFolders;
    private Set<String> collectFileAndFolderExtensions;

    /**
     * The set exactly as passed to setNetworkLatencyTestServers, markers included; only the two
     * include getters read it.
     */
    private Set<String> rawNetworkLatencyTestServers;
    /**
     * Copy of the raw set without the DNS and GATEWAY markers; it is null exactly when the raw set
     * is null.
     */
    private Set<String> networkLatencyTestServers;
    private Set<Integer> remoteTraceRoutePorts;

    private Set<String> speedTestIncludeFilters;
    private Set<String> speedTestExcludeFilters;

    private Set<String> collectEventLogLogs;
    private Set<String> collectEventLogTypes;
    private Set<Integer> collectEventLogIds;

    /**
     * Stored as DayOfWeek; the Raw methods convert to and from a 0..6 numbering with Sunday as 0.
     */
    private Set<DayOfWeek> speedTestDaysOfWeek;
    private Short speedTestStartMinOfDay;
    private Short speedTestStopMinOfDay;
    private Short speedTestCheckIntervalMins;

    private String optimizationProfile;
    private Set<String> optimizationProfileExclusionPaths;
    private Set<String> optimizationProfileExclusionProcesses;
    private Set<String> optimizationProfileRaiseProcesses;
    private Set<String> optimizationProfileLowerProcesses;
    private Set<String> optimizationProfileTerminateProcesses;
    private Boolean optimizationProfileDisableMemoryTrimming;
    private Boolean optimizationProfileActivityLogging;

    private DexConfiguration dexConfiguration;

    /**
     * Splits a comma list into include entries and, for entries starting with a minus, exclude
     * entries. Either set may be null only if the input holds no entry of that kind.
     */
    public static void parseCsvSets(final String values, final Set<String> includeSet, final Set<String> excludeSet) {
        // Both sets are emptied before parsing, even when values is null, so a null input leaves
        // them empty rather than unchanged.
        if (includeSet != null) {
            includeSet.clear();
        }
        if (excludeSet != null) {
            excludeSet.clear();
        }

        if (values != null) {
            // The escaped comma in this regex matches a plain comma; no quoting is honoured, so a
            // single entry cannot contain a comma.
            final String sepregator = "\\,";
            final String[] filterStrings = values.split(sepregator);
            for (String filterString : filterStrings) {
                // trimToNull turns blank pieces into null, so empty entries from doubled or
                // trailing commas are skipped and charAt(0) below never sees an empty string.
                filterString = StringUtils.trimToNull(filterString);
                if (filterString != null) {
                    // The leading minus is stripped: " a, -b ,,c" gives include {a, c} and exclude
                    // {b}. A lone "-" adds an empty string to the exclude set.
                    if (filterString.charAt(0) == '-') {
                        if (excludeSet != null) {
                            excludeSet.add(filterString.substring(1));
                        } else {
                            // Entries parsed before the throw stay in the sets, so after this
                            // exception the sets may be partly filled.
                            throw new IllegalArgumentException("Exclude value found but no exclude set provided");
                        }
                    } else {
                        if (includeSet != null) {
                            includeSet.add(filterString);
                        } else {
                            throw new IllegalArgumentException("Include value found but no include set provided");
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the stored set itself, or null if none was ever set.
     */
    @Expose
    public Set<String> getCollectFileAndFolders() {
        return this.collectFileAndFolders;
    }

    public void setCollectFileAndFolders(final Set<String> collectFileAndFolders) {
        this.collectFileAndFolders = collectFileAndFolders;
    }

    @Expose
    public Set<String> getCollectFileAndFolderExtensions() {
        return this.collectFileAndFolderExtensions;
    }

    public void setCollectFileAndFolderExtensions(final Set<String> collectFileAndFolderExtensions) {
        this.collectFileAndFolderExtensions = collectFileAndFolderExtensions;
    }

    @Expose
    public Short getProcessFileWriteStatisticsDepth() {
        return this.processFileWriteStatisticsDepth;
    }

    public void setProcessFileWriteStatisticsDepth(final Short processFileWriteStatisticsDepth) {
        this.processFileWriteStatisticsDepth = processFileWriteStatisticsDepth;
    }

    @Expose
    public int getSampleIntervalMin() {
        return this.sampleIntervalMin;
    }

    public void setSampleIntervalMin(final int sampleIntervalMin) {
        this.sampleIntervalMin = sampleIntervalMin;
    }

    @Expose
    public Set<String> getProcessNetworkStatisticsIncludeNameFilters() {
        return this.processNetworkStatisticsIncludeNameFilters;
    }

    public void setProcessNetworkStatisticsIncludeNameFilters(final Set<String> processNetworkStatisticsIncludeNameFilters) {
        this.processNetworkStatisticsIncludeNameFilters = processNetworkStatisticsIncludeNameFilters;
    }

    @Expose
    public Set<String> getProcessNetworkStatisticsIncludeIpFilters() {
        return this.processNetworkStatisticsIncludeIpFilters;
    }

    public void setProcessNetworkStatisticsIncludeIpFilters(final Set<String> processNetworkStatisticsIncludeIpFilters) {
        this.processNetworkStatisticsIncludeIpFilters = processNetworkStatisticsIncludeIpFilters;
    }

    @Expose
    public Set<String> getProcessNetworkStatisticsIncludeDomainFilters() {
        return this.processNetworkStatisticsIncludeDomainFilters;
    }

    public void setProcessNetworkStatisticsIncludeDomainFilters(final Set<String> processNetworkStatisticsIncludeDomainFilters) {
        this.processNetworkStatisticsIncludeDomainFilters = processNetworkStatisticsIncludeDomainFilters;
    }

    @Expose
    public Set<String> getProcessNetworkStatisticsExcludeNameFilters() {
        return this.processNetworkStatisticsExcludeNameFilters;
    }

    public void setProcessNetworkStatisticsExcludeNameFilters(final Set<String> processNetworkStatisticsExcludeNameFilters) {
        this.processNetworkStatisticsExcludeNameFilters = processNetworkStatisticsExcludeNameFilters;
    }

    @Expose
    public Set<String> getProcessNetworkStatisticsExcludeIpFilters() {
        return this.processNetworkStatisticsExcludeIpFilters;
    }

    public void setProcessNetworkStatisticsExcludeIpFilters(final Set<String> processNetworkStatisticsExcludeIpFilters) {
        this.processNetworkStatisticsExcludeIpFilters = processNetworkStatisticsExcludeIpFilters;
    }

    @Expose
    public Set<String> getProcessNetworkStatisticsExcludeDomainFilters() {
        return this.processNetworkStatisticsExcludeDomainFilters;
    }

    public void setProcessNetworkStatisticsExcludeDomainFilters(final Set<String> processNetworkStatisticsExcludeDomainFilters) {
        this.processNetworkStatisticsExcludeDomainFilters = processNetworkStatisticsExcludeDomainFilters;
    }

    @Expose
    public Set<Integer> getProcessNetworkStatisticsIncludePortFilters() {
        return this.processNetworkStatisticsIncludePortFilters;
    }

    public void setProcessNetworkStatisticsIncludePortFilters(final Set<Integer> processNetworkStatisticsIncludePortFilters) {
        this.processNetworkStatisticsIncludePortFilters = processNetworkStatisticsIncludePortFilters;
    }

    @Expose
    public Set<Integer> getProcessNetworkStatisticsExcludePortFilters() {
        return this.processNetworkStatisticsExcludePortFilters;
    }

    public void setProcessNetworkStatisticsExcludePortFilters(final Set<Integer> processNetworkStatisticsExcludePortFilters) {
        this.processNetworkStatisticsExcludePortFilters = processNetworkStatisticsExcludePortFilters;
    }

    /**
     * Null counts as false: only TRUE sets the bit, while FALSE and null clear it. A null written
     * therefore reads back as false, and the flag getters never return null.
     */
    private void setClearStatisticsOption(final StatisticsOption option, final Boolean value) {
        if (value != null && value) {
            setStatisticsOption(option);
        } else {
            clearStatisticsOption(option);
        }
    }

    /**
     * Same null-as-false rule, applied to the driver mask.
     */
    private void setClearDriverOption(final DriverOption option, final Boolean value) {
        if (value != null && value) {
            setDriverOption(option);
        } else {
            clearDriverOption(option);
        }
    }

    /**
     * Each Boolean flag getter from here on autoboxes one bit test of statisticsOptions, and its
     * setter goes through setClearStatisticsOption.
     */
    @Expose
    public Boolean getCollectProcessNotResponding() {
        return isStatisticsOptionSet(StatisticsOption.NON_RESPONDING_PROCESSES);
    }

    public void setCollectProcessNotResponding(final Boolean collectProcessNotResponding) {
        setClearStatisticsOption(StatisticsOption.NON_RESPONDING_PROCESSES, collectProcessNotResponding);
    }

    @Expose
    public Boolean getCollectProcessNetworkStatistics() {
        return isStatisticsOptionSet(StatisticsOption.PER_PROCESS_NETWORK);
    }

    public void setCollectProcessNetworkStatistics(final Boolean value) {
        setClearStatisticsOption(StatisticsOption.PER_PROCESS_NETWORK, value);
    }

    @Expose
    public Boolean getCollectProcessNetworkLatencyStatistics() {
        return isStatisticsOptionSet(StatisticsOption.PROCESS_NET_LATENCY);
    }

    public void setCollectProcessNetworkLatencyStatistics(final Boolean value) {
        setClearStatisticsOption(StatisticsOption.PROCESS_NET_LATENCY, value);
    }

    @Expose
    public Boolean getCollectProcessFileWriteStatistics() {
        return isStatisticsOptionSet(StatisticsOption.PROCESS_WRITE_STATS);
    }

    public void setCollectProcessFileWriteStatistics(final Boolean value) {
        setClearStatisticsOption(StatisticsOption.PROCESS_WRITE_STATS, value);
    }

    @Expose
    public Boolean getAllowThirdPartyLibraryUsage() {
        return isStatisticsOptionSet(StatisticsOption.ALLOW_THIRD_PARTY);
    }

    public void setAllowThirdPartyLibraryUsage(final Boolean allowThirdPartyUsage) {
        setClearStatisticsOption(StatisticsOption.ALLOW_THIRD_PARTY, allowThirdPartyUsage);
    }

    @Expose
    public Boolean getCollectFileAndFolderCounts() {
        return isStatisticsOptionSet(StatisticsOption.FOLDER_INFO);
    }

    /**
     * Writes FOLDER_INFO, the bit getCollectFileAndFolderTarget checks first; clearing it makes
     * the target read null whatever the two sub-flags hold.
     */
    public void setCollectFileAndFolderCounts(final Boolean collectProcessNotResponding) {
        setClearStatisticsOption(StatisticsOption.FOLDER_INFO, collectProcessNotResponding);
    }

    /**
     * Derived from three bits. With FOLDER_INFO clear the result is null; otherwise DESKTOP_ONLY
     * wins over PHYSICAL_DESKTOP_ONLY, and with neither set it is ALL_MACHINES. If both sub-flags
     * are set, the result is ALL_DESKTOPS.
     */
    @Expose
    public FolderCollectionTarget getCollectFileAndFolderTarget() {
        FolderCollectionTarget target = null;
        if (isStatisticsOptionSet(StatisticsOption.FOLDER_INFO)) {
            if (isStatisticsOptionSet(StatisticsOption.FOLDER_INFO_DESKTOP_ONLY)) {
                target = FolderCollectionTarget.ALL_DESKTOPS;
            } else if (isStatisticsOptionSet(StatisticsOption.FOLDER_INFO_PHYSICAL_DESKTOP_ONLY)) {
                target = FolderCollectionTarget.PHYSICAL_DESKTOPS;
            } else {
                target = FolderCollectionTarget.ALL_MACHINES;
            }
        }
        return target;
    }

    /**
     * Each case leaves at most one sub-flag set. Only ALL_MACHINES turns FOLDER_INFO on, so
     * ALL_DESKTOPS or PHYSICAL_DESKTOPS read back as chosen only while FOLDER_INFO is set, for
     * example through setCollectFileAndFolderCounts.
     */
    public void setCollectFileAndFolderTarget(final FolderCollectionTarget target) {
        if (target != null) {
            switch (target) {
                case ALL_DESKTOPS:
                    // Each flag change enters and leaves the monitor on its own, so this set and
                    // clear are two separate updates rather than one.
                    setStatisticsOption(StatisticsOption.FOLDER_INFO_DESKTOP_ONLY);
                    clearStatisticsOption(StatisticsOption.FOLDER_INFO_PHYSICAL_DESKTOP_ONLY);
                    break;
                case PHYSICAL_DESKTOPS:
                    clearStatisticsOption(StatisticsOption.FOLDER_INFO_DESKTOP_ONLY);
                    setStatisticsOption(StatisticsOption.FOLDER_INFO_PHYSICAL_DESKTOP_ONLY);
                    break;
                case ALL_MACHINES:
                    setStatisticsOption(StatisticsOption.FOLDER_INFO);
                    clearStatisticsOption(StatisticsOption.FOLDER_INFO_DESKTOP_ONLY);
                    clearStatisticsOption(StatisticsOption.FOLDER_INFO_PHYSICAL_DESKTOP_ONLY);
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled enum: " + target);
            }
        } else {
            // A null target clears both sub-flags but leaves FOLDER_INFO as it was, so with
            // FOLDER_INFO set the target then reads ALL_MACHINES.
            clearStatisticsOption(StatisticsOption.FOLDER_INFO_DESKTOP_ONLY);
            clearStatisticsOption(StatisticsOption.FOLDER_INFO_PHYSICAL_DESKTOP_ONLY);
        }
    }

    /**
     * Defaults to 0.2F until replaced; the setter stores any Float, null included.
     */
    @Expose
    public Float getTopProcessPercentThreshold() {
        return this.topProcessPercentThreshold;
    }

    public void setTopProcessPercentThreshold(final Float topProcessPercentThreshold) {
        this.topProcessPercentThreshold = topProcessPercentThreshold;
    }

    /**
     * Stored as a plain field rather than a mask bit, so unlike the flag getters this can return
     * null.
     */
    @Expose
    public Boolean getCollectProcessMetrics() {
        return this.collectProcessMetrics;
    }

    public void setCollectProcessMetrics(final Boolean collectProcessMetrics) {
        this.collectProcessMetrics = collectProcessMetrics;
    }

    @Expose
    public InspectionProfile getInspectionProfile() {
        // Only the ONLY_COLLECT_STATS_DURING_LOGINS bit decides the result; a clear bit, including
        // the zero start value, maps to CONTINUOUS.
        return isDriverOptionSet(DriverOption.ONLY_COLLECT_STATS_DURING_LOGINS) ? InspectionProfile.ONLY_WHEN_USERS_LOGGED_IN : InspectionProfile.CONTINUOUS;
    }

    /**
     * Null is rejected rather than mapped to a default. An enum constant not listed here falls to
     * default and leaves the bit unchanged.
     */
    public void setInspectionProfile(final InspectionProfile inspectionProfile) {
        if (inspectionProfile == null) {
            throw new IllegalArgumentException("profile cannot be null");
        }
        switch (inspectionProfile) {
            case CONTINUOUS:
                clearDriverOption(DriverOption.ONLY_COLLECT_STATS_DURING_LOGINS);
                break;
            case ONLY_WHEN_USERS_LOGGED_IN:
                setDriverOption(DriverOption.ONLY_COLLECT_STATS_DURING_LOGINS);
                break;
            default:
                break;

        }
    }

    /**
     * Raw access to the whole driver mask. Holding the monitor makes a value written by another
     * thread visible and keeps the 64-bit read from being split.
     */
    public long getDriverOptions() {
        this.driverOptionMonitor.enter();
        try {
            return this.driverOptions;
        } finally {
            this.driverOptionMonitor.leave();
        }
    }

    /**
     * Replaces every driver bit at once, including those behind the inspection profile, trace
     * route and DEX properties.
     */
    public void setDriverOptions(final long driverOptions) {
        this.driverOptionMonitor.enter();
        try {
            this.driverOptions = driverOptions;
        } finally {
            this.driverOptionMonitor.leave();
        }
    }

    /**
     * Raw access to the whole statistics mask, under the same monitor as the per-flag helpers.
     */
    public long getStatisticsOptions() {
        this.statOptionMonitor.enter();
        try {
            return this.statisticsOptions;
        } finally {
            this.statOptionMonitor.leave();
        }
    }

    /**
     * Overwrites every statistics bit, so all flag, folder target and browser properties change
     * together.
     */
    public void setStatisticsOptions(final long statisticsOptions) {
        this.statOptionMonitor.enter();
        try {
            this.statisticsOptions = statisticsOptions;
        } finally {
            this.statOptionMonitor.leave();
        }
    }

    /**
     * All six helpers share one pattern: enter the monitor, read or replace the mask with the
     * value the option computes, and leave in finally, so an exception from the option does not
     * keep the monitor held.
     */
    private boolean isStatisticsOptionSet(final StatisticsOption option) {
        this.statOptionMonitor.enter();
        try {
            return option.isSet(this.statisticsOptions);
        } finally {
            this.statOptionMonitor.leave();
        }
    }

    private void setStatisticsOption(final StatisticsOption option) {
        this.statOptionMonitor.enter();
        try {
            // The read-modify-write happens inside the monitor, so concurrent changes to different
            // bits of the same mask do not overwrite each other.
            this.statisticsOptions = option.set(this.statisticsOptions);
        } finally {
            this.statOptionMonitor.leave();
        }
    }

    private void clearStatisticsOption(final StatisticsOption option) {
        this.statOptionMonitor.enter();
        try {
            this.statisticsOptions = option.clear(this.statisticsOptions);
        } finally {
            this.statOptionMonitor.leave();
        }
    }

    private boolean isDriverOptionSet(final DriverOption option) {
        this.driverOptionMonitor.enter();
        try {
            return option.isSet(this.driverOptions);
        } finally {
            this.driverOptionMonitor.leave();
        }
    }

    private void setDriverOption(final DriverOption option) {
        this.driverOptionMonitor.enter();
        try {
            this.driverOptions = option.set(this.driverOptions);
        } finally {
            this.driverOptionMonitor.leave();
        }
    }

    private void clearDriverOption(final DriverOption option) {
        this.driverOptionMonitor.enter();
        try {
            this.driverOptions = option.clear(this.driverOptions);
        } finally {
            this.driverOptionMonitor.leave();
        }
    }

    @Expose
    public int getCallbackFrequencyMin() {
        return this.callbackFrequencyMin;
    }

    public void setCallbackFrequencyMin(final int callbackFrequencyMin) {
        this.callbackFrequencyMin = callbackFrequencyMin;
    }

    /**
     * Profile container collection is one more statistics bit, with the same null-as-false rule on
     * write.
     */
    @Expose
    public Boolean getCollectProfileContainerStatistics() {
        return isStatisticsOptionSet(StatisticsOption.PROFILE_CONTAINER);
    }

    public void setCollectProfileContainerStatistics(final Boolean value) {
        setClearStatisticsOption(StatisticsOption.PROFILE_CONTAINER, value);
    }

    @Expose
    public Set<String> getNetworkLatencyTestServers() {
        return this.networkLatencyTestServers;
    }

    /**
     * Keeps the caller's set as the raw field and builds a new HashSet without the markers, so the
     * caller's set is not modified. Example: {DNS, hostA, GATEWAY} gives networkLatencyTestServers
     * {hostA}, and both include getters return true. Null clears both fields, and both getters
     * then return false.
     */
    public void setNetworkLatencyTestServers(final Set<String> networkServers) {
        this.rawNetworkLatencyTestServers = networkServers;
        this.networkLatencyTestServers = this.rawNetworkLatencyTestServers != null ? new HashSet<>(this.rawNetworkLatencyTestServers) : null;
        if (this.networkLatencyTestServers != null) {
            this.networkLatencyTestServers.remove("DNS");
            this.networkLatencyTestServers.remove("GATEWAY");
        }
    }

    @Expose
    public boolean getIncludeDnsServersInLatencyTests() {
        // Reads the raw reference, so the answer follows later changes to the set the caller
        // passed in. Matching uses the set's contains, which for a HashSet is exact and
        // case-sensitive.
        return rawNetworkLatencyTestServers != null && rawNetworkLatencyTestServers.contains("DNS");
    }

    public boolean getIncludeGatewayInLatencyTests() {
        return rawNetworkLatencyTestServers != null && rawNetworkLatencyTestServers.contains("GATEWAY");
    }

    /**
     * Trace route switches live in driverOptions, so they are guarded by driverOptionMonitor and
     * overwritten by setDriverOptions.
     */
    @Expose
    public Boolean getCollectNetworkTraceRouteInformation() {
        return isDriverOptionSet(DriverOption.TRACEROUTE_ENABLED);
    }

    public void setCollectNetworkTraceRouteInformation(final Boolean value) {
        setClearDriverOption(DriverOption.TRACEROUTE_ENABLED, value);
    }

    @Expose
    public Boolean getCollectNetworkTraceRouteRDNSInformation() {
        return isDriverOptionSet(DriverOption.TRACEROUTE_RDNS_ENABLED);
    }

    public void setCollectNetworkTraceRouteRDNSInformation(final Boolean value) {
        setClearDriverOption(DriverOption.TRACEROUTE_RDNS_ENABLED, value);
    }

    @Expose
    public Set<Integer> getRemoteTraceRoutePorts() {
        return this.remoteTraceRoutePorts;
    }

    public void setRemoteTraceRoutePorts(final Set<Integer> remoteTraceRoutePorts) {
        this.remoteTraceRoutePorts = remoteTraceRoutePorts;
    }

    /**
     * The six login and logoff breakdown setters each touch only their own bit; setting a machine
     * or process variant does not set the general one.
     */
    @Expose
    public Boolean getCollectLoginBreakdownInformation() {
        return isStatisticsOptionSet(StatisticsOption.LOGIN_EVENT_BREAKDOWN);
    }

    public void setCollectLoginBreakdownInformation(final Boolean value) {
        setClearStatisticsOption(StatisticsOption.LOGIN_EVENT_BREAKDOWN, value);
    }

    @Expose
    public Boolean getCollectLoginBreakdownMachineInformation() {
        return isStatisticsOptionSet(StatisticsOption.LOGIN_EVENT_BREAKDOWN_MACHINE);
    }

    public void setCollectLoginBreakdownMachineInformation(final Boolean value) {
        setClearStatisticsOption(StatisticsOption.LOGIN_EVENT_BREAKDOWN_MACHINE, value);
    }

    @Expose
    public Boolean getCollectLoginBreakdownProcessInformation() {
        return isStatisticsOptionSet(StatisticsOption.LOGIN_EVENT_BREAKDOWN_PROCESS);
    }

    public void setCollectLoginBreakdownProcessInformation(final Boolean value) {
        setClearStatisticsOption(StatisticsOption.LOGIN_EVENT_BREAKDOWN_PROCESS, value);
    }

    @Expose
    public Boolean getCollectLogoffBreakdownInformation() {
        return isStatisticsOptionSet(StatisticsOption.LOGOFF_EVENT_BREAKDOWN);
    }

    public void setCollectLogoffBreakdownInformation(final Boolean value) {
        setClearStatisticsOption(StatisticsOption.LOGOFF_EVENT_BREAKDOWN, value);
    }

    @Expose
    public Boolean getCollectLogoffBreakdownMachineInformation() {
        return isStatisticsOptionSet(StatisticsOption.LOGOFF_EVENT_BREAKDOWN_MACHINE);
    }

    public void setCollectLogoffBreakdownMachineInformation(final Boolean value) {
        setClearStatisticsOption(StatisticsOption.LOGOFF_EVENT_BREAKDOWN_MACHINE, value);
    }

    @Expose
    public Boolean getCollectLogoffBreakdownProcessInformation() {
        return isStatisticsOptionSet(StatisticsOption.LOGOFF_EVENT_BREAKDOWN_PROCESS);
    }

    public void setCollectLogoffBreakdownProcessInformation(final Boolean value) {
        setClearStatisticsOption(StatisticsOption.LOGOFF_EVENT_BREAKDOWN_PROCESS, value);
    }

    /**
     * Builds a fresh set from the four per-browser bits on each call and returns null rather than
     * an empty set when none is set. BROWSER_INFO is not consulted.
     */
    @Expose
    public Set<BrowserType> getCollectBrowserMetrics() {
        Set<BrowserType> browsers = new HashSet<>();
        if (isStatisticsOptionSet(StatisticsOption.IE_BROWSER_INFO)) {
            browsers.add(BrowserType.IE);
        }
        if (isStatisticsOptionSet(StatisticsOption.EDGE_BROWSER_INFO)) {
            browsers.add(BrowserType.EDGE);
        }
        if (isStatisticsOptionSet(StatisticsOption.CHROME_BROWSER_INFO)) {
            browsers.add(BrowserType.CHROME);
        }
        if (isStatisticsOptionSet(StatisticsOption.FIREFOX_BROWSER_INFO)) {
            browsers.add(BrowserType.FIREFOX);
        }
        return !browsers.isEmpty() ? browsers : null;
    }

    /**
     * Clears all four browser bits and BROWSER_INFO first, so the call replaces rather than adds:
     * {CHROME} after {IE, EDGE} leaves only CHROME. BROWSER_INFO is never set again here, and a
     * null or empty set leaves every browser bit clear. A null element makes the switch throw
     * NullPointerException after the clears have run.
     */
    public void setCollectBrowserMetrics(final Set<BrowserType> browsers) {
        clearStatisticsOption(StatisticsOption.IE_BROWSER_INFO);
        clearStatisticsOption(StatisticsOption.EDGE_BROWSER_INFO);
        clearStatisticsOption(StatisticsOption.CHROME_BROWSER_INFO);
        clearStatisticsOption(StatisticsOption.FIREFOX_BROWSER_INFO);
        clearStatisticsOption(StatisticsOption.BROWSER_INFO);
        if (browsers != null) {
            for (BrowserType type : browsers) {
                switch (type) {
                    case IE:
                        setStatisticsOption(StatisticsOption.IE_BROWSER_INFO);
                        break;
                    case EDGE:
                        setStatisticsOption(StatisticsOption.EDGE_BROWSER_INFO);
                        break;
                    case CHROME:
                        setStatisticsOption(StatisticsOption.CHROME_BROWSER_INFO);
                        break;
                    case FIREFOX:
                        setStatisticsOption(StatisticsOption.FIREFOX_BROWSER_INFO);
                        break;
                    default:
                        throw new IllegalArgumentException("Unhandled enum: " + type);
                }
            }
        }
    }

    @Expose
    public Set<String> getCollectEventLogLogs() {
        return this.collectEventLogLogs;
    }

    public void setCollectEventLogLogs(final Set<String> collectEventLogLogs) {
        this.collectEventLogLogs = collectEventLogLogs;
    }

    @Expose
    public Set<String> getCollectEventLogTypes() {
        return this.collectEventLogTypes;
    }

    public void setCollectEventLogTypes(final Set<String> collectEventLogTypes) {
        this.collectEventLogTypes = collectEventLogTypes;
    }

    @Expose
    public Set<Integer> getCollectEventLogIds() {
        return this.collectEventLogIds;
    }

    public void setCollectEventLogIds(final Set<Integer> collectEventLogIds) {
        this.collectEventLogIds = collectEventLogIds;
    }

    /**
     * The machine health, local account, location and speed test switches are statistics bits with
     * the same null-as-false rule.
     */
    @Expose
    public Boolean getCollectMachineHealthInformation() {
        return isStatisticsOptionSet(StatisticsOption.MACHINE_HEALTH);
    }

    public void setCollectMachineHealthInformation(final Boolean value) {
        setClearStatisticsOption(StatisticsOption.MACHINE_HEALTH, value);
    }

    @Expose
    public Boolean getCollectLocalAccountInformation() {
        return isStatisticsOptionSet(StatisticsOption.LOCAL_ACCOUNTS);
    }

    public void setCollectLocalAccountInformation(final Boolean value) {
        setClearStatisticsOption(StatisticsOption.LOCAL_ACCOUNTS, value);
    }

    @Expose
    public Boolean getCollectMachineLocationInformation() {
        return isStatisticsOptionSet(StatisticsOption.MACHINE_LOCATION);
    }

    public void setCollectMachineLocationInformation(final Boolean value) {
        setClearStatisticsOption(StatisticsOption.MACHINE_LOCATION, value);
    }

    @Expose
    public Boolean getCollectMachineSpeedTestInformation() {
        return isStatisticsOptionSet(StatisticsOption.SPEEDTEST);
    }

    public void setCollectMachineSpeedTestInformation(final Boolean value) {
        setClearStatisticsOption(StatisticsOption.SPEEDTEST, value);
    }

    @Expose
    public Set<String> getSpeedTestIncludeFilters() {
        return this.speedTestIncludeFilters;
    }

    /**
     * Speed test include and exclude filters are stored as given; this class never checks them
     * against each other.
     */
    public void setSpeedTestIncludeFilters(final Set<String> speedTestIncludeFilters) {
        this.speedTestIncludeFilters = speedTestIncludeFilters;
    }

    @Expose
    public Set<String> getSpeedTestExcludeFilters() {
        return this.speedTestExcludeFilters;
    }

    public void setSpeedTestExcludeFilters(final Set<String> speedTestExcludeFilters) {
        this.speedTestExcludeFilters = speedTestExcludeFilters;
    }

    @Expose
    public Set<DayOfWeek> getSpeedTestDaysOfWeek() {
        return this.speedTestDaysOfWeek;
    }

    public void setSpeedTestDaysOfWeek(final Set<DayOfWeek> speedTestDaysOfWeek) {
        this.speedTestDaysOfWeek = speedTestDaysOfWeek;
    }

    /**
     * Converts to a Sunday-zero numbering. DayOfWeek.getValue runs from 1 for MONDAY to 7 for
     * SUNDAY, and SUNDAY is mapped to 0, so {SUNDAY, WEDNESDAY} gives {0, 3}. Returns a new set on
     * each call, or null when no days are stored.
     */
    public Set<Short> getSpeedTestDaysOfWeekRaw() {
        final Set<Short> rawSet = this.speedTestDaysOfWeek != null ? new HashSet<Short>(this.speedTestDaysOfWeek.size()) : null;
        if (this.speedTestDaysOfWeek != null) {
            for (final DayOfWeek day : this.speedTestDaysOfWeek) {
                rawSet.add((short) ((day == DayOfWeek.SUNDAY) ? 0 : day.getValue()));
            }
        }
        return rawSet;
    }

    /**
     * Inverse of the raw getter. values() lists MONDAY..SUNDAY at indexes 0..6, so 0 maps to index
     * 6 (SUNDAY) and n maps to n - 1, making 3 WEDNESDAY. A 7 also lands on SUNDAY; a value above
     * 7 or below 0 throws ArrayIndexOutOfBoundsException and a null element fails on unboxing,
     * both after the field was already replaced by a partly filled set.
     */
    public void setSpeedTestDaysOfWeekRaw(final Set<Short> daysOfWeeks) {
        this.speedTestDaysOfWeek = daysOfWeeks != null ? new HashSet<DayOfWeek>(daysOfWeeks.size()) : null;
        if (daysOfWeeks != null) {
            for (final Short dayOfWeek : daysOfWeeks) {
                this.speedTestDaysOfWeek.add(DayOfWeek.values()[dayOfWeek == 0 ? 6 : (dayOfWeek - 1)]);
            }
        }
    }

    @Expose
    public Short getSpeedTestStartMinOfDay() {
        return this.speedTestStartMinOfDay;
    }

    /**
     * No range check: any Short, or null, is stored as given; the same holds for the stop minute
     * and the check interval.
     */
    public void setSpeedTestStartMinOfDay(final Short speedTestStartMinOfDay) {
        this.speedTestStartMinOfDay = speedTestStartMinOfDay;
    }

    @Expose
    public Short getSpeedTestStopMinOfDay() {
        return this.speedTestStopMinOfDay;
    }

    public void setSpeedTestStopMinOfDay(final Short speedTestStopMinOfDay) {
        this.speedTestStopMinOfDay = speedTestStopMinOfDay;
    }

    @Expose
    public Short getSpeedTestCheckIntervalMins() {
        return speedTestCheckIntervalMins;
    }

    public void setSpeedTestCheckIntervalMins(final Short speedTestCheckIntervalMins) {
        this.speedTestCheckIntervalMins = speedTestCheckIntervalMins;
    }

    @Expose
    public String getOptimizationProfile() {
        return this.optimizationProfile;
    }

    /**
     * The profile name and its path and process lists are plain fields stored and returned as
     * given; nothing here validates or links them.
     */
    public void setOptimizationProfile(final String optimizationProfile) {
        this.optimizationProfile = optimizationProfile;
    }

    @Expose
    public Set<String> getOptimizationProfileExclusionPaths() {
        return this.optimizationProfileExclusionPaths;
    }

    public void setOptimizationProfileExclusionPaths(final Set<String> optimizationProfileExclusionPaths) {
        this.optimizationProfileExclusionPaths = optimizationProfileExclusionPaths;
    }

    @Expose
    public Set<String> getOptimizationProfileExclusionProcesses() {
        return this.optimizationProfileExclusionProcesses;
    }

    public void setOptimizationProfileExclusionProcesses(final Set<String> optimizationProfileExclusionProcesses) {
        this.optimizationProfileExclusionProcesses = optimizationProfileExclusionProcesses;
    }

    @Expose
    public Set<String> getOptimizationProfileRaiseProcesses() {
        return this.optimizationProfileRaiseProcesses;
    }

    public void setOptimizationProfileRaiseProcesses(final Set<String> optimizationProfileRaiseProcesses) {
        this.optimizationProfileRaiseProcesses = optimizationProfileRaiseProcesses;
    }

    @Expose
    public Set<String> getOptimizationProfileLowerProcesses() {
        return this.optimizationProfileLowerProcesses;
    }

    public void setOptimizationProfileLowerProcesses(final Set<String> optimizationProfileLowerProcesses) {
        this.optimizationProfileLowerProcesses = optimizationProfileLowerProcesses;
    }

    @Expose
    public Boolean getOptimizationProfileDisableMemoryTrimming() {
        return this.optimizationProfileDisableMemoryTrimming;
    }

    /**
     * Nullable Boolean, so reading it back can give null as well as true or false.
     */
    public void setOptimizationProfileDisableMemoryTrimming(final Boolean optimizationProfileDisableMemoryTrimming) {
        this.optimizationProfileDisableMemoryTrimming = optimizationProfileDisableMemoryTrimming;
    }

    @Expose
    public Boolean getOptimizationProfileActivityLogging() {
        return this.optimizationProfileActivityLogging;
    }

    public void setOptimizationProfileActivityLogging(final Boolean optimizationProfileActivityLogging) {
        this.optimizationProfileActivityLogging = optimizationProfileActivityLogging;
    }

    @Expose
    public Set<String> getOptimizationProfileTerminateProcesses() {
        return this.optimizationProfileTerminateProcesses;
    }

    public void setOptimizationProfileTerminateProcesses(final Set<String> optimizationProfileTerminateProcesses) {
        this.optimizationProfileTerminateProcesses = optimizationProfileTerminateProcesses;
    }

    public Boolean getDexEnabled() {
        return isDriverOptionSet(DriverOption.DEX_ENABLED);
    }

    public void setDexEnabled(final Boolean value) {
        setClearDriverOption(DriverOption.DEX_ENABLED, value);
    }

    @Expose
    public DexConfiguration getDexConfiguration() {
        return this.dexConfiguration;
    }

    /**
     * Stores the reference as given, null included.
     */
    public void setDexConfiguration(final DexConfiguration dexConfiguration) {
        this.dexConfiguration = dexConfiguration;
    }
}
