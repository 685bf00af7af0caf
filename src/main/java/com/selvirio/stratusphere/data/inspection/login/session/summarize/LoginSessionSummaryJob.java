/*
 * Rolls unsummarized login session event rows into one summary row per session on a fixed Quartz
 * schedule. init reads the run interval and a per-run row cap from a properties file and schedules
 * the job; a change to that file reloads the values and reschedules it. Each run uses one
 * connection and one transaction callback. It locks up to the cap of unsummarized source rows,
 * newest end_date first, and looks up the summary row with the same node, login time, user name,
 * session id and, unless the type is UNKNOWN, session type. A match is merged in place and a miss
 * inserts a new row, except for UNKNOWN; a source row is flagged summarized only when this
 * succeeds.
 */
package com.selvirio.stratusphere.data.inspection.login.session.summarize;

import com.google.common.base.Supplier;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.selvirio.common.db.ConnectionType;
import com.selvirio.common.db.TemplateFactory;
import com.selvirio.common.db.TransactionFactory;
import com.selvirio.common.properties.PropertiesChangeEvent;
import com.selvirio.common.properties.PropertiesUtil;
import com.selvirio.common.scheduler.AbstractSchedulerUser;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * Quartz will not start a new run of this job while an earlier run of the same job is still
 * executing, so two runs never compete for the same locked rows.
 */
@DisallowConcurrentExecution
public class LoginSessionSummaryJob extends AbstractSchedulerUser implements Job {

