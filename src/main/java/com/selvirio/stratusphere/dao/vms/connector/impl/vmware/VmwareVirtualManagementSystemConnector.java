/*
 * Keeps one ConnectionInstance per VMware management system record returned by the DAO, each with
 * recurring Quartz jobs that poll for events and metrics. Setting the password utility, executor
 * factory or DAO starts setup once all three are present, and clearing any of them tears
 * connections down. Setup runs as tasks on the executor, and recoverable failures are retried
 * after a delay that grows with each failure. DAO change events reconcile live connections against
 * the database by adding, restarting or dropping them. The three maps are read and changed under
 * ciMonitor, which setup tasks, event handlers and teardown all take.
 */
package com.selvirio.stratusphere.dao.vms.connector.impl.vmware;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Monitor;
import com.selvirio.common.db.DatabaseDaoChangeEvent;
import com.selvirio.common.executorservice.ListeningScheduledExecutorServiceFactory;
import com.selvirio.common.properties.PropertiesChangeEvent;
import com.selvirio.common.properties.PropertiesUtil;
import com.selvirio.stratusphere.dao.node.NodeDao;
import com.selvirio.stratusphere.dao.vms.VirtualManagementSystemDao;
import com.selvirio.stratusphere.dao.vms.connector.AbstractVirtualManagementSystemConnector;
import com.selvirio.stratusphere.model.vms.VirtualManagementSystem;
import com.selvirio.stratusphere.model.vms.VirtualManagementSystemType;
import com.selvirio.stratusphere.passwordutil.PasswordUtil;
import com.vmware.vim25.InvalidLogin;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.nio.file.FileSystem;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

public class VmwareVirtualManagementSystemConnector extends AbstractVirtualManagementSystemConnector {

    /**
     * Keyed by the VMS id cast to Integer; an entry exists from successful construction in a setup
     * task until tearDownConnection removes it.
     */
    private final Map<Integer, ConnectionInstance> vmsIdConnectionInstanceMap = new HashMap<>();
    /**
     * Quartz job keys per VMS id, put only after scheduling; the value is null when scheduling
     * failed.
     */
    private final Map<Integer, JobKey> eventMonitorJobMap = new HashMap<>();
    private final Map<Integer, JobKey> metricMonitorJobMap = new HashMap<>();
    /**
     * Futures of delayed retries from scheduleSetup, cancelled by stopPendingConnections; entries
     * are not removed when they finish.
     */
    private final Set<ScheduledFuture> pendingConnections = new HashSet<>();
    private VirtualManagementSystemDao virtualManagementSystemDao;
    private PasswordUtil passwordUtil;
    private PropertiesUtil propertiesUtil;
    private FileSystem fileSystem;
    private NodeDao nodeDao;
    /**
     * Guava Monitor is reentrant, so teardown helpers that enter it can be called from code
     * already holding it.
     */
    private final Monitor ciMonitor = new Monitor();
    // systems whose connection setup is scheduled, null standing for all of them
    private final Set<Integer> pendingSetupIds = Collections.synchronizedSet(new HashSet<Integer>());

    /**
     * Event job repeat interval in seconds, narrowed to int when the job is scheduled.
     */
    private long eventPollTimeSec = 30;
    /**
     * Read and connect timeouts are passed unchanged to every new ConnectionInstance.
     */
    private long readTimeout = 30000; // ms
    private long connectionTimeout = 30000; // ms

    private String propertiesFile;

    /**
     * Volatile because initProperties writes these while setup tasks read them on executor
     * threads; a change only affects connections set up afterwards.
     */
    private volatile boolean enableMetricMonitoring = true;
    private volatile boolean enableEventMonitoring = true;

    private ListeningScheduledExecutorServiceFactory listeningScheduledExecutorServiceFactory;

    public NodeDao getNodeDao() {
        return nodeDao;
    }

    public void setNodeDao(NodeDao nodeDao) {
        this.nodeDao = nodeDao;
    }

    public boolean isEnableMetricMonitoring() {
        return enableMetricMonitoring;
    }

    public FileSystem getFileSystem() {
        return fileSystem;
    }

