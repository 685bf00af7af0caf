package com.selvirio.stratusphere.dao.vms.connector.impl.vmware;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.Monitor;
import com.selvirio.common.eventbus.AbstractEventBusUser;
import com.selvirio.common.eventbus.EventBus;
import com.selvirio.common.properties.PropertiesChangeEvent;
import com.selvirio.common.properties.PropertiesUtil;

import java.util.concurrent.ExecutionException;

/**
 * Base class for monitor objects which work off of a ConnectionInstance.
 */
abstract class AbstractConnectionInstanceMonitor extends AbstractEventBusUser implements Runnable {
	/**
	 * This is a map containing a Monitor object that will ensure only a single instance of the job runs at once.
	 */
	private static final LoadingCache<String, Monitor> JOB_MONITOR_CONCURRENCY_CACHE = CacheBuilder.newBuilder()
			.build(
					new CacheLoader<String, Monitor>() {

						// One Monitor per concrete subclass name, shared by every instance of that
						// subclass. Entries are never evicted, so each monitored class keeps its
						// Monitor for the life of the JVM.
						@Override
						public Monitor load(String aClassName) throws Exception {
							return new Monitor();
						}
					});

	/**
	 * The connection instance data object.
	 */
	private final ConnectionInstance ci;

	/**
	 * Helper util to do managed entity gyrations for me.
	 */
	private final ManagedEntityUtil managedEntityUtil;

	private final String propertiesFile;

	private final PropertiesUtil propertiesUtil;

	/**
	 * Create a new monitor configured to use the specified connection instance.
	 *
	 * @param ci
	 * 		the connection instance to use
	 */
	protected AbstractConnectionInstanceMonitor(ConnectionInstance ci, EventBus eventBus, PropertiesUtil propertiesUtil, String propertiesFile) {
		this.ci = ci;
		managedEntityUtil = new ManagedEntityUtil(ci);

		this.propertiesUtil = propertiesUtil;
		this.propertiesFile = propertiesFile;

		setEventBus(eventBus);

		// This runs from the base constructor, before any subclass field initializers or
		// constructor body. An override that reads subclass fields sees them unassigned here.
		initProperties();
	}

	protected void initProperties() {

	}

	/**
	 * @return the class of the job associated with this monitor implementation.
	 */
	protected abstract Class getJobClass();

	/**
	 * @return the connection instance object backing this monitor.
	 */
	protected ConnectionInstance getConnectionInstance() {
		return ci;
	}

	/**
	 * @return a ManagedEntityUtil object backed by the connection instance used in this monitor.
	 */
	protected ManagedEntityUtil getManagedEntityUtil() {
		return managedEntityUtil;
	}

	/**
	 * With AllowConcurrentEvents the bus may call this handler from several threads at once, so
	 * overrides of onPropertiesChangeImpl must tolerate overlapping calls.
	 */
	@Subscribe
	@AllowConcurrentEvents
	public void onPropertiesChange(PropertiesChangeEvent propChangeEvent) {
		// Only events for this monitor's own file pass, matched on the absolute path. A null
		// propertiesFile ignores every event.
		if (propertiesFile != null && propertiesFile.equals(propChangeEvent.getPropertiesFile().getAbsolutePath())) {
			onPropertiesChangeImpl(propChangeEvent);
		}
	}

	protected PropertiesUtil getPropertiesUtil() {
		return propertiesUtil;
	}

	protected String getPropertiesFile() {
		return propertiesFile;
	}

	/**
	 * By default a reload re-runs the same initialization as construction.
	 */
	protected void onPropertiesChangeImpl(PropertiesChangeEvent propChangeEvent) {
		initProperties();
	}

	@Override
	public final void run() {
		try {
			// The lock is per class, not per connection instance. With this enabled, monitors of
			// the same subclass on different connections also run one at a time.
			if (isPreventConcurrentExecution()) {
				try {
					// Blocks until any other instance of the same subclass leaves. Guava's Monitor
					// is reentrant for the same thread.
					JOB_MONITOR_CONCURRENCY_CACHE.get(getClass().getName()).enter();
				} catch (ExecutionException ex) {
					throw new RuntimeException("Failed to obtain class monitor", ex);
				}
			}
			runImpl();
		} finally {
			// This is evaluated again here, so an override must return the same value on both
			// calls. Leaving a Monitor the thread does not occupy throws
			// IllegalMonitorStateException.
			if (isPreventConcurrentExecution()) {
				try {
					JOB_MONITOR_CONCURRENCY_CACHE.get(getClass().getName()).leave();
				} catch (ExecutionException ex) {
					throw new RuntimeException("Failed to release class monitor, things might get weird...", ex);
				}
			}
		}
	}

	/**
	 * @return a boolean indicating if concurrent execution of runImpl() is prevented.  Default is false, override to enforce checking.
	 */
	protected boolean isPreventConcurrentExecution() {
		return false;
	}

	protected abstract void runImpl();
}
