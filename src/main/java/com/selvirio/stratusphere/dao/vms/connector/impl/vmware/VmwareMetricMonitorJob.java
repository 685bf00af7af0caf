/*
 * Quartz job that runs a VmwareMetricMonitor, never two executions of the same job detail at once.
 */
package com.selvirio.stratusphere.dao.vms.connector.impl.vmware;

import org.quartz.DisallowConcurrentExecution;

@DisallowConcurrentExecution
public class VmwareMetricMonitorJob extends AbstractConnectionInstanceMonitorJob<VmwareMetricMonitor>
{
}