    public void setFileSystem(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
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

    public String getPropertiesFile() {
        return propertiesFile;
    }

    public void setPropertiesFile(String propertiesFile) {
        this.propertiesFile = propertiesFile;
    }

    public PropertiesUtil getPropertiesUtil() {
        return propertiesUtil;
    }

    public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
        this.propertiesUtil = propertiesUtil;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
    }

    public long getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(long connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public PasswordUtil getPasswordUtil() {
        return passwordUtil;
    }

    /**
     * Each of the three dependency setters either triggers setup or teardown; setup does nothing
     * but log a warning until all three are non-null, so the order of injection does not matter.
     */
    public void setPasswordUtil(PasswordUtil passwordUtil) {
        this.passwordUtil = passwordUtil;
        if (this.passwordUtil != null) {
            setupConnections();
        } else {
            tearDownConnections();
        }
    }

    public long getEventPollTimeSec() {
        return eventPollTimeSec;
    }

    public void setEventPollTimeSec(long eventPollTimeSec) {
        this.eventPollTimeSec = eventPollTimeSec;
    }

    public ListeningScheduledExecutorServiceFactory getListeningScheduledExecutorServiceFactory() {
        return listeningScheduledExecutorServiceFactory;
    }

    public void setListeningScheduledExecutorServiceFactory(ListeningScheduledExecutorServiceFactory listeningScheduledExecutorServiceFactory) {
        this.listeningScheduledExecutorServiceFactory = listeningScheduledExecutorServiceFactory;
        if (this.listeningScheduledExecutorServiceFactory == null) {
            tearDownConnections();
        } else {
            setupConnections();
        }
    }

    public VirtualManagementSystemDao getVirtualManagementSystemDao() {
        return virtualManagementSystemDao;
    }

    /**
     * Clearing the DAO takes ciMonitor around teardown, unlike the other two setters; the monitor
     * is reentrant, so tearDownConnections entering it again is fine.
     */
    public void setVirtualManagementSystemDao(VirtualManagementSystemDao virtualManagementSystemDao) {
        this.virtualManagementSystemDao = virtualManagementSystemDao;
        if (this.virtualManagementSystemDao != null) {
            setupConnections();
        } else {
            ciMonitor.enter();
            try {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Tearing down connections as DAO has been set to null");
                }
                tearDownConnections();
            } finally {
                ciMonitor.leave();
            }
        }
    }

    /**
     * The same type is passed to the DAO when listing systems, so only records of this type get
     * connections.
     */
    public VirtualManagementSystemType getType() {
        return VirtualManagementSystemType.VMWARE_VC_2X;
    }

    /**
     * Counts map entries, so a connection whose monitoring jobs failed to schedule still counts as
     * active.
     */
    public int getActiveConnectionCount() {
        ciMonitor.enter();
        try {
            return vmsIdConnectionInstanceMap.size();
        } finally {
            ciMonitor.leave();
        }
    }

