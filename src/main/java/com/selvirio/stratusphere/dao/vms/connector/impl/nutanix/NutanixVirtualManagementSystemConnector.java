/*
 * Keeps one live connection per configured Nutanix management system and schedules a repeating
 * Quartz metric job for each system that answers. The connection cache, the list of scheduled job
 * keys and the two monitoring flags are shared state, and all of them are rebuilt in one place:
 * `initConnectionCache`. That rebuild runs on `init`, when an injected dependency is replaced,
 * when the management-system table changes, and when the watched properties file changes. Each job
 * receives the cache itself, not a single connection, so it reaches the same connection objects
 * that a later rebuild will destroy.
 */
package com.selvirio.stratusphere.dao.vms.connector.impl.nutanix;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Sets;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.selvirio.common.db.DatabaseDaoChangeEvent;
import com.selvirio.common.eventbus.EventBus;
import com.selvirio.common.properties.PropertiesChangeEvent;
import com.selvirio.common.properties.PropertiesUtil;
import com.selvirio.stratusphere.dao.node.NodeDao;
import com.selvirio.stratusphere.dao.vms.VirtualManagementSystemDao;
import com.selvirio.stratusphere.dao.vms.connector.AbstractVirtualManagementSystemConnector;
import com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.NutanixConnection;
import com.selvirio.stratusphere.model.vms.VirtualManagementSystem;
import com.selvirio.stratusphere.model.vms.VirtualManagementSystemType;
import com.selvirio.stratusphere.passwordutil.PasswordUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

public class NutanixVirtualManagementSystemConnector extends AbstractVirtualManagementSystemConnector {
	/**
	 * Builds connections lazily, one per management system. Invalidating an entry, whether singly
	 * or through `invalidateAll`, fires the removal listener below, which closes that connection.
	 */
	private final LoadingCache<VirtualManagementSystem, NutanixConnection> vmsConnectionCache = CacheBuilder
			.newBuilder()
			.removalListener(new RemovalListener<VirtualManagementSystem, NutanixConnection>() {

				@Override
				public void onRemoval(RemovalNotification<VirtualManagementSystem, NutanixConnection> rn) {
					try {
						// Close failures are only logged, so invalidation carries on for the
						// remaining entries.
						rn.getValue().destroy();
					} catch (IOException e) {
						getLog().warn("IOException on close for VMS " + rn.getKey().getName(), e);
					}
				}
			}).build(new CacheLoader<VirtualManagementSystem, NutanixConnection>() {
				@Override
				public NutanixConnection load(VirtualManagementSystem vms) throws Exception {
					// The stored administrator password is decrypted just before connecting.
					return new NutanixConnection(vms.getIpHostname(), vms.getPort(), vms.getEncrypted(),
							vms.getAdministratorName(),
							getPasswordUtil().decryptPassword(vms.getAdministratorPassword()).get());
				}
			});

	private VirtualManagementSystemDao virtualManagementSystemDao;
	private PasswordUtil passwordUtil;
	private PropertiesUtil propertiesUtil;
	private String propertiesFile;
	/**
	 * Volatile because setters and property reloads may write these flags on other threads than
	 * the one that reads them during a rebuild.
	 */
	private volatile boolean enableMetricMonitoring = true;
	private volatile boolean enableEventMonitoring = true;
	/**
	 * Holds the keys of jobs this connector scheduled. It is filled in `scheduleJob` and emptied
	 * in `unscheduleJobs`.
	 */
	private final Set<JobKey> activeJobs = Collections.synchronizedSet(Sets.newHashSet());
	private NodeDao nodeDao;

	public NodeDao getNodeDao() {
		return nodeDao;
	}

	/**
	 * Only replacing an existing value triggers a rebuild. The first injection, when the old value
	 * is null, does not, so initial wiring can happen in any order before `init`. The same pattern
	 * is used in the other dependency setters.
	 */
	public void setNodeDao(NodeDao nodeDao) {
		boolean rescheduleJobs = false;
		if (this.nodeDao != null) {
			rescheduleJobs = true;
		}
		this.nodeDao = nodeDao;
		if (rescheduleJobs) {
			rescheduleJobs();
		}
	}

	public PropertiesUtil getPropertiesUtil() {
		return propertiesUtil;
	}

