/*
 * Supplies Integer conversions so that the shared range parsing yields Integer streams.
 */
package com.selvirio.stratusphere.dao.globalopts.impl.jdbc;

class IntRangeFunction extends NumberRangeFunction<Integer> {

    static final IntRangeFunction INSTANCE = new IntRangeFunction();

    @Override
    protected Integer toValue(final Number num) {
        return num != null ? num.intValue() : null;
    }

    @Override
    protected Integer fromString(final String strValue) {
        // Non-numeric text makes Integer.parseInt throw NumberFormatException, and null passes
        // through as null.
        return strValue != null ? Integer.parseInt(strValue) : null;
    }

}
