/*
 * Holds database schema names and one schema-qualified table name as shared string constants.
 */
package com.selvirio.stratusphere.db;

/**
 * Useful Constants for accessing database tables.
 */
public final class StratusphereDatabaseConstants {
    public static final String CONFIG_SCHEMA             = "tnt_config";
    public static final String AUDIT_SCHEMA              = "tnt_audit";
    /**
     * Prefixed with the config schema, so it resolves to tnt_config.virtualmanagementsystem.
     */
    public static final String VIRTUAL_MANAGEMENT_SYSTEM_TABLE = CONFIG_SCHEMA + ".virtualmanagementsystem";
}