    private PropertiesUtil propertiesUtil;
    private String propertiesFile;
    private TemplateFactory templateFactory;
    private TransactionFactory transactionFactory;
    /**
     * Minutes between trigger firings, read from ScheduleEveryMin with a default of 5 by
     * initProperties.
     */
    private int jobIntervalMin;
    /**
     * Upper bound on source rows flagged summarized in one run, read from MaxRowsPerRun with a
     * default of 10000.
     */
    private int maxRowsPerRun;
    /**
     * Key of the JobDetail, assigned only after scheduleJob succeeds and exposed through
     * getScheduledJobs.
     */
    private JobKey jobKey;
    /**
     * Gates init: when false, no properties are loaded and nothing is scheduled.
     */
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Loads the properties before scheduling because rescheduleJobs builds the trigger from
     * jobIntervalMin.
     */
    public void init() {
        if (getLog().isDebugEnabled()) {
            getLog().debug("Initializing login session summary job");
        }
        if (isEnabled()) {
            initProperties();
            rescheduleJobs();
        } else {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Job is disabled, doing nothing");
            }
        }
    }

    /**
     * Adds only a debug log before the base class teardown.
     */
    @Override
    public void destroy() {
        if (getLog().isDebugEnabled()) {
            getLog().debug("Destroying login session summary job");
        }

        super.destroy();
    }

    /**
     * Synchronized so a reload from a change event and the call from init cannot interleave their
     * writes to the two fields. When no PropertiesUtil is set, both fields keep their current
     * values.
     */
    private synchronized void initProperties() {
        if (getPropertiesUtil() != null) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Initializing properties");
            }

            // A value that is not an integer makes parseInt throw NumberFormatException, which
            // propagates to init or to the event handler.
            jobIntervalMin = Integer.parseInt(getPropertiesUtil().getPropertiesValue(getPropertiesFile(), "ScheduleEveryMin", "5"));
            maxRowsPerRun = Integer.parseInt(getPropertiesUtil().getPropertiesValue(getPropertiesFile(), "MaxRowsPerRun", "10000"));

            if (getLog().isTraceEnabled()) {
                getLog().trace("Properties initialized, job will be scheduled to run every {} minutes, max rows processed per run {}",
                        jobIntervalMin, maxRowsPerRun);
            }
        }
    }

    /**
     * Builds a JobDetail and a trigger and hands them to the scheduler. Because scheduling a
     * second job under the same identity is rejected, callers that reschedule after a change must
     * unschedule first, as onPropertiesChangeEvent does.
     */
    protected void rescheduleJobs() {
        if (getLog().isDebugEnabled()) {
            getLog().debug("Rescheduling job");
        }

        JobDataMap dataMap = new JobDataMap();
        // Quartz builds its own instance of the job class to run execute, and that instance has
        // none of these fields set; storing this object under the class name lets execute look up
        // the configured instance.
        dataMap.put(getClass().getName(), this);
        JobDetail summaryJobDetails = JobBuilder.newJob(getClass())
                .setJobData(dataMap)
                .withIdentity(getClass().getSimpleName())
                .build();
        // The first firing is 60 * 1000 ms, one minute, after scheduling, and the trigger then
        // repeats every jobIntervalMin minutes with no end; for example, with an interval of 5,
        // runs happen at +1, +6, +11 minutes and so on.
        Trigger overviewTrigger = TriggerBuilder.newTrigger()
                .withIdentity("InspectionDataRollup", getClass().getSimpleName())
                .withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMinutes(jobIntervalMin).repeatForever())
                .startAt(new Date(System.currentTimeMillis() + 60 * 1000))
                .build();
        try {
            getScheduler().scheduleJob(summaryJobDetails, overviewTrigger);
            jobKey = summaryJobDetails.getKey();
        } catch (SchedulerException e) {
            // A scheduling failure is rethrown unchecked, and jobKey keeps its earlier value.
            throw new IllegalStateException("Failed to schedule rollup job, will be done on demand", e);
        }
    }

    /**
     * A one-element set holding jobKey, which is null if scheduling has not yet succeeded.
     */
    protected Set<JobKey> getScheduledJobs() {
        return Sets.newHashSet(jobKey);
    }

    public String getPropertiesFile() {
        return propertiesFile;
    }

    public void setPropertiesFile(String propertiesFile) {
        this.propertiesFile = propertiesFile;
    }

    public TemplateFactory getTemplateFactory() {
        return templateFactory;
    }

    public void setTemplateFactory(TemplateFactory templateFactory) {
        this.templateFactory = templateFactory;
    }

    public TransactionFactory getTransactionFactory() {
        return transactionFactory;
    }

    public void setTransactionFactory(TransactionFactory transactionFactory) {
        this.transactionFactory = transactionFactory;
    }

    /**
     * Guava EventBus subscriber, called for every properties change event posted to the bus it is
     * registered with.
     */
    @Subscribe
    public void onPropertiesChangeEvent(PropertiesChangeEvent propChangeEvent) {
        // The changed file's absolute path is compared as a string with propertiesFile, so only a
        // propertiesFile given as an absolute path will match.
        if (getPropertiesFile() != null && propChangeEvent.getPropertiesFile().getAbsolutePath().equals(getPropertiesFile())) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Properties change");
            }

            // Reload first so the new trigger uses the new interval, then drop the old schedule
            // before adding the new one under the same identity.
            initProperties();
            unscheduleJobs();
            rescheduleJobs();
        }
    }

    public PropertiesUtil getPropertiesUtil() {
        return propertiesUtil;
    }

    public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
        this.propertiesUtil = propertiesUtil;
    }
    
    /**
     * Merges one source event row into the locked, updatable summary row at dst's cursor and
     * writes it with dst.updateRow. Errors surface as SQLException; otherwise it returns true.
     */
    private boolean updateRow(Connection conn, ResultSet src, ResultSet dst) throws SQLException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Updating existing summary row");
        }
        
        Object srcObj, dstObj;
        
        // Start with date range
        srcObj = src.getObject("start_date");
        // The summary's date range only grows: start_date takes the earlier of the two values. For
        // example, dst 10:00 and src 09:55 gives 09:55. Both timestamps must be non-null for the
        // casts and compareTo.
        dstObj = dst.getObject("start_date");
        if (((Timestamp) srcObj).compareTo((Timestamp) dstObj) < 0) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Moving start date from {} to {}", dstObj, srcObj);
            }
            dst.updateTimestamp("start_date", (Timestamp) srcObj);
        }
        srcObj = src.getObject("end_date");
        dstObj = dst.getObject("end_date");
        // end_date takes the later of the two values, so a summary covers every event merged into
        // it.
        if (((Timestamp) srcObj).compareTo((Timestamp) dstObj) > 0) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Moving end date from {} to {}", dstObj, srcObj);
            }
            dst.updateTimestamp("end_date", (Timestamp) srcObj);
        }
        
        // Merge hstores
        for (String hstore : new String[] { 
                "session_data", "client_info", "network_info", "branch_repeater_info",
                "media_stream_info", "flash_info", "graphic_info", "d3d_info",
                "thinwire_info", "usb_info", "printer_info", "smartcard_info",
                "scanner_info", "cdm_info", "audioxa_info" }) {
            
            if (getLog().isTraceEnabled()) {
                getLog().trace("Processing hstore: {}", hstore);
            }
            
            // Each name is both a column of the source row and of the summary row.
            srcObj = src.getObject(hstore);
            dstObj = dst.getObject(hstore);
            if (getLog().isTraceEnabled()) {
                getLog().trace("Src hstore {}, dst hstore {}", srcObj, dstObj);
            }
            
            // Handle Map type
            if (srcObj != null && srcObj instanceof Map) {
                // When the summary row has no map for this column yet, the source map is used as
                // is.
                if (dstObj != null) {
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Merging hstores, same-keys will not be merged");
                    }

                    // #1 don't merge same-keys, only absent keys

                    Map dstMap = (Map) dstObj;
                    Map srcMap = (Map) srcObj;
                    // Only keys absent from the summary are copied, and existing values win. For
                    // example, dst {a=1} and src {a=2, b=3} gives {a=1, b=3} plus a warning for a.
                    for (Object key : srcMap.keySet()) {
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("Found key {}, in destination {}", key, dstMap.containsKey(key));
                        }

                        if (!dstMap.containsKey(key)) {
                            dstMap.put(key, srcMap.get(key));
                        } else {
                            getLog().warn("Existing HSTORE already contains key {} with value {}, not merging new value {}",
                                    key, dstMap.get(key), srcMap.get(key));
                        }
                    }
                } else {
                    dstObj = srcObj;
                }
                
                // The merged map is written back for this column, even when no key was added.
                dst.updateObject(hstore, dstObj);
            } else if( srcObj != null) {
                // #TODO add support for Array type
                getLog().warn("Array-HSTORE merging not implemented");
            }
        }
        
        // Update initial proto start time
        srcObj = src.getObject("display_proto_start_time");
        dstObj = dst.getObject("display_proto_start_time");
        // The first known display protocol start time is kept; later source values never replace a
        // stored one.
        if (dstObj == null && srcObj != null) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Updating display_proto_start_time: {}", srcObj);
            }
            dst.updateTimestamp("display_proto_start_time", (Timestamp) srcObj);
        }
        
        // Update counters, current time values
        if (getLog().isTraceEnabled()) {
            getLog().trace("Updating row with new values");
        }
        // These stored totals feed only the trace message below; the values written later are
        // recomputed from the whole event list.
        Long activeTime = dst.getLong("active_time");
        Long inactiveTime = dst.getLong("inactive_time");
        Long sessionTime = dst.getLong("session_time");
        // events and event_times are parallel arrays: entry i of one goes with entry i of the
        // other. Both must be non-null, and event_times must be at least as long as events.
        String[] events = (String[]) ((Array) dst.getObject("events")).getArray();
        Timestamp[] eventTimes = (Timestamp[]) ((Array) dst.getObject("event_times")).getArray();
        String event = src.getString("event_type");
        Timestamp eventTime = src.getTimestamp("event_time");
        if (getLog().isTraceEnabled()) {
            getLog().trace("Current active time {}, inactive {}, session {}, events {}, event times {}, new event {} at {}",
                    activeTime, inactiveTime, sessionTime, events, eventTimes, event, eventTime);
        }
        
        // Insert new event, sort by time (use temp map)
        ListMultimap<Timestamp,String> eventMap = Multimaps.newListMultimap(
                Maps.<Timestamp, Collection<String>>newTreeMap(), new Supplier<List<String>>() {
                    @Override
                    public List<String> get() {
                        return Lists.newArrayList();
                    }
                });
        // i walks event_times in step with events so each stored event is put back under its own
        // timestamp.
        int i=0;
        for (String existingEvent : events) {
            eventMap.put(eventTimes[i++], existingEvent);
        }
        // The TreeMap keys keep the entries sorted by time. Events sharing a timestamp stay in a
        // list in insertion order, so the new event lands after any existing ones at the same
        // instant, and duplicates are kept.
        eventMap.put(eventTime, event);
        if (getLog().isTraceEnabled()) {
            getLog().trace("New event map is {}", eventMap);
        }
        
        // Store back sorted map
        dst.updateArray("events", conn.createArrayOf("text", eventMap.values().toArray(new String[] { })));
        // values() and keys() of the multimap iterate in the same entry order, and keys() repeats
        // a timestamp once per event. So {t1=[A], t2=[B,C]} becomes events [A,B,C] and times
        // [t1,t2,t2], keeping the stored arrays parallel and sorted.
        dst.updateArray("event_times", conn.createArrayOf("timestamp", eventMap.keys().toArray(new Timestamp[] { })));
        
        // Iterate in order events and re-calculate times
        long activeMs = 0;
        long inactiveMs = 0;
        long totalMs = 0;
        Timestamp goneActive = null;
        Timestamp goneInactive = null;
        Timestamp lastEvent = null;
        String eventType = null;
        // Replays every event in time order. An activating event closes any open inactive span and
        // opens an active one; a deactivating event does the reverse. Trace: LOGON 10:00, LOCK
        // 10:20, UNLOCK 10:30, LOGOFF 11:00 gives active 20+30=50 min, inactive 10 min and total
        // 60 min. A span still open after the last event is not counted.
        for (Map.Entry<Timestamp,String> entry : eventMap.entries()) {
            Timestamp time = entry.getKey();
            eventType = entry.getValue();
            if (getLog().isTraceEnabled()) {
                getLog().trace("Processing event {} at {}", eventType, time);
            }

            // Types matching no case leave both spans as they are but still count toward the
            // total; a null event type would make the switch throw.
            switch (eventType) {
                case "SESSION_LOGON":
                case "SESSION_UNLOCK":
                case "CONSOLE_CONNECT":
                case "REMOTE_CONNECT":
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Session went active at time {}, last inactive at {}", time, goneInactive);
                    }
                    
                    // Make sure count makes sense
                    inactiveMs += goneInactive != null ? time.getTime() - goneInactive.getTime() : 0;
                    
                    // Mark as active now
                    goneActive = time;
                    
                    // No longer inactive
                    goneInactive = null;
                    break;
                case "SESSION_LOGOFF":
                case "SESSION_LOCK":
                case "CONSOLE_DISCONNECT":
                case "REMOTE_DISCONNECT":
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Session went inactive at time {}, last active at {}", time, goneActive);
                    }
                    
                    // Make sure count makes sense
                    activeMs += goneActive != null ? time.getTime() - goneActive.getTime() : 0;
                    
                    // Mark as inactive now
                    goneInactive = time;
                    
                    // No longer active
                    goneActive = null;
                    break;
            }

            // Total session time is the sum of the gaps between consecutive events, that is, from
            // the first event to the last, whatever their types.
            totalMs += lastEvent != null ? time.getTime() - lastEvent.getTime() : 0;
            
            // Mark
            lastEvent = time;

            if (getLog().isTraceEnabled()) {
                getLog().trace("Active time now {} ms, inactive {} ms, total {} ms", activeMs, inactiveMs, totalMs);
            }
        }
        // All three totals are stored in milliseconds and replace the previous values.
        dst.updateLong("active_time", activeMs);
        dst.updateLong("inactive_time", inactiveMs);
        dst.updateLong("session_time", totalMs);
        
        // Update counts
        Map eventCounts = (Map) dst.getObject("event_counts");
        if (getLog().isTraceEnabled()) {
            getLog().trace("Current event counts: {}", eventCounts);
        }
        
        // Counts are held as strings in the map. For example, a stored "3" becomes "4", and a type
        // seen for the first time gets "1". A stored value that is not an integer throws
        // NumberFormatException.
        int curEventCount = eventCounts.containsKey(event) ? Integer.parseInt(eventCounts.get(event).toString()) : 0;
        curEventCount++;
        eventCounts.put(event, Integer.toString(curEventCount));
        dst.updateObject("event_counts", eventCounts);
        
        if (getLog().isTraceEnabled()) {
            getLog().trace("New event counts: {}", eventCounts);
        }
        
        // Sends every pending update on the current summary row to the database; it must come
        // after all the update calls above.
        dst.updateRow();
        
        return true;
    }
    
    /**
     * Creates a summary row from a single source event. Descriptive columns are copied, the timing
     * totals start as NULL, and the event arrays and counts hold just this one event. Later merges
     * through updateRow fill in the totals.
     */
    private boolean insertRow(Connection conn, ResultSet src, Timestamp startDate, Timestamp endDate) throws SQLException {
        PreparedStatement inPs = null;
        try {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Inserting new summary row");
            }

            // Prepared for each insert and always closed in the finally block.
            inPs = inPs = conn.prepareStatement(
                    "insert into tnt_audit.summaryreport_login_session_summary "
                            + "(node_id, start_date, end_date, login_time, name, session_id, session_type, session_data, "
                            + "client_info, network_info, branch_repeater_info, media_stream_info, flash_info, "
                            + "graphic_info, d3d_info, thinwire_info, usb_info, printer_info, smartcard_info, "
                            + "scanner_info, cdm_info, audioxa_info, display_proto_start_time, graphic_mode, "
                            + "active_time, inactive_time, session_time, events, event_times, event_counts) "
                            + "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            // Fetch event again
            Timestamp eventTime = src.getTimestamp("event_time");
            String eventType = src.getString("event_type");
            if (getLog().isTraceEnabled()) {
                getLog().trace("Event time is {}, type {}", eventTime, eventType);
            }

            // The setter order must match the 30-column list and the 30 placeholders; adding a
            // column means adding a column name, a placeholder and a setter in the same position.
            int index = 1;
            inPs.setInt(index++, src.getInt("node_id"));
            inPs.setTimestamp(index++, src.getTimestamp("start_date"));
            inPs.setTimestamp(index++, src.getTimestamp("end_date"));
            inPs.setTimestamp(index++, src.getTimestamp("login_time"));
            inPs.setString(index++, src.getString("name"));
            inPs.setInt(index++, src.getInt("session_id"));
            String sessionType = src.getString("session_type");
            inPs.setString(index++, sessionType);
            inPs.setObject(index++, src.getObject("session_data"));
            inPs.setObject(index++, src.getObject("client_info"));
            inPs.setObject(index++, src.getObject("network_info"));
            inPs.setObject(index++, src.getObject("branch_repeater_info"));
            inPs.setObject(index++, src.getObject("media_stream_info"));
            inPs.setObject(index++, src.getObject("flash_info"));
            inPs.setObject(index++, src.getObject("graphic_info"));
            inPs.setObject(index++, src.getObject("d3d_info"));
            inPs.setObject(index++, src.getObject("thinwire_info"));
            inPs.setObject(index++, src.getObject("usb_info"));
            inPs.setObject(index++, src.getObject("printer_info"));
            inPs.setObject(index++, src.getObject("smartcard_info"));
            inPs.setObject(index++, src.getObject("scanner_info"));
            inPs.setObject(index++, src.getObject("cdm_info"));
            inPs.setObject(index++, src.getObject("audioxa_info"));
            inPs.setTimestamp(index++, src.getTimestamp("display_proto_start_time"));
            inPs.setString(index++, src.getString("graphic_mode"));
            // NULLs for active_time, inactive_time and session_time; updateRow recomputes them
            // from the event list once a second event is merged.
            inPs.setNull(index++, Types.BIGINT);
            inPs.setNull(index++, Types.BIGINT);
            inPs.setNull(index++, Types.BIGINT);
            inPs.setObject(index++, conn.createArrayOf("text", new String[] { eventType }));
            inPs.setObject(index++, conn.createArrayOf("timestamp", new Timestamp[] { eventTime }));
            // Starts the counts at the string "1", the same string-valued form updateRow parses
            // and increments.
            Map<String,String> eventCounts = Maps.newHashMap();
            eventCounts.put(eventType, "1");
            inPs.setObject(index++, eventCounts);
            inPs.executeUpdate();

            return true;
        } finally {
            if (inPs != null) {
                JdbcUtils.closeStatement(inPs);
            }
        }
    }
    
    /**
     * Finds the summary row for the session of the current source row and merges into it or
     * inserts a new one. It returns false only for an UNKNOWN-type row with no match, and the
     * caller then leaves that source row unsummarized, so it is selected again on a later run.
     */
    private boolean summarizeRow(
            Connection conn, 
            ResultSet srcRs, 
            PreparedStatement stdDstPs,
            PreparedStatement unkDstPs) throws SQLException {
        ResultSet dstRs = null;
        try {
            int nodeId = srcRs.getInt("node_id");
            Timestamp startDate = srcRs.getTimestamp("start_date");
            Timestamp endDate = srcRs.getTimestamp("end_date");
            String userName = srcRs.getString("name");
            Timestamp loginTime = srcRs.getTimestamp("login_time");
            int sessionId = srcRs.getInt("session_id");
            String sessionType = srcRs.getString("session_type");
            // The comparison ignores case; a null session type would throw here.
            boolean unknownType = sessionType.equalsIgnoreCase("UNKNOWN");

            if (getLog().isTraceEnabled()) {
                getLog().trace("Found record, node {}, start time {}, end time {}, user {}, login time {}, session ID {}, session type {}",
                        nodeId, startDate, endDate, userName, loginTime, sessionId, sessionType);
            }
            
            // Use unknown type PS to search without specifying type
            PreparedStatement dstPs = unknownType ? unkDstPs : stdDstPs;
            // Parameters 1 to 4 are shared by both lookup statements; only the typed statement has
            // a fifth.
            dstPs.setInt(1, nodeId);
            dstPs.setTimestamp(2, loginTime);
            dstPs.setString(3, userName);
            dstPs.setInt(4, sessionId);
            if (dstPs == stdDstPs) {
                // This branch runs only for the typed statement, which is chosen only for known
                // types, so it binds the row's own session type.
                dstPs.setString(5, unknownType ? "%" : sessionType);
            }
            
            // Both lookups end in FOR UPDATE and are updatable, so the matched summary row stays
            // locked for the rest of the transaction and can be changed through dstRs.
            dstRs = dstPs.executeQuery();
            
            boolean success;
            // Existing entry
            if (dstRs.next()) {
                // Only the first matching row is merged. With UNKNOWN, rows of any session type
                // can match, and the query has no ORDER BY to decide which comes first.
                success = updateRow(conn, srcRs, dstRs);
            } else {
                // Don't insert unknown
                success = !unknownType ? insertRow(conn, srcRs, startDate, endDate) : false;
            }
            
            return success;
        } finally {
            // Only the result set is closed here; the two lookup statements belong to execute and
            // are reused for the next source row.
            if (dstRs != null) {
                JdbcUtils.closeResultSet(dstRs);
            }
        }
    }
    
    /**
     * Runs in the instance Quartz creates, but uses the configured instance stored in the job data
     * for its factories and row cap. All locks, inserts, updates and summarized flags of one run
     * happen on one connection inside one transaction callback.
     */
    @Override
    public void execute(final JobExecutionContext jec) throws JobExecutionException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Starting summarization..");
        }
        
        // Looked up under the same key rescheduleJobs used when it stored the configured instance.
        final LoginSessionSummaryJob job = (LoginSessionSummaryJob) jec.getJobDetail().getJobDataMap().get(getClass().getName());
        if (job == null) {
            getLog().error("No reference to self?!");
        }
        
        Integer summaryCount = job.getTransactionFactory().getTransaction(false).execute(new TransactionCallback<Integer>() {

            @Override
            public Integer doInTransaction(TransactionStatus ts) {
                // A ConnectionCallback exposes the raw JDBC connection, which the scrollable,
                // updatable statements and createArrayOf need.
                return job.getTemplateFactory().createJdbcTemplate(ConnectionType.STANDARD).execute(new ConnectionCallback<Integer>() {
                    @Override
                    public Integer doInConnection(Connection cnctn) throws SQLException, DataAccessException {
                        AtomicInteger summaryCount = new AtomicInteger();
                        
                        // The budget drops only when a row is summarized; rows that fail do not
                        // use it up.
                        int remaining = job.maxRowsPerRun;
                        
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("Selecting up to {} records for summarization", remaining);
                        }
                        
                        // The table names are concatenated into the SQL, so every entry must be a
                        // table name in tnt_audit.
                        Collection<String> partitions = Lists.newArrayList("summaryreport_login_session_stats");
                        PreparedStatement stdDstPs = null;
                        PreparedStatement unkDstPs = null;

                        try {
                            // The two lookup statements are prepared once per run, reused for
                            // every source row, and closed in the finally block even when a row
                            // throws.
                            stdDstPs = cnctn.prepareStatement("select * from tnt_audit.summaryreport_login_session_summary "
                                    + "where node_id = ? and login_time = ? and name = ? and session_id = ? and session_type = ? "
                                    + " for update", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
                            unkDstPs = cnctn.prepareStatement("select * from tnt_audit.summaryreport_login_session_summary "
                                    + "where node_id = ? and login_time = ? and name = ? and session_id = ? for update",
                                    ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
                            
                            for (String partition : partitions) {                                
                                // Reached with a zero budget only when an earlier table used it
                                // all up; that case breaks out in the else branch.
                                if (remaining > 0) {
                                    if (getLog().isTraceEnabled()) {
                                        getLog().trace("Selecting from partition {}, rows remaining {}", partition, remaining);
                                    }
                                    
                                    PreparedStatement srcPs = null;
                                    ResultSet rs = null;
                                    try {
                                        // Selects unsummarized rows newest end_date first, at most
                                        // the remaining budget. It locks them and opens an
                                        // updatable result set so the summarized flag can be set
                                        // on the same cursor.
                                        srcPs = cnctn.prepareStatement("select * from tnt_audit." + partition
                                                + " where summarized = false order by end_date desc limit ? for update",
                                                ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
                                        // The limit equals what is left, so later tables never
                                        // return more rows than the budget can take.
                                        srcPs.setInt(1, remaining);
                                        rs = srcPs.executeQuery();
                                        
                                        while (rs.next()) {
                                            if (summarizeRow(cnctn, rs, stdDstPs, unkDstPs)) {
                                                // The flag is set only after a successful merge or
                                                // insert, and in the same transaction, so the
                                                // summary change and the flag are written together.
                                                rs.updateBoolean("summarized", true);
                                                rs.updateRow();
                                                
                                                summaryCount.incrementAndGet();
                                                
                                                --remaining;
                                            } else if (getLog().isWarnEnabled()) {
                                                getLog().warn("Row was not successfully summarized, moving on");
                                            }
                                            
                                            // Stops reading this table once the budget reaches
                                            // zero. For example, a cap of 10000 with all rows
                                            // succeeding ends exactly at the 10000th row.
                                            if (remaining == 0) {
                                                break;
                                            }
                                        }
                                        
                                        // A spent budget also ends the loop over tables.
                                        if (remaining == 0) {
                                            if (getLog().isTraceEnabled()) {
                                                getLog().trace("Row limit reached, done for now");
                                            }
                                            break;
                                        }
                                    } finally {
                                        if (rs != null) {
                                            JdbcUtils.closeResultSet(rs);
                                        }
                                        if (srcPs != null) {
                                            JdbcUtils.closeStatement(srcPs);
                                        }
                                    }
                                } else {
                                    if (getLog().isTraceEnabled()) {
                                        getLog().trace("Row limit reached, done for now");
                                    }
                                    break;
                                }
                            }
                            
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Processing updates");
                            }
                        } finally {
                            if (stdDstPs != null) {
                                JdbcUtils.closeStatement(stdDstPs);
                            }
                            if (unkDstPs != null) {
                                JdbcUtils.closeStatement(unkDstPs);
                            }
                        }
                        
                        // Number of source rows flagged summarized in this run, which becomes the
                        // transaction callback's result.
                        return summaryCount.get();
                    }
                });
            }
        });
        
        // The count is used only for this trace message.
        if (getLog().isTraceEnabled()) {
            getLog().trace("{} rows summarized", summaryCount);
        }
    }
    
}
