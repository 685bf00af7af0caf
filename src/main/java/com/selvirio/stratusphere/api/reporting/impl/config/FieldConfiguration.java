package com.selvirio.stratusphere.api.reporting.impl.config;

import java.util.Collection;

/**
 * A field a query can select, with its type and the table columns that provide it (read from the service configuration).
 */
public class FieldConfiguration {
    private String fieldName;
    private FieldType type;
    /**
     * The tables that can supply this field; the getter returns this same collection, so callers
     * share it.
     */
    private Collection<FieldTableConfiguration> tableConfiguration;

    public String getFieldName() {
        return fieldName;
    }

    public FieldType getType() {
        return type;
    }

    public Collection<FieldTableConfiguration> getTableConfiguration() {
        return tableConfiguration;
    }
}
