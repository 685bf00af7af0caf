/*
 * Quartz job that rebuilds the system overview cache by clearing it and loading it again at once.
 * The cache is taken from the job's merged data map, keyed by the LoadingCache class name.
 */
package com.selvirio.stratusphere.api.overview.impl;

import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.Monitor;
import com.selvirio.objectbase.AbstractLoggingObject;
import com.selvirio.stratusphere.api.overview.om.SystemOverview;

import java.util.concurrent.ExecutionException;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * A scheduled job that refreshes the system overview cache
 *
 */
public class OverviewRefreshJob extends AbstractLoggingObject implements Job {

    /**
     * Static, so it is shared by every job instance in the JVM and overlapping runs are detected
     * even across instances.
     */
    private static final Monitor CONCURRENT_MONITOR = new Monitor();

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        // tryEnter does not block: a run that finds another one active returns immediately instead
        // of queueing.
        if (CONCURRENT_MONITOR.tryEnter()) {
            try {
                LoadingCache<Boolean, SystemOverview> systemOverviewCache = null;
                JobDataMap dataMap = jec.getMergedJobDataMap();
                if (dataMap != null) {
                    systemOverviewCache = (LoadingCache<Boolean, SystemOverview>) dataMap
                            .get(LoadingCache.class.getName());
                }
                // A missing cache fails the job; the finally block still releases the monitor.
                if (systemOverviewCache == null) {
                    throw new JobExecutionException(new IllegalStateException("Cache not available for refresh"));
                }
                try {
                    // Invalidating first and then reading key true forces a fresh load now, rather
                    // than leaving it to the next caller.
                    systemOverviewCache.invalidateAll();
                    systemOverviewCache.get(true);
                } catch (ExecutionException e) {
                    getLog().error("Failed to refresh overview cache", e);
                }
            } finally {
                CONCURRENT_MONITOR.leave();
            }
        } else {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Job is already active, doing nothing");
            }
        }
    }
}
