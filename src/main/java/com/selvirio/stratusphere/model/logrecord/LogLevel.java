package com.selvirio.stratusphere.model.logrecord;

/**
 * 
 *This enum represents the severity level of a log record. Log levels used include: Fatal, Warn, Info
 * 
 *
 */
public enum LogLevel {
/**
 * Declared most severe first; reordering changes ordinal() and compareTo() results.
 */
FATAL, 

WARN, 

INFO;
}
