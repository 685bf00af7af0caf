package com.selvirio.stratusphere.model.cid;

import java.util.Arrays;

public enum StatisticsOption
{
    FOLDER_INFO(0x01L),
    USER_HELPER_PROCESS(0x02L),
    PER_PROCESS_NETWORK(0x04L),
    PER_PROCESS_DISK(0x08L),
    MONITOR_INFO(0x10L),
    GPU_INFO(0x20L),
    BROWSER_INFO(0x40L),
    /**
     * The second argument names a prerequisite. Setting this option also sets BROWSER_INFO, and
     * clearing BROWSER_INFO clears this option.
     */
    IE_BROWSER_INFO(0x80L, BROWSER_INFO),
    CHROME_BROWSER_INFO(0x100L, BROWSER_INFO),
    PER_PROCESS_GRAPHICS(0x200L),
    NON_RESPONDING_PROCESSES(0x400L),
    LOGIN_EVENT_BREAKDOWN(0x800L),
    FOLDER_INFO_PHYSICAL_DESKTOP_ONLY(0x1000L, FOLDER_INFO),
    FOLDER_INFO_DESKTOP_ONLY(0x2000L, FOLDER_INFO),
    PROCESS_NET_LATENCY(0x4000L, PER_PROCESS_NETWORK),
    LOGIN_EVENT_BREAKDOWN_MACHINE(0x8000L),
    LOGIN_EVENT_BREAKDOWN_PROCESS(0x10000L),
    LOGIN_EVENT_BREAKDOWN_USE_OS_LOG(0x20000L),
    EDGE_BROWSER_INFO(0x40000L, BROWSER_INFO),
    MACHINE_HEALTH(0x80000L),
    MACHINE_LOCATION(0x100000L),
    LOCAL_ACCOUNTS(0x200000L),
    /**
     * Determines whether we should capture third party services.
     */
    ALLOW_THIRD_PARTY(0x400000L),
    /**
     * Enables the collection of zombie and dead process information and statistics
     */
    TRACK_ZOMBIE_PROCESSES(0x800000L),
    /**
     * Enables the capture of process write statistics.
     */
    PROCESS_WRITE_STATS(0x1000000L),
    FIREFOX_BROWSER_INFO(0x2000000L, BROWSER_INFO),
    /**
     * Enables capture of metrics from Speedtest
     */
    SPEEDTEST(0x4000000L),
    LOGOFF_EVENT_BREAKDOWN(0x8000000L),
    LOGOFF_EVENT_BREAKDOWN_MACHINE(0x10000000L),
    LOGOFF_EVENT_BREAKDOWN_PROCESS(0x20000000L),
    LOGOFF_EVENT_BREAKDOWN_USE_OS_LOG(0x40000000L),
    /**
     * Enables capture of metrics on Profile Containers
     */
    PROFILE_CONTAINER(0x80000000L);

    private final long bitValue;
    private final StatisticsOption [] requires;

    /**
     * Enum constants are single shared instances, so this flag is shared by every user of the
     * constant.
     */
    @Deprecated
    private boolean isCaptureAppProcessStatsEnabled;

    StatisticsOption(long bitValue)
    {
        // The cast passes null as the array itself, so requires is null, not empty. set and clear
        // check for that null.
        this(bitValue, (StatisticsOption[]) null);
    }

    StatisticsOption(long bitValue, StatisticsOption... requires)
    {
        this.bitValue = bitValue;
        this.requires = requires;
    }

    /**
     * Bit value of this statistics option
     */
    public long getBitValue()
    {
        return bitValue;
    }

    /**
     * @return the requires
     */
    private StatisticsOption[] getRequires()
    {
        return requires;
    }

    /**
     * isSet checks specified bitValue to see if this statistics option is set
     * @param	 value	 a numeric value of statistics option bits
     */
    public boolean isSet(long value)
    {
        return (value & getBitValue()) == getBitValue();
    }

    /**
     * set sets bitValue to enable this statistics option and the options it requires
     * @param	 value	 a numeric value of statistics option bits
     */
    public long set(long value)
    {
        // Prerequisites are set recursively. PROCESS_NET_LATENCY.set(0) gives 0x4000 | 0x04 =
        // 0x4004.
        long bitValue = value | getBitValue();
        if (getRequires() != null)
        {
            for (StatisticsOption option: getRequires())
            {
                bitValue = option.set(bitValue);
            }
        }

        return bitValue;
    }

    /**
     * clear removes this statistics option and the options requiring it from bitValue
     * @param	 value	 a numeric value of statistics option bits
     */
    public long clear(long value)
    {
        // This clears the option's own bit, then recursively clears every option that lists this
        // one as a prerequisite. BROWSER_INFO.clear(0x1C0) gives 0, since the IE and Chrome bits
        // go with it.
        long bitValue = value & ~getBitValue();
        for (StatisticsOption option : values())
        {
            // An index of zero or more means the option requires this one. Options with a null
            // requires list are skipped.
            int index = option.getRequires() != null ? Arrays.binarySearch(option.getRequires(), this) : -1;
            if (index >= 0)
            {
                // The recursion ends because a constant can only require constants declared above
                // it, so the requirements never form a cycle.
                bitValue = option.clear(bitValue);
            }
        }

        return bitValue;
    }

    @Deprecated
    public boolean isCaptureAppProcessStatsEnabled()
    {
        return isCaptureAppProcessStatsEnabled;
    }

    @Deprecated
    public void setCaptureAppProcessStatsEnabled(boolean captureAppProcessStatsEnabled)
    {
        this.isCaptureAppProcessStatsEnabled = captureAppProcessStatsEnabled;
    }
}