	public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
		boolean rescheduleJobs = false;
		if (this.propertiesUtil != null) {
			rescheduleJobs = true;
		}
		this.propertiesUtil = propertiesUtil;
		if (rescheduleJobs) {
			rescheduleJobs();
		}
	}

	public String getPropertiesFile() {
		return propertiesFile;
	}

	public void setPropertiesFile(String propertiesFile) {
		boolean rescheduleJobs = false;
		if (this.propertiesFile != null) {
			rescheduleJobs = true;
		}
		this.propertiesFile = propertiesFile;
		if (rescheduleJobs) {
			rescheduleJobs();
		}
	}

	public boolean isEnableMetricMonitoring() {
		return enableMetricMonitoring;
	}

	public void setEnableMetricMonitoring(boolean enableMetricMonitoring) {
		this.enableMetricMonitoring = enableMetricMonitoring;
	}

	public boolean isEnableEventMonitoring() {
		return enableEventMonitoring;
	}

	public void setEnableEventMonitoring(boolean enableEventMonitoring) {
		this.enableEventMonitoring = enableEventMonitoring;
	}

	public PasswordUtil getPasswordUtil() {
		return passwordUtil;
	}

	public void setPasswordUtil(PasswordUtil passwordUtil) {
		this.passwordUtil = passwordUtil;
	}

	/**
	 * Rebuild failures here are logged and not rethrown, so the setter or event handler that
	 * called this still completes.
	 */
	protected void rescheduleJobs() {
		try {
			initConnectionCache();
		} catch (InterruptedException | ExecutionException e) {
			getLog().error("Failed to reinitialized connections on job rescheduling", e);
		}
	}

	public VirtualManagementSystemDao getVirtualManagementSystemDao() {
		return virtualManagementSystemDao;
	}

	public void setVirtualManagementSystemDao(VirtualManagementSystemDao virtualManagementSystemDao) {
		boolean rescheduleJobs = false;
		if (this.virtualManagementSystemDao != null) {
			rescheduleJobs = true;
		}
		this.virtualManagementSystemDao = virtualManagementSystemDao;
		if (rescheduleJobs) {
			rescheduleJobs();
		}
	}

	protected Set<JobKey> getScheduledJobs() {
		// A read-only view over the live synchronized set, so later scheduling changes are visible
		// through it.
		return Collections.unmodifiableSet(activeJobs);
	}

	public VirtualManagementSystemType getType() {
		return VirtualManagementSystemType.NUTANIX;
	}

	public void init() throws InterruptedException, ExecutionException {
		// Properties are read first so that the flags are current before connections are tested
		// and jobs are scheduled.
		initProperties();
		initConnectionCache();
	}
	
	@Override
	public void destroy() {
		super.destroy();
		// Runs after `super.destroy()`. Invalidation closes every cached connection through the
		// removal listener.
		vmsConnectionCache.invalidateAll();
	}

	private void initProperties() throws InterruptedException, ExecutionException {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Initializing properties from {}", getPropertiesFile());
		}
		// Without both a properties util and a file path, the flags keep their current values,
		// which start as true.
		if (getPropertiesUtil() != null && getPropertiesFile() != null) {
			boolean propsChanged = false;
			// A missing key defaults to "true". `parseBoolean` treats any other text except a
			// case-insensitive "true" as false.
			boolean enableEventMonitoring = Boolean
					.parseBoolean(getPropertiesUtil().getPropertiesValue(getPropertiesFile(),
							"enableEventMonitoring", "true"));
			boolean enableMetricMonitoring = Boolean
					.parseBoolean(getPropertiesUtil().getPropertiesValue(getPropertiesFile(),
							"enableMetricMonitoring", "true"));
			// The cache is rebuilt only when a flag actually changes value.
			propsChanged = this.enableEventMonitoring != enableEventMonitoring
					|| this.enableMetricMonitoring != enableMetricMonitoring;
			if (propsChanged) {
				this.enableEventMonitoring = enableEventMonitoring;
				this.enableMetricMonitoring = enableMetricMonitoring;
				if (getLog().isTraceEnabled()) {
					getLog().trace("Property values have changed, reinitializing");
				}
				initConnectionCache();
			}
		}
	}

	@Override
	protected void unscheduleJobs() {
		super.unscheduleJobs();
		// Clears the local key set after the base class unschedules, so no stale keys remain.
		activeJobs.clear();
	}
	
	/**
	 * Synchronized so that concurrent triggers, such as two DAO events, rebuild one after another.
	 * Jobs are stopped before connections are closed, so no job keeps using a destroyed
	 * connection.
	 */
	private synchronized void initConnectionCache() throws InterruptedException, ExecutionException {
		unscheduleJobs();
		vmsConnectionCache.invalidateAll();
		Collection<VirtualManagementSystem> nutanixVms = getVirtualManagementSystemDao()
				.getAll(VirtualManagementSystemType.NUTANIX).get();
		if (nutanixVms != null) {
			if (getLog().isTraceEnabled()) {
				getLog().trace("Initializing connection for {} Nutanix systems", nutanixVms.size());
			}
			for (VirtualManagementSystem vms : nutanixVms) {
				if (getLog().isTraceEnabled()) {
					getLog().trace("Initializing connection for VMS {}", vms.getName());
				}
				// Creates the connection through the loader. A failure while creating it
				// propagates as `ExecutionException`, which is outside the `try` block below.
				NutanixConnection conn = vmsConnectionCache.get(vms);
				try {
					// Only an `IOException` from this probe counts as an unreachable system.
					conn.getLicense(); // Test connection.
					if (enableMetricMonitoring) {
						scheduleMetricMonitoring(vms);
					}
				} catch (IOException e) {
					getLog().warn("Connection to VMS " + vms.getName() + " failed", e);
					// Drops and closes the failed connection, and no job is scheduled for this
					// system. The next rebuild tries again.
					vmsConnectionCache.invalidate(vms);
				}
			}
		}
	}

	private void scheduleMetricMonitoring(VirtualManagementSystem vms) {
		// A null or non-positive poll period means this system is never polled.
		if (vms.getMetricPollPeriodMin() != null && vms.getMetricPollPeriodMin() > 0) {
			// For example, a poll period of 5 minutes gives a trigger every 300 seconds.
			scheduleJob(vms, NutanixMetricJob.class, vms.getMetricPollPeriodMin() * 60); // 60 secs per min.
		}
	}

	private void scheduleJob(VirtualManagementSystem vms, Class<? extends AbstractNutanixJob> jobType,
			int intervalSecs) {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Scheduling job type {} for VMS {}, every {} minutes", jobType, vms.getName(),
					vms.getMetricPollPeriodMin());
		}
		try {
			JobDataMap dataMap = new JobDataMap();
			// Jobs look up their inputs by these class-name keys. The cache passed here is the
			// live instance, so jobs fetch connections from it at run time.
			dataMap.put(VirtualManagementSystem.class.getName(), vms);
			dataMap.put(LoadingCache.class.getName(), vmsConnectionCache);
			dataMap.put(PropertiesUtil.class.getName(), getPropertiesUtil());
			dataMap.put(String.class.getName(), getPropertiesFile());
			dataMap.put(NodeDao.class.getName(), getNodeDao());
			dataMap.put(EventBus.class.getName(), getEventBus());
			// The job and its trigger share one name, for example "NutanixMetricJob_lab1", in a
			// group named after this connector's class.
			String jobName = jobType.getSimpleName() + "_" + vms.getName();
			JobDetail jobDetail = JobBuilder.newJob(jobType).setJobData(dataMap)
					.withIdentity(jobName, getClass().getSimpleName()).build();
			Trigger jobTrigger = TriggerBuilder.newTrigger().withIdentity(jobName, getClass().getSimpleName())
					.withSchedule(SimpleScheduleBuilder.simpleSchedule()
							.withIntervalInSeconds(intervalSecs).repeatForever())
					.build();
			getScheduler().scheduleJob(jobDetail, jobTrigger);
			// The key is recorded only after Quartz accepts the job. A `SchedulerException` leaves
			// it out and is just logged.
			activeJobs.add(jobDetail.getKey());
			if (getLog().isTraceEnabled()) {
				getLog().trace("Currently {} active jobs", activeJobs.size());
			}
		} catch (SchedulerException e) {
			getLog().error("Failed to schedule job type " + jobType + " against VMS " + vms.getName(), e);
		}
	}

	@Subscribe
	@AllowConcurrentEvents
	public void daoTableChanged(DatabaseDaoChangeEvent event) throws InterruptedException, ExecutionException {
		// Changes to other DAO tables are ignored. Only sources that are a
		// `VirtualManagementSystemDao` or one of its subtypes cause a rebuild.
		if (VirtualManagementSystemDao.class.isAssignableFrom(event.getSource().getClass())) {
			if (getLog().isTraceEnabled()) {
				getLog().trace("Rebuilding connection map on VMS database change");
			}
			initConnectionCache();
		}
	}

	@Subscribe
	public void onPropertiesChange(PropertiesChangeEvent propChangeEvent) {
		// The configured path must equal the changed file's absolute path exactly as a string, so
		// a relative configured path never matches.
		if (getPropertiesFile() != null
				&& propChangeEvent.getPropertiesFile().getAbsolutePath().equals(getPropertiesFile())) {
			if (getLog().isDebugEnabled()) {
				getLog().debug("Reloading properties");
			}
			try {
				initProperties();
				// This rebuilds again even when `initProperties` has already rebuilt because a
				// flag changed.
				rescheduleJobs();
			} catch (InterruptedException | ExecutionException e) {
				getLog().error("Failed to reinitailize on property change", e);
			}
		}
	}
}
