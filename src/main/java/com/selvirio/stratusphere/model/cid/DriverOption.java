package com.selvirio.stratusphere.model.cid;

public enum DriverOption
{
    @Deprecated ALLOW_GLOBAL(0x01L, false, null),
    @Deprecated PROTECTION_ENABLED(0x02L, false, null),
    @Deprecated UDP_ENABLED(0x04L, false, null),
    @Deprecated ALLOW_OVERRIDE(0x08L, false, null),
    @Deprecated CHALLENGE_RESPONSE(0x10L, false, null),
    @Deprecated HEALTH_PROTECTION_HIGH(0x20L, false, null),
    @Deprecated HEALTH_PROTECTION_MEDIUM(0x40L, false, null),
    @Deprecated HEALTH_PROTECTION_LOW(0x80L, false, null),
    
    /**
     * This is declared before REPLAY_PROTECTION_ENABLED because an enum constant's arguments may
     * only refer to constants declared above it.
     */
    @Deprecated PROTOCOL_VERSION_2(0x1000L, false, null),
    @Deprecated REPLAY_PROTECTION_ENABLED(0x100L, false, new DriverOption[] { PROTOCOL_VERSION_2 }),
    @Deprecated DHCP_RELAY(0x200L, false, null),
    @Deprecated
    TCP_ENABLED(0x400L, false, null),
    ONLY_COLLECT_STATS_DURING_LOGINS(0x800L, false, null),
 
    DEBUG_LOGGING_ENABLED(0x2000L, false, null),
    @Deprecated
    DISPLAY_HEALTH_ICON( 0x4000L, false, null ),
    /**
     * CLEAR_CACHE is the only option with isOneTime set to true.
     */
    CLEAR_CACHE(0x8000L, true, null),
    SOFTWARE_UPDATE(0x10000L, false, null),
    /**
     * SOFTWARE_UPDATE is declared above AUTO_INSTALL because AUTO_INSTALL lists it as a
     * requirement.
     */
    AUTO_INSTALL(0x20000L, false, new DriverOption[] { SOFTWARE_UPDATE }),
    LOGIN_ROLLUP(0x40000L, false, null),
    TRACEROUTE_ENABLED(0x80000L, false, null),
    TRACEROUTE_RDNS_ENABLED(0x100000L, false, null),
    EVENT_LOG_ENABLED(0x200000L, false, null),
    MACHINE_GROUP_ON_UPDATE(0x400000L, false, null),
    DEX_ENABLED(0x800000L,false, null),
    DEX_EMOJIS_ENABLED(0x1000000L, false, null),

    /**
     * DEFAULT and ALL_V1 have no bit of their own, only requirements. DEFAULT.getBitValue(true) is
     * 0x1000 | 0x400 = 0x1400.
     */
    DEFAULT( 0x00L, false, new DriverOption[] { PROTOCOL_VERSION_2, TCP_ENABLED } ),
    ALL_V1( 0x00L, false, new DriverOption[] { ALLOW_GLOBAL,
        PROTECTION_ENABLED,
        UDP_ENABLED,
        ALLOW_OVERRIDE,
        CHALLENGE_RESPONSE,
        DEBUG_LOGGING_ENABLED,
        DISPLAY_HEALTH_ICON,TCP_ENABLED} );


    private final long bitValue;
    private final boolean isOneTime;
    private final DriverOption [] requires;

    DriverOption(long bitValue, boolean isOneTime, DriverOption [] requires)
    {
        this.bitValue = bitValue;
        this.isOneTime = isOneTime;
        this.requires = requires;
    }

    /**
     * Bit value of this driver option
     */
    public long getBitValue()
    {
        return getBitValue(false);
    }

    /**
     * This ORs in the requirements recursively. REPLAY_PROTECTION_ENABLED.getBitValue(true) is
     * 0x100 | 0x1000 = 0x1100. Without the flag, only the option's own bit is returned.
     */
    public long getBitValue(boolean includeRequirements)
    {
        long bitValue = this.bitValue;
        if (includeRequirements && getRequirements() != null)
        {
            for (DriverOption option: getRequirements())
            {
                bitValue |= option.getBitValue(includeRequirements);
            }
        }

        return bitValue;
    }

    public boolean isOneTime()
    {
        return isOneTime;
    }

    /**
     * @return the requires
     */
    public DriverOption[] getRequirements()
    {
        return requires;
    }

    /**
     * isSet checks specified bitValue to see if this driver option is set
     * @param	 value	 a numeric value of driver option bits
     */
    public boolean isSet(long value)
    {
        // Only the option's own bit is tested. For DEFAULT and ALL_V1 that bit is 0, so this is
        // always true.
        return (value & getBitValue()) == getBitValue();
    }

    /**
     * set sets bitValue to enable this driver option
     * @param	 value	 a numeric value of driver option bits
     */
    public long set(long value)
    {
        // Requirements are not added here, unlike StatisticsOption.set. For a zero-bit option, the
        // value is returned unchanged.
        return value | getBitValue();
    }

    /**
     * clear removes this driver option from bitValue
     * @param	 value	 a numeric value of driver option bits
     */
    public long clear(long value)
    {
        return value & ~getBitValue();
    }
}