    /**
     * Delay is 30 seconds times one more than the incremented count: a fresh counter at 0 becomes
     * 1 and waits 60 s, the next failure 90 s, and a null counter (whole-list retry) waits 30 s.
     * The counter is shared across retries of one VMS, so delays keep growing. Adding the id to
     * pendingSetupIds is the guard: if a retry for the same id, or for all with null, is already
     * queued, add returns false and nothing new is scheduled.
     */
    private synchronized void scheduleSetup(final Exception e, final VirtualManagementSystem vms, final AtomicInteger errorCount) {

        int scheduleTime = 30 * (errorCount != null ? (errorCount.incrementAndGet() + 1) : 1);
        if (e != null) {
            getLog().error("Rescheduling setup in " + scheduleTime + " seconds on error " + errorCount + ", target: " + (vms != null ? vms.getName() : "all"), e);
        }
        // The cast id doubles as the key in pendingSetupIds.
        final Integer pendingId = vms != null ? (Integer) vms.getId() : null;
        if (getListeningScheduledExecutorServiceFactory() != null && pendingSetupIds.add(pendingId)) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Scheduling connection setup");
            }
            pendingConnections.add(
                    getListeningScheduledExecutorServiceFactory().getScheduledExecutorService().schedule(
                            new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (vms != null) {
                                            // The map is read when the retry fires, so
                                            // setupConnection compares against whatever instance
                                            // is current then.
                                            setupConnection(vms, vmsIdConnectionInstanceMap.get(vms.getId()), errorCount);
                                        } else {
                                            setupConnections();
                                        }
                                    } finally {
                                        // Removing in finally lets a later failure schedule a new
                                        // retry even if this one threw.
                                        pendingSetupIds.remove(pendingId);
                                    }
                                }
                            },
                            scheduleTime,
                            TimeUnit.SECONDS
                    )
            );
        } else if (getLog().isTraceEnabled()) {
            getLog().trace("Connection setup already pending");
        }
    }

    /**
     * Holds ciMonitor while blocking on the DAO query, and each system gets a fresh error counter
     * at 0. The returned futures complete when each connection task ends; a failed task's future
     * fails with the wrapped exception. A query failure logs and queues a single retry for all
     * systems after 30 seconds.
     */
    public Collection<ListenableFuture<?>> setupConnections() {
        final Collection<ListenableFuture<?>> setupResults = new ArrayList<>();

        ciMonitor.enter();
        try {
            if (getVirtualManagementSystemDao() != null && getListeningScheduledExecutorServiceFactory() != null && getPasswordUtil() != null) {
                try {
                    // A null list is treated as the database not yet being reachable and is
                    // skipped without a retry.
                    final List<VirtualManagementSystem> vmList = virtualManagementSystemDao.getAll(VirtualManagementSystemType.VMWARE_VC_2X).get();
                    if (vmList != null) {
                        if (getLog().isDebugEnabled()) {
                            getLog().debug("Establishing connections for " + vmList.size() + " directories");
                        }
                        for (VirtualManagementSystem vms : vmList) {
                            setupResults.add(setupConnection(vms, vmsIdConnectionInstanceMap.get(vms.getId()), new AtomicInteger(0)));
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Connection setup for VMS " + vms.getName() + " initiated");
                            }
                        }
                    } else if (getLog().isTraceEnabled()) {
                        getLog().trace("vmList is null, database connection likely not available yet");
                    }
                } catch (InterruptedException|ExecutionException|RuntimeException e) {
                    getLog().error("Failed to get list of VMS, rescheduling", e);
                    scheduleSetup(e, null, null);
                }
            } else {
                getLog().warn("All dependencies not met.  Cannot setup connections");
            }
        } finally {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Initiated connection setup");
            }
            ciMonitor.leave();
        }
        return setupResults;
    }

    /**
     * Runs asynchronously; the task waits for ciMonitor, so a caller that holds the monitor while
     * submitting delays it until the caller leaves. previousInstance is what the caller saw in the
     * map: if the map still holds that exact object the connection is considered current and the
     * task returns; any other live instance is torn down before a new one is built.
     */
    private ListenableFuture<?> setupConnection(final VirtualManagementSystem vms, final ConnectionInstance previousInstance, final AtomicInteger errorCount) {
        return getListeningScheduledExecutorServiceFactory().getListeningScheduledExecutorService().submit(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (getLog().isDebugEnabled()) {
                                getLog().debug("Initializing connection for VMS: " + vms.getName());
                            }
                            ciMonitor.enter();
                            try {
                                ConnectionInstance ci = vmsIdConnectionInstanceMap.get(vms.getId());

                                if (ci != null) {
                                    if (ci == previousInstance) {
                                        if (getLog().isDebugEnabled()) {
                                            getLog().debug("Active connection already found.");
                                        }
                                        return;
                                    } else {
                                        getLog().warn("VMS " + vms.getName() + " has active connection on setupConnection, closing");
                                        tearDownConnection(ci);
                                    }
                                }

                                // A system without an administrator password gets no connection at
                                // all, and any instance left in the map for it is torn down.
                                if (StringUtils.isNotEmpty(vms.getAdministratorPassword())) {
                                    Integer vmsId = (Integer) vms.getId();

                                    ci = new ConnectionInstance(getPropertiesUtil(), getPropertiesFile(), getVirtualManagementSystemDao(), getPasswordUtil(), vmsId, getConnectionTimeout(), getReadTimeout());
                                    if (getEventBus() != null) {
                                        // Registered on the event bus before being put in the map,
                                        // so it receives events from the moment it is live.
                                        getEventBus().register(ci);
                                    }
                                    vmsIdConnectionInstanceMap.put(vmsId, ci);

                                    if (getLog().isDebugEnabled()) {
                                        getLog().debug("Connection for VMS " + vms.getName() + " initialized");
                                    }

                                    if (isEnableEventMonitoring()) {
                                        // Passing previousInstance lets the new monitor resume
                                        // from the old instance's last check time and event key
                                        // instead of starting over.
                                        eventMonitorJobMap.put(vmsId, initializeEventMonitoring(ci, previousInstance));
                                    }

                                    // Metric polling needs both a poll period on the record and
                                    // the flag; a null period means no metric job.
                                    if (vms.getMetricPollPeriodMin() != null && isEnableMetricMonitoring()) {
                                        metricMonitorJobMap.put(vmsId, initializeMetricMonitoring(ci, previousInstance, vms.getMetricPollPeriodMin()));
                                    }


                                } else {
                                    getLog().warn("No password defined for administrator for VMS " + vms.getName() + ", nothing to do");
                                    if (ci != null) {
                                        tearDownConnection(ci);
                                        ci = null;
                                    }
                                }
                            } finally {
                                ciMonitor.leave();
                            }
                        } catch (InvalidLogin invalidLogin) {
                            throw new RuntimeException("Invalid authentication credentials for " + vms.getName(), invalidLogin);
                        } catch (MalformedURLException mue) {
                            throw new RuntimeException("Invalid connection URL for " + vms.getName(), mue);
                        } catch (RemoteException | InterruptedException | ExecutionException | RuntimeException re) {
                            // Every other failure queues a delayed retry with the same counter and
                            // still fails this future.
                            scheduleSetup(re, vms, errorCount);
                            throw new RuntimeException("Failed to setup connection to: " + vms.getName(), re);
                        }
                    }
                }
        );
    }

    /**
     * Job and trigger share the identity prefix plus VMS id in a group named after this class, and
     * the trigger repeats every secPeriod seconds forever. The monitor object travels to the job
     * through the JobDataMap. On any scheduling failure the error is logged and null returned,
     * which callers store as the job key.
     */
    private JobKey scheduleJob(String namePrefix, ConnectionInstance ci, AbstractConnectionInstanceMonitor monitor, int secPeriod) {
        JobKey jobKey = null;
        final JobDataMap dataMap = new JobDataMap();
        dataMap.put(AbstractConnectionInstanceMonitorJob.MONITOR_MAP_KEY, monitor);

        String name = null;
        try {
            name = namePrefix + ci.getVirtualManagementSystem().getId();

            final JobDetail evtMonitorJobDetail = JobBuilder.newJob(monitor.getJobClass())
                    .setJobData(dataMap)
                    .withIdentity(name, this.getClass().getSimpleName())
                    .build();
            final Trigger evtMonitorTrigger = TriggerBuilder
                    .newTrigger()
                    .withIdentity(name, this.getClass().getSimpleName())
                    .withSchedule(
                            SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(secPeriod).repeatForever()
                    )
                    .build();
            getScheduler().scheduleJob(evtMonitorJobDetail, evtMonitorTrigger);
            jobKey = evtMonitorJobDetail.getKey();
        } catch (SchedulerException|InterruptedException|ExecutionException e) {
            getLog().error("Failed to schedule job " + name, e);
        }
        return jobKey;
    }

    private JobKey initializeEventMonitoring(final ConnectionInstance ci, final ConnectionInstance previousInstance) {
        // Without a previous instance, checks start from now and the event key from 0, so only
        // events after connection are picked up.
        ci.setLastEventCheck(previousInstance != null ? previousInstance.getLastEventCheck() : Calendar.getInstance());
        ci.setMaxEventKey(previousInstance != null ? previousInstance.getMaxEventKey() : 0L);

        return scheduleJob("VmwareEventMonitor", ci, new VmwareEventMonitor(ci, getEventBus(), getPropertiesUtil(), getPropertiesFile()), (int) getEventPollTimeSec());
    }

    private JobKey initializeMetricMonitoring(final ConnectionInstance ci, final ConnectionInstance previousInstance, final Integer pollTimeMin) {
        ci.setLastMetricCheck(previousInstance != null ? previousInstance.getLastMetricCheck() : Calendar.getInstance());
        // The period is given in minutes and converted to seconds, e.g. 5 minutes gives a 300
        // second interval.
        return scheduleJob("VmwareMetricMonitor", ci, new VmwareMetricMonitor(ci, getEventBus(), getPropertiesUtil(), getPropertiesFile(), getNodeDao()), (int) pollTimeMin * 60);
    }

    /**
     * The map entry is removed even when the scheduler is missing or deletion fails, so a failed
     * stop is not retried.
     */
    private void stopJob(Serializable vmsId, Map<Integer, JobKey> jobMap, String jobName) {
        JobKey job = jobMap.get(vmsId);
        if (job != null) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Removing " + jobName + " job for VMS: " + vmsId);
            }
            try {
                if (getScheduler() != null) {
                    getScheduler().deleteJob(job);
                }
            } catch (SchedulerException e) {
                getLog().warn("Error stopping job " + jobName + " for VMS " + vmsId, e);
            }
            jobMap.remove(vmsId);
        } else if (getLog().isTraceEnabled()) {
            getLog().trace("No job found");
        }
    }

    /**
     * Jobs are stopped before logout so no monitor runs against a logged-out session. The map
     * entry is removed in finally, so a failed logout still drops the instance.
     */
    private void tearDownConnection(ConnectionInstance ci) {
        ciMonitor.enter();
        VirtualManagementSystem vms = null;
        try {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Tearing down connection for VMS: " + ci.getVirtualManagementSystem().getName());
            }
            vms = ci.getVirtualManagementSystem();

            stopJob(vms.getId(), eventMonitorJobMap, "monitoring");
            stopJob(vms.getId(), metricMonitorJobMap, "metric");

            ci.getServiceInstance().getServerConnection().logout();
        } catch (RemoteException|InterruptedException|ExecutionException|MalformedURLException e) {
            getLog().error("Failed to tear down connection to VMS: " + (vms != null ? vms.getName() : null));
        } finally {
            if (vms != null) {
                vmsIdConnectionInstanceMap.remove(vms.getId());
            }
            ciMonitor.leave();
        }
    }

    public void tearDownConnections() {
        ciMonitor.enter();
        try {
            // Copied first because tearDownConnection removes entries from the map while this loop
            // runs.
            final Collection<ConnectionInstance> ciCol = new ArrayList<>(vmsIdConnectionInstanceMap.values());
            if (getLog().isDebugEnabled()) {
                getLog().debug("Tearing down all connections");
            }
            for (ConnectionInstance ci : ciCol) {
                tearDownConnection(ci);
            }
            // Cancels with interruption any queued retries that have not finished, so they do not
            // recreate connections after teardown.
            stopPendingConnections();
        } finally {
            ciMonitor.leave();
        }
    }

    private void stopPendingConnections() {
        if (getLog().isDebugEnabled()) {
            getLog().debug("Cleaning up pending connections");
        }
        for (ScheduledFuture pendingConnection: pendingConnections) {
            if (!pendingConnection.isDone()) {
                pendingConnection.cancel(true);
            }
        }
    }

    /**
     * Connections and jobs are torn down before the parent class is destroyed.
     */
    @Override
    public void destroy() {
        tearDownConnections();
        super.destroy();
    }

    // Event Methods
    @Subscribe
    @AllowConcurrentEvents
    public void daoTableChanged(DatabaseDaoChangeEvent event) throws InterruptedException, ExecutionException {
        // Only changes coming from a VMS DAO trigger reconciliation; other table changes are
        // ignored.
        if (VirtualManagementSystemDao.class.isAssignableFrom(event.getSource().getClass())) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Notified of VMS database change: " + event + ", tearing down and re-initializing connections");
            }

            // The list is fetched before entering the monitor, so the DAO call does not block
            // other holders.
            Collection<VirtualManagementSystem> vmsCol = virtualManagementSystemDao.getAll(VirtualManagementSystemType.VMWARE_VC_2X).get();

            if (getLog().isTraceEnabled()) {
                getLog().trace("Now " + vmsCol.size() + " VMS in system");
            }

            ciMonitor.enter();
            try {
                // Snapshot of ids connected now; each id found in the database is removed from it,
                // and whatever is left after the loop belongs to deleted records.
                Set<Integer> existingConnectionSet = new HashSet<>(vmsIdConnectionInstanceMap.keySet());
                for (VirtualManagementSystem vms : vmsCol) {
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Determining of VMS " + vms.getName() + " is already known");
                    }
                    try {
                        if (existingConnectionSet.contains(vms.getId())) {
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("VMS " + vms.getName() + " is currently being monitored, determining if server info has changed");
                            }
                            ConnectionInstance ci = vmsIdConnectionInstanceMap.get(vms.getId());
                            // A connection is restarted only when the hash of the record's server
                            // details differs from the one the instance was built with.
                            Integer newServerInfo = ConnectionInstance.createServerInfoHashCode(vms);

                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Old server info: " + ci.getServerInfoHashCode() + ", new " + newServerInfo);
                            }

                            if (!newServerInfo.equals(ci.getServerInfoHashCode())) {
                                if (getLog().isTraceEnabled()) {
                                    getLog().trace("Server info changed, restarting monitoring");
                                }
                                tearDownConnection(ci);
                                // Passing null as the previous instance means the new monitors
                                // start fresh rather than resuming the old event key and check
                                // time. The submitted task only runs after this handler leaves the
                                // monitor.
                                setupConnection(vms, null, new AtomicInteger());
                            } else {
                                if (getLog().isTraceEnabled()) {
                                    getLog().trace("Server info unchanged, existing monitoring will continue");
                                }
                            }
                        } else {
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("VMS is not currently monitored, will be");
                            }
                            setupConnection(vms, null, new AtomicInteger());
                        }
                    } finally {
                        existingConnectionSet.remove(vms.getId());
                    }
                }

                if (getLog().isTraceEnabled()) {
                    getLog().trace(existingConnectionSet.size() + " VMS currently monitored but no longer exist, tearing down connections");
                }
                for (Integer id : existingConnectionSet) {
                    tearDownConnection(vmsIdConnectionInstanceMap.get(id));
                }
            } finally {
                ciMonitor.leave();
            }
        }
    }

    /**
     * The event file's absolute path is compared with the configured string, so the configured
     * path must be absolute for a reload to happen.
     */
    @Subscribe
    public void onPropertiesChange(PropertiesChangeEvent propChangeEvent) {
        if (getPropertiesFile() != null && propChangeEvent.getPropertiesFile().getAbsolutePath().equals(getPropertiesFile())) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Reloading properties");
            }
            initProperties();
        }
    }

    /**
     * Missing keys default to "true"; Boolean.parseBoolean turns any value other than a
     * case-insensitive "true" into false. Jobs already running are left as they are.
     */
    public void initProperties() {
        if (getLog().isDebugEnabled()) {
            getLog().debug("Initializing properties");
        }
        if (getPropertiesUtil() != null && getPropertiesFile() != null) {
            enableEventMonitoring = Boolean.parseBoolean(getPropertiesUtil().getPropertiesValue(getPropertiesFile(), "enableEventMonitoring", "true"));
            enableMetricMonitoring = Boolean.parseBoolean(getPropertiesUtil().getPropertiesValue(getPropertiesFile(), "enableMetricMonitoring", "true"));
        }
    }

    /**
     * Setup is asynchronous, so the new jobs may not exist yet when this returns.
     */
    protected void rescheduleJobs() {
        tearDownConnections();
        setupConnections();
    }

    /**
     * Returns a snapshot taken under the monitor; if a job failed to schedule, its null key ends
     * up as a null element.
     */
    protected Set<JobKey> getScheduledJobs() {
        final Set<JobKey> activeJobs = new HashSet<>();
        ciMonitor.enter();
        try {
            activeJobs.addAll(metricMonitorJobMap.values());
            activeJobs.addAll(eventMonitorJobMap.values());
        } finally {
            ciMonitor.leave();
        }
        return activeJobs;
    }
}
