/*
 * Turns JSON inspection report files into maps and passes them on through a bounded queue. init
 * reads settings, rebuilds the queue while keeping pending reports, asks over the event bus for
 * the report directory and two marker files to be monitored, and schedules a Quartz job that
 * drains the queue every 60 seconds. File creation events aimed at this reader are parsed only
 * while the batch marker exists and the upgrade marker does not, and the file is then deleted
 * unless the queue stayed full or the wait was interrupted. Property changes swap the markers and
 * reload one flag; a monitoring restart reruns init.
 */
package com.selvirio.stratusphere.data.inspection.reader.impl;

import com.google.common.collect.Sets;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.Monitor;
import com.selvirio.common.eventbus.EventBus;
import com.selvirio.common.fam.FileEvent;
import com.selvirio.common.fam.FileMonitoringRestartedEvent;
import com.selvirio.common.fam.MonitorFileEvent;
import com.selvirio.common.json.MapJsonProvider;
import com.selvirio.common.properties.PropertiesChangeEvent;
import com.selvirio.common.properties.PropertiesUtil;
import com.selvirio.common.scheduler.AbstractSchedulerUser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

public class FamInspectionReportFileReader extends AbstractSchedulerUser {

    /**
     * Constant for how often a job is executed to retrieve inspection reports
     * from the queue of parsed inspection reports for use by any interested
     * receivers.
     */
    static final int QUEUE_WORKER_INTERVAL_SEC = 60;

    /**
     * Overwritten by init from the misprocessedReportDirectory property; failed files are moved
     * here only when it is non-empty and moveMisprocessed is true.
     */
    private String misprocessedReportDirectory;
    /**
     * Volatile because file events may be handled on several threads at once while a property
     * change rewrites it.
     */
    private volatile boolean moveMisprocessed = false;
    private String propertiesFile;
    private MapJsonProvider mapJsonProvider;
    /**
     * Fair bounded queue between the parsing threads and the worker job; init replaces it, so the
     * job must be rescheduled to receive the new reference.
     */
    private BlockingQueue<Map<String,?>> parsedReportQueue;
    private PropertiesUtil propertiesUtil;
    private File batchProcessMarkerFile;
    private File upgradeMarkerFile;
    private final AtomicInteger activeGsonParse = new AtomicInteger();
    private final Monitor initMonitor = new Monitor();
    private final Monitor gsonParseMonitor = new Monitor();
    private final Monitor.Guard gsonParseMonitorGuard = new Monitor.Guard(gsonParseMonitor) {
        @Override
        public boolean isSatisfied() {
            // Entry is allowed while fewer than twice the available processors are counted; with 4
            // processors, enterWhen waits once 8 are counted.
            return activeGsonParse.get() < (Runtime.getRuntime().availableProcessors()*2);
        }
    };
    /**
     * Key of the latest worker job, set by rescheduleJobs and reported by getScheduledJobs.
     */
    private JobKey queueWorkerKey;

    public void setMisprocessedReportDirectory(String misprocessedReportDirectory) {
        this.misprocessedReportDirectory = misprocessedReportDirectory;
    }

    public PropertiesUtil getPropertiesUtil() {
        return propertiesUtil;
    }

