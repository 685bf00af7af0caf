package com.selvirio.stratusphere.api.reporting.model;

/**
 * Protobuf enum {@code Period}
 */
public enum Period
        implements com.google.protobuf.ProtocolMessageEnum {
    /**
     * <code>REPORT_PERIOD_UNKNOWN = 0;</code>
     */
    REPORT_PERIOD_UNKNOWN(0),
    /**
     * <pre>
     * Report period is in the last hour
     * </pre>
     *
     * <code>LAST_HOUR = 1;</code>
     */
    LAST_HOUR(1),
    /**
     * <pre>
     * Report period is in the last six hours
     * </pre>
     *
     * <code>LAST_SIX_HOURS = 2;</code>
     */
    LAST_SIX_HOURS(2),
    /**
     * <pre>
     * Report period is in the last 24 hours
     * </pre>
     *
     * <code>LAST_24_HOURS = 3;</code>
     */
    LAST_24_HOURS(3),
    /**
     * <pre>
     * Report period is Today
     * </pre>
     *
     * <code>TODAY = 4;</code>
     */
    TODAY(4),
    /**
     * <code>YESTERDAY = 5;</code>
     */
    YESTERDAY(5),
    /**
     * <pre>
     * Report period is in the last 7 days
     * </pre>
     *
     * <code>LAST_7_DAYS = 6;</code>
     */
    LAST_7_DAYS(6),
    /**
     * <code>PRIOR_7_DAYS = 7;</code>
     */
    PRIOR_7_DAYS(7),
    /**
     * <code>THIS_MONTH = 8;</code>
     */
    THIS_MONTH(8),
    /**
     * <code>LAST_MONTH = 9;</code>
     */
    LAST_MONTH(9),
    /**
     * Stands for a wire number outside 0 to 9, such as 12. It has no number of its own and is
     * never returned by forNumber.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>REPORT_PERIOD_UNKNOWN = 0;</code>
     */
    public static final int REPORT_PERIOD_UNKNOWN_VALUE = 0;
    /**
     * <pre>
     * Report period is in the last hour
     * </pre>
     *
     * <code>LAST_HOUR = 1;</code>
     */
    public static final int LAST_HOUR_VALUE = 1;
    /**
     * <pre>
     * Report period is in the last six hours
     * </pre>
     *
     * <code>LAST_SIX_HOURS = 2;</code>
     */
    public static final int LAST_SIX_HOURS_VALUE = 2;
    /**
     * <pre>
     * Report period is in the last 24 hours
     * </pre>
     *
     * <code>LAST_24_HOURS = 3;</code>
     */
    public static final int LAST_24_HOURS_VALUE = 3;
    /**
     * <pre>
     * Report period is Today
     * </pre>
     *
     * <code>TODAY = 4;</code>
     */
    public static final int TODAY_VALUE = 4;
    /**
     * <code>YESTERDAY = 5;</code>
     */
    public static final int YESTERDAY_VALUE = 5;
    /**
     * <pre>
     * Report period is in the last 7 days
     * </pre>
     *
     * <code>LAST_7_DAYS = 6;</code>
     */
    public static final int LAST_7_DAYS_VALUE = 6;
    /**
     * <code>PRIOR_7_DAYS = 7;</code>
     */
    public static final int PRIOR_7_DAYS_VALUE = 7;
    /**
     * <code>THIS_MONTH = 8;</code>
     */
    public static final int THIS_MONTH_VALUE = 8;
    /**
     * <code>LAST_MONTH = 9;</code>
     */
    public static final int LAST_MONTH_VALUE = 9;


    /**
     * Throws for UNRECOGNIZED, since -1 is only a marker and not a wire value. Every other
     * constant returns its declared number; for example, TODAY gives 4.
     */
    public final int getNumber() {
        if (this == UNRECOGNIZED) {
            throw new java.lang.IllegalArgumentException(
                    "Can't get the number of an unknown enum value.");
        }
        return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static Period valueOf(int value) {
        return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static Period forNumber(int value) {
        // Returns null, not UNRECOGNIZED, for any number outside 0 to 9, so callers must check for
        // null. The cases must stay in step with the VALUE constants above.
        switch (value) {
            case 0:
                return REPORT_PERIOD_UNKNOWN;
            case 1:
                return LAST_HOUR;
            case 2:
                return LAST_SIX_HOURS;
            case 3:
                return LAST_24_HOURS;
            case 4:
                return TODAY;
            case 5:
                return YESTERDAY;
            case 6:
                return LAST_7_DAYS;
            case 7:
                return PRIOR_7_DAYS;
            case 8:
                return THIS_MONTH;
            case 9:
                return LAST_MONTH;
            default:
                return null;
        }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<Period>
    internalGetValueMap() {
        return internalValueMap;
    }

    private static final com.google.protobuf.Internal.EnumLiteMap<
            Period> internalValueMap =
            new com.google.protobuf.Internal.EnumLiteMap<Period>() {
                // Used by the protobuf runtime to resolve parsed numbers; unknown numbers yield
                // null here.
                public Period findValueByNumber(int number) {
                    return Period.forNumber(number);
                }
            };

    public final com.google.protobuf.Descriptors.EnumValueDescriptor
    getValueDescriptor() {
        // Maps by ordinal, so the order of the constants must match the descriptor's value order.
        // For example, TODAY has ordinal 4 and picks the fifth value.
        return getDescriptor().getValues().get(ordinal());
    }

    public final com.google.protobuf.Descriptors.EnumDescriptor
    getDescriptorForType() {
        return getDescriptor();
    }

    public static final com.google.protobuf.Descriptors.EnumDescriptor
    getDescriptor() {
        // Index 5 is this enum's position among the top-level enum types in Reporting; it must
        // follow their declaration order.
        return Reporting.getDescriptor().getEnumTypes().get(5);
    }

    /**
     * Cached because values() allocates a fresh copy on every call.
     */
    private static final Period[] VALUES = values();

    public static Period valueOf(
            com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
        // Descriptors from another enum are rejected even when their index is in range.
        if (desc.getType() != getDescriptor()) {
            throw new java.lang.IllegalArgumentException(
                    "EnumValueDescriptor is not for this type.");
        }
        // Index -1 marks a descriptor built for a number this enum does not declare. Any other
        // index is used directly as an ordinal.
        if (desc.getIndex() == -1) {
            return UNRECOGNIZED;
        }
        return VALUES[desc.getIndex()];
    }

    private final int value;

    private Period(int value) {
        this.value = value;
    }
}
