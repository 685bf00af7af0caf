package com.selvirio.common.ung;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.selvirio.common.executorservice.ListeningScheduledExecutorServiceFactory;
import com.selvirio.objectbase.AbstractLoggingObject;

/**
 * Generates numbers until one is unique.
 *
 * @param <N> The type of the numbers.
 */
public abstract class AbstractUniqueNumberGeneratorImpl<N extends Number> extends AbstractLoggingObject {

	private ListeningScheduledExecutorServiceFactory listeningScheduledExecutorServiceFactory;

	public ListeningScheduledExecutorServiceFactory getListeningScheduledExecutorServiceFactory() {
		return listeningScheduledExecutorServiceFactory;
	}

	public void setListeningScheduledExecutorServiceFactory(ListeningScheduledExecutorServiceFactory listeningScheduledExecutorServiceFactory) {
		this.listeningScheduledExecutorServiceFactory = listeningScheduledExecutorServiceFactory;
	}

	/**
	 * @return A candidate number.
	 */
	protected abstract N getNumberImpl();

	/**
	 * @param number A candidate.
	 * @return Whether the candidate is not yet in use.
	 */
	protected abstract boolean isNumberUnique(N number);

	/**
	 * @return The executor the generation runs on.
	 */
	public ListeningExecutorService getListeningExecutorService() {
		return getListeningScheduledExecutorServiceFactory().getListeningScheduledExecutorService();
	}

	/**
	 * @return A number not yet in use.
	 */
	public ListenableFuture<N> getUniqueNumber() {
		return getListeningExecutorService().submit(() -> {
			N number = getNumberImpl();
			while (!isNumberUnique(number)) {
				number = getNumberImpl();
			}
			return number;
		});
	}
}
