/*
 * Checks that the started context has both tracking jobs registered in the Quartz scheduler.
 * Firing each job once must end with no job exception and leave the row counts of the active-users
 * and login-violations audit tables unchanged. One listener per job key collects any exception and
 * counts down a shared latch, so the test waits for both runs before comparing counts.
 */
package com.selvirio.stratusphere.active.users;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;


import org.junit.jupiter.api.Test;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.jdbc.core.JdbcTemplate;

import com.selvirio.stratusphere.StartedServer;

/**
 * The tracker schedules the user activity and violations jobs; without a licence each stops at the check.
 */
class ActiveUsersTrackerTest {

	@Test
	void schedulesBothJobsWhichStopAtTheLicenseCheck() throws Exception {
		// Fetching the tracker bean makes sure it exists before the job keys are looked up.
		StartedServer.bean("activeUsersTracker", ActiveUsersTracker.class);
		Scheduler scheduler = StartedServer.bean("scheduler", Scheduler.class);
		JdbcTemplate jdbc = StartedServer.jdbc();
		// Both counts are joined into one string such as 3/0, so a single comparison catches a
		// change in either table.
		String counts = "select (select count(*) from tnt_audit.activeusers) || '/' || (select count(*) from tnt_audit.login_violations)";
		String before = jdbc.queryForObject(counts, String.class);
		List<JobExecutionException> failures = new CopyOnWriteArrayList<>();
		CountDownLatch done = new CountDownLatch(2);
		for (Class<?> job : new Class<?>[] { UserActivityTrackerJob.class, UserViolationsJob.class }) {
			JobKey key = JobKey.jobKey(job.getSimpleName());
			assertTrue(scheduler.checkExists(key), key.toString());
			// The listener is added before the trigger so the run cannot finish unobserved; each
			// listener gets a name of its own, derived from its job key.
			scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
				@Override
				public String getName() {
					return "test-" + key.getName();
				}

				@Override
				public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
					if (e != null) {
						failures.add(e);
					}
					done.countDown();
				}
			}, KeyMatcher.keyEquals(key));
			scheduler.triggerJob(key);
		}
		// The latch needs two countdowns, one per job, within thirty seconds.
		assertTrue(done.await(30, TimeUnit.SECONDS));
		assertEquals(List.of(), failures);
		assertEquals(before, jdbc.queryForObject(counts, String.class));
	}
}
