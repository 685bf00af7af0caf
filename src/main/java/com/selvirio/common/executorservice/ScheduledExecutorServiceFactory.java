/*
 * Creates the shared scheduled pool on first use, under the object's lock, and hands the same
 * instance to every caller until destroy drops it. The next call after destroy builds a new pool.
 */
package com.selvirio.common.executorservice;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.selvirio.objectbase.AbstractLoggingObject;

/**
 * Hands out the application's shared scheduled thread pool, created on first use.
 */
public class ScheduledExecutorServiceFactory extends AbstractLoggingObject {

	/**
	 * Read only when the pool is built, as is the name prefix, so a later change has no effect
	 * until after destroy.
	 */
	private int poolSize = 8;
	private String threadNamePrefix = "stratusphere";
	private ScheduledExecutorService scheduledExecutorService;

	public int getPoolSize() {
		return poolSize;
	}

	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	public String getThreadNamePrefix() {
		return threadNamePrefix;
	}

	public void setThreadNamePrefix(String threadNamePrefix) {
		this.threadNamePrefix = threadNamePrefix;
	}

	/**
	 * @return The shared pool.
	 */
	public synchronized ScheduledExecutorService getScheduledExecutorService() {
		if (scheduledExecutorService == null) {
			// The threads are daemons named prefix-N, such as stratusphere-0 and stratusphere-1,
			// so the pool never keeps the JVM alive.
			scheduledExecutorService = Executors.newScheduledThreadPool(poolSize,
					new ThreadFactoryBuilder().setNameFormat(threadNamePrefix + "-%d").setDaemon(true).build());
		}
		return scheduledExecutorService;
	}

	/**
	 * Stops the pool.
	 */
	public synchronized void destroy() {
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdownNow();
			scheduledExecutorService = null;
		}
	}
}
