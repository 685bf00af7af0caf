/*
 * Supplies Short conversions so that the shared range parsing yields Short streams.
 */
package com.selvirio.stratusphere.dao.globalopts.impl.jdbc;

class ShortRangeFunction extends NumberRangeFunction<Short> {
    static final ShortRangeFunction INSTANCE = new ShortRangeFunction();

    @Override
    protected Short toValue(final Number num) {
        return num != null ? num.shortValue() : null;
    }

    @Override
    protected Short fromString(final String strValue) {
        // Short.parseShort rejects text outside -32768..32767 with NumberFormatException, and null
        // passes through as null.
        return strValue != null ? Short.parseShort(strValue) : null;
    }

}
