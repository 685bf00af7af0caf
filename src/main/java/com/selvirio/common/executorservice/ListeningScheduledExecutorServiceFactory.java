package com.selvirio.common.executorservice;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

/**
 * Hands out the shared scheduled thread pool as a Guava {@link ListeningScheduledExecutorService}.
 */
public class ListeningScheduledExecutorServiceFactory extends ScheduledExecutorServiceFactory {

	private ListeningScheduledExecutorService listeningScheduledExecutorService;

	/**
	 * @return The shared pool, returning {@code ListenableFuture}s.
	 */
	public synchronized ListeningScheduledExecutorService getListeningScheduledExecutorService() {
		if (listeningScheduledExecutorService == null) {
			listeningScheduledExecutorService = MoreExecutors.listeningDecorator(getScheduledExecutorService());
		}
		return listeningScheduledExecutorService;
	}

	@Override
	public synchronized void destroy() {
		listeningScheduledExecutorService = null;
		super.destroy();
	}
}
