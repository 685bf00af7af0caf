package com.selvirio.common.scheduler;

import java.util.Set;

import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

import com.selvirio.common.eventbus.AbstractEventBusUser;

/**
 * Base of the objects that schedule Quartz jobs.
 */
public abstract class AbstractSchedulerUser extends AbstractEventBusUser {

	private Scheduler scheduler;

	public Scheduler getScheduler() {
		return scheduler;
	}

	public void setScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
	}

	/**
	 * Schedules this object's jobs anew.
	 */
	protected abstract void rescheduleJobs();

	/**
	 * @return The keys of the jobs this object has scheduled; some may be null.
	 */
	protected abstract Set<JobKey> getScheduledJobs();

	/**
	 * Deletes this object's jobs from the scheduler.
	 */
	protected void unscheduleJobs() {
		Set<JobKey> keys = getScheduledJobs();
		if (scheduler == null || keys == null) {
			return;
		}
		for (JobKey key : keys) {
			if (key != null) {
				try {
					scheduler.deleteJob(key);
				}
				catch (SchedulerException e) {
					getLog().warn("Cannot delete job {}", key, e);
				}
			}
		}
	}

	@Override
	public void destroy() {
		unscheduleJobs();
		super.destroy();
	}
}
