package com.selvirio.common.fam;

/**
 * Tells that the file monitor has started anew and that its watches must be asked for again.
 */
public class FileMonitoringRestartedEvent {
}
