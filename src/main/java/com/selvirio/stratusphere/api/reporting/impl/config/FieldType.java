/*
 * Lists the value types a configured field can have: numbers, strings and timestamps.
 */
package com.selvirio.stratusphere.api.reporting.impl.config;

public enum FieldType {
      NUMERIC,
      STRING,
      TIMESTAMP;
    }