    /**
     * Setting a non-null util runs init, which only logs a warning until the event bus and
     * scheduler are also present.
     */
    public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
        this.propertiesUtil = propertiesUtil;
        if (getPropertiesUtil() != null) {
            init();
        }
    }

    public String getPropertiesFile() {
        return propertiesFile;
    }

    public void setPropertiesFile(String propertiesFile) {
        this.propertiesFile = propertiesFile;
    }

    public MapJsonProvider getMapJsonProvider() {
        return mapJsonProvider;
    }

    public void setMapJsonProvider(MapJsonProvider mapJsonProvider) {
        this.mapJsonProvider = mapJsonProvider;
    }

    /**
     * Parse the given report file and queue the resulting map, returning
     * whether or not the file should be preserved by the calling process.
     * A file is preserved if it could not be queued in time or the wait
     * was interrupted; files that fail to parse are not preserved.
     *
     * @param jsonFile Path to the JSON file to read
     *
     * @return Whether or not the file should be preserved
     */
    private boolean parseFile(File jsonFile) {
        boolean preserveFile = false;
        InputStream is = null;
        InputStream bis = null;

        try {
            if (getMapJsonProvider() != null) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Converting JSON file to map with provider: {}", getMapJsonProvider());
                }

                Map<String, ?> jsonMap = null;
                try {
                    // The monitor stays held through opening and parsing the file and is left in
                    // the finally block below.
                    gsonParseMonitor.enterWhen(gsonParseMonitorGuard);
                    activeGsonParse.incrementAndGet();
                    bis = IOUtils.toBufferedInputStream(is = FileUtils.openInputStream(jsonFile));
                    jsonMap = getMapJsonProvider().toMap(bis);
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Map of size {} created", jsonMap.size());
                    }
                } finally {
                    gsonParseMonitor.leave();
                    activeGsonParse.decrementAndGet();
                }
                // offer waits up to 10 seconds for space; if the queue stays full, for example at
                // 100 entries with the worker not draining, it returns false and the file is kept.
                // A null map also fails here, as the queue rejects null with NullPointerException,
                // which the generic catch handles.
                preserveFile = !parsedReportQueue.offer(jsonMap, 10000, TimeUnit.MILLISECONDS);
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Added map to queue, size now: " + parsedReportQueue.size());
                }
            } else {
                // preserveFile stays false, so the caller deletes the file unprocessed.
                getLog().warn("No JSON provider found, cannot do anything with file");
            }
        } catch (InterruptedException e) {
            getLog().warn("Interrupted adding file to queue");
            preserveFile = true;
        } catch (Exception e) {
            getLog().error("Failed to convert JSON file to map", e);
            // moveFileToDirectory is told not to create the directory, so it must already exist.
            // preserveFile stays false: after a successful move the caller's delete finds nothing,
            // otherwise it removes the file.
            if (StringUtils.isNotEmpty(misprocessedReportDirectory) && moveMisprocessed) {
                try {
                    FileUtils.moveFileToDirectory(jsonFile, new File(misprocessedReportDirectory), false);
                } catch (IOException moveException) {
                    getLog().warn("Failed to move file " + jsonFile + " to misprocessed directory " + misprocessedReportDirectory, moveException);
                }
            }
        } finally {
            if (bis != null) {
                IOUtils.closeQuietly(bis);
            }
            if (is != null) {
                IOUtils.closeQuietly(is);
            }
        }
        return preserveFile;
    }

    /**
     * Reruns init so the monitoring requests are posted again; this also rebuilds the queue and
     * reschedules the worker job.
     */
    @Subscribe
    public void onFamReloadEvent(FileMonitoringRestartedEvent evt) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Re-intializing monitoring on FAM reload");
        }
        init();
    }

    /**
     * May run on several threads at once. Only events whose target is this reader and whose change
     * is CREATED are handled.
     */
    @Subscribe
    @AllowConcurrentEvents
    public void onInspectionReportFileEvent(FileEvent fileEvent) {
        if (fileEvent.getTarget() == this) {
            switch (fileEvent.getChange()) {
                case CREATED:
                    // Batch processing is on only while the batch marker exists; creation of the
                    // marker itself is skipped so it is never parsed or deleted.
                    if (batchProcessMarkerFile != null && batchProcessMarkerFile.exists() && !fileEvent.getFile().equals(batchProcessMarkerFile)) {
                        // A null upgrade marker, or one that exists, leaves the file untouched on
                        // disk.
                        if (upgradeMarkerFile != null && !upgradeMarkerFile.exists()) {
                            boolean saveFile = false;
                            try {
                                if (getLog().isTraceEnabled()) {
                                    getLog().trace("Inspection report file created: " + fileEvent);
                                }
                                // The file may have vanished between the event and this handler;
                                // saveFile stays false and the delete is then a no-op.
                                if (fileEvent.getFile().exists()) {
                                    saveFile = parseFile(fileEvent.getFile());
                                } else {
                                    getLog().warn("Cannot process file {}, has been removed", fileEvent.getFile());
                                }
                            } finally {
                                // Runs in finally so the file is removed even if an error escapes
                                // parseFile; only a true result from parseFile keeps it.
                                if (!saveFile) {
                                    if (getLog().isTraceEnabled()) {
                                        getLog().trace("Removing file {}", fileEvent.getFile());
                                    }
                                    fileEvent.getFile().delete();
                                } else if (getLog().isTraceEnabled()) {
                                    getLog().trace("Preserving file {}", fileEvent.getFile());
                                }
                            }
                        } else if (getLog().isTraceEnabled() && !fileEvent.getFile().equals(upgradeMarkerFile)) {
                            getLog().trace("Ignoring report file, upgrade in process");
                        }
                    } else if (getLog().isTraceEnabled() && !fileEvent.getFile().equals(batchProcessMarkerFile)) {
                        getLog().trace("Batch processing is not enabled, ignoring file: {}", fileEvent.getFile());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Subscribe
    public void onPropertyChange(PropertiesChangeEvent evt) {
        // Reacts only to CHANGED events for this reader's file; the event's absolute path is
        // compared with the configured string, so a relative configured path never matches.
        if (StringUtils.isNotEmpty(getPropertiesFile()) && evt.getChange() == PropertiesChangeEvent.PropertiesChange.CHANGED && evt.getPropertiesFile().getAbsolutePath().equals(getPropertiesFile())) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Properties changed: " + evt.getProperties());
            }

            String fileName = getPropertiesUtil().getPropertiesValue(getPropertiesFile(), "enableBatchProcessingFile", "/opt/tnt/var/backend/reports/.batch");
            // A new monitor request is posted only when the configured path differs from the
            // current marker's absolute path.
            if (!StringUtils.equals(fileName, batchProcessMarkerFile != null ? batchProcessMarkerFile.getAbsolutePath() : null)) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Batch processing file changed to: {}", fileName);
                }

                batchProcessMarkerFile = new File(fileName);
                getEventBus().post(new MonitorFileEvent(this,
                        batchProcessMarkerFile.getParent(),
                        batchProcessMarkerFile.getName()));
            }

            fileName = getPropertiesUtil().getPropertiesValue(getPropertiesFile(), "upgradeStartedFile", "/dev/shm/.upgrade");
            if (!StringUtils.equals(fileName, upgradeMarkerFile != null ? upgradeMarkerFile.getAbsolutePath() : null)) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Upgrade marker file changed to: {}", fileName);
                }
                upgradeMarkerFile = new File(fileName);
                getEventBus().post(new MonitorFileEvent(this,
                        upgradeMarkerFile.getParent(),
                        upgradeMarkerFile.getName()));
            }
            // Only moveMisprocessed is reloaded here; directories, pattern and queue size wait for
            // the next init.
            initReloadableProperties();
        }
    }

    private void initReloadableProperties() {
        // Any value other than true, ignoring case, turns moving off.
        moveMisprocessed = Boolean.parseBoolean(getPropertiesUtil().getPropertiesValue(getPropertiesFile(), "moveMisprocessed", "false"));
        if (getLog().isTraceEnabled()) {
            getLog().trace("moveMisprocessed initialized to: {}", new Object[]{moveMisprocessed});
        }
    }

    public void init() {
        // All three are needed: settings, the bus for monitor requests and the scheduler for the
        // worker job.
        if (getPropertiesUtil() != null && getEventBus() != null && getScheduler() != null) {
            getLog().trace("Initializing");
            // Serializes init and rescheduleJobs across the setters and the reload handler;
            // Guava's Monitor is reentrant, so the nested entry in rescheduleJobs does not block.
            initMonitor.enter();
            try {
                String inspectionReportDirectory = getPropertiesUtil().getPropertiesValue(getPropertiesFile(), "inspectionReportDirectory", "/opt/tnt/var/backend/reports");
                String inspectionReportFilenamePattern = getPropertiesUtil().getPropertiesValue(getPropertiesFile(), "inspectionReportFilenamePattern", "*.json");
                misprocessedReportDirectory = getPropertiesUtil().getPropertiesValue(getPropertiesFile(), "misprocessedReportDirectory",
                        "/opt/tnt/var/backend/reports/misprocessed");

                BlockingQueue<Map<String, ?>> previousQueue = parsedReportQueue;
                // Capacity is the larger of queueSize and the old queue's entry count, so every
                // pending report fits when drained; with queueSize 50 and 80 pending, capacity is
                // 80. A non-numeric queueSize makes parseInt throw NumberFormatException.
                parsedReportQueue = new ArrayBlockingQueue<Map<String, ?>>(Math.max(Integer.parseInt(
                        getPropertiesUtil().getPropertiesValue(getPropertiesFile(), "queueSize", "100")),
                        previousQueue != null ? previousQueue.size() : 0), true);
                if (previousQueue != null) {
                    // Moves pending reports into the new queue so a rebuild loses none.
                    previousQueue.drainTo(parsedReportQueue);
                }

                String enableBatchProcessingFile = getPropertiesUtil().getPropertiesValue(getPropertiesFile(), "enableBatchProcessingFile", "/opt/tnt/var/backend/reports/.batch");
                batchProcessMarkerFile = new File(enableBatchProcessingFile);
                String upgradeStartedFile = getPropertiesUtil().getPropertiesValue(getPropertiesFile(), "upgradeStartedFile", "/dev/shm/.upgrade");
                upgradeMarkerFile = new File(upgradeStartedFile);

                initReloadableProperties();
                // Requests carry this reader as source, matching the target check in
                // onInspectionReportFileEvent.
                getEventBus().post(new MonitorFileEvent(this, inspectionReportDirectory, inspectionReportFilenamePattern));
                // Marker files are monitored too, which is why the file handler skips their own
                // creation events.
                getEventBus().post(new MonitorFileEvent(this,
                        batchProcessMarkerFile.getParent(),
                        batchProcessMarkerFile.getName()));

                getEventBus().post(new MonitorFileEvent(this,
                        upgradeMarkerFile.getParent(),
                        upgradeMarkerFile.getName()));

                // Must follow the queue swap, because the job data map captures the queue
                // reference at scheduling time.
                rescheduleJobs();
            } finally {
                initMonitor.leave();
            }
        } else {
            getLog().warn("Cannot init() yet, properties util set {}, event bus {}, scheduler {}",
                    new Object[]{getPropertiesUtil() != null,
                    getEventBus() != null,
                    getScheduler() != null});
        }
    }

    /**
     * Replaces the worker job with one holding the current queue and event bus; it starts
     * immediately and repeats every QUEUE_WORKER_INTERVAL_SEC seconds without end.
     */
    protected void rescheduleJobs() {
        initMonitor.enter();
        if (getScheduler() != null) {
            getLog().trace("Re-scheduling jobs");
            try {
                unscheduleJobs();
                JobDataMap dataMap = new JobDataMap();
                dataMap.put("parsedReportQueue", parsedReportQueue);
                dataMap.put("eventBus", getEventBus());
                // A random suffix in [0, Integer.MAX_VALUE) gives each new job its own name.
                JobDetail jobDetail = JobBuilder.newJob(InspectionReportQueueWorkerJob.class).withIdentity(InspectionReportQueueWorkerJob.class.getSimpleName() + RandomUtils.nextInt(0, Integer.MAX_VALUE)).setJobData(dataMap).build();
                Trigger jobScheduler = TriggerBuilder.newTrigger().forJob(jobDetail).startNow().withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(QUEUE_WORKER_INTERVAL_SEC).repeatForever()).build();
                getScheduler().scheduleJob(jobDetail, jobScheduler);
                queueWorkerKey = jobDetail.getKey();
            } catch (SchedulerException e) {
                // Scheduler failures are rethrown unchecked and propagate out of init.
                throw new RuntimeException(e);
            } finally {
                initMonitor.leave();
            }
        } else {
            getLog().warn("rescheduleJobs() called without scheduler set, doing nothing");
        }
    }

    protected Set<JobKey> getScheduledJobs() {
        return Sets.newHashSet(queueWorkerKey);
    }

    @Override
    public void setEventBus(EventBus bus) {
        super.setEventBus(bus);

        if (getEventBus() != null) {
            // As in setPropertiesUtil, init runs now, warning and returning if other collaborators
            // are still missing.
            init();
        }
    }
}
