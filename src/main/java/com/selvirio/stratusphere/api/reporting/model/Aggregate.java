package com.selvirio.stratusphere.api.reporting.model;

/**
 * Protobuf enum {@code Aggregate}
 */
public enum Aggregate
        implements com.google.protobuf.ProtocolMessageEnum {
    /**
     * <code>AGG_UNKNOWN = 0;</code>
     */
    AGG_UNKNOWN(0),
    /**
     * <code>AGG_AVG = 1;</code>
     */
    AGG_AVG(1),
    /**
     * <code>AGG_SUM = 2;</code>
     */
    AGG_SUM(2),
    /**
     * <code>AGG_MIN = 3;</code>
     */
    AGG_MIN(3),
    /**
     * <code>AGG_MAX = 4;</code>
     */
    AGG_MAX(4),
    /**
     * <code>AGG_COUNT = 5;</code>
     */
    AGG_COUNT(5),
    /**
     * <code>AGG_FIRST = 6;</code>
     */
    AGG_FIRST(6),
    /**
     * <code>AGG_LAST = 7;</code>
     */
    AGG_LAST(7),
    /**
     * Stands for a wire number outside 0 to 7; it has no number of its own.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>AGG_UNKNOWN = 0;</code>
     */
    public static final int AGG_UNKNOWN_VALUE = 0;
    /**
     * <code>AGG_AVG = 1;</code>
     */
    public static final int AGG_AVG_VALUE = 1;
    /**
     * <code>AGG_SUM = 2;</code>
     */
    public static final int AGG_SUM_VALUE = 2;
    /**
     * <code>AGG_MIN = 3;</code>
     */
    public static final int AGG_MIN_VALUE = 3;
    /**
     * <code>AGG_MAX = 4;</code>
     */
    public static final int AGG_MAX_VALUE = 4;
    /**
     * <code>AGG_COUNT = 5;</code>
     */
    public static final int AGG_COUNT_VALUE = 5;
    /**
     * <code>AGG_FIRST = 6;</code>
     */
    public static final int AGG_FIRST_VALUE = 6;
    /**
     * <code>AGG_LAST = 7;</code>
     */
    public static final int AGG_LAST_VALUE = 7;


    /**
     * Throws for UNRECOGNIZED, since -1 is only a marker and not a wire value.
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
    public static Aggregate valueOf(int value) {
        return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static Aggregate forNumber(int value) {
        // Returns null, not UNRECOGNIZED, for any number outside 0 to 7, so callers must check for
        // null.
        switch (value) {
            case 0:
                return AGG_UNKNOWN;
            case 1:
                return AGG_AVG;
            case 2:
                return AGG_SUM;
            case 3:
                return AGG_MIN;
            case 4:
                return AGG_MAX;
            case 5:
                return AGG_COUNT;
            case 6:
                return AGG_FIRST;
            case 7:
                return AGG_LAST;
            default:
                return null;
        }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<Aggregate>
    internalGetValueMap() {
        return internalValueMap;
    }

    private static final com.google.protobuf.Internal.EnumLiteMap<
            Aggregate> internalValueMap =
            new com.google.protobuf.Internal.EnumLiteMap<Aggregate>() {
                // Used by the protobuf runtime to resolve parsed numbers; unknown numbers yield
                // null.
                public Aggregate findValueByNumber(int number) {
                    return Aggregate.forNumber(number);
                }
            };

    public final com.google.protobuf.Descriptors.EnumValueDescriptor
    getValueDescriptor() {
        // Maps by ordinal, so the order of the constants must match the descriptor's value order.
        return getDescriptor().getValues().get(ordinal());
    }

    public final com.google.protobuf.Descriptors.EnumDescriptor
    getDescriptorForType() {
        return getDescriptor();
    }

    public static final com.google.protobuf.Descriptors.EnumDescriptor
    getDescriptor() {
        // Index 0 is this enum's position among the top-level enum types in Reporting; it must
        // follow their declaration order.
        return Reporting.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Cached because values() allocates a fresh copy on every call.
     */
    private static final Aggregate[] VALUES = values();

    public static Aggregate valueOf(
            com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
        if (desc.getType() != getDescriptor()) {
            throw new java.lang.IllegalArgumentException(
                    "EnumValueDescriptor is not for this type.");
        }
        // Index -1 marks a descriptor built for a number this enum does not declare.
        if (desc.getIndex() == -1) {
            return UNRECOGNIZED;
        }
        return VALUES[desc.getIndex()];
    }

    private final int value;

    private Aggregate(int value) {
        this.value = value;
    }
}
