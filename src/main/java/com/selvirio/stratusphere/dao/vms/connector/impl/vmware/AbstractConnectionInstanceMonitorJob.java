package com.selvirio.stratusphere.dao.vms.connector.impl.vmware;

import com.selvirio.objectbase.AbstractLoggingObject;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Base implementation of a job that runs monitor objects.
 */
public class AbstractConnectionInstanceMonitorJob<T extends AbstractConnectionInstanceMonitor> extends AbstractLoggingObject implements Job {
	/**
	 * Key to the monitor object we are wired to in the Quartz data map.
	 */
	static final String MONITOR_MAP_KEY = AbstractConnectionInstanceMonitor.class.getName();

	/**
	 * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
	 */
	@Override
	public final void execute(JobExecutionContext jec) throws JobExecutionException {
		// Get the monitor and run it
		JobDataMap dataMap = jec.getMergedJobDataMap();
		// MONITOR_MAP_KEY is the base class name whatever T is, so any monitor subclass is stored
		// under the same key.
		T monitor = null;

		if (dataMap != null) {
			// The merged map includes trigger data as well as job data. The unchecked cast erases
			// to the monitor base type, so a wrong value type fails with ClassCastException.
			monitor = (T) dataMap.get(MONITOR_MAP_KEY);
		}

		if (monitor == null) {
			throw new JobExecutionException(new IllegalStateException("Monitor class not found"));
		}

		// The monitor runs on the Quartz worker thread.
		monitor.run();
	}
}
