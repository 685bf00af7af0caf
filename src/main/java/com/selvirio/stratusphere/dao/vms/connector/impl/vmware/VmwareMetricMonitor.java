/*
 * Pulls historical performance counters from a vSphere server for hosts, virtual machines and
 * datastores, and posts them on the event bus as one metric event per inventory object. Each run
 * picks the server's historical interval that matches the configured sample minutes. It then
 * derives a time window aligned to the poll period from the connection's last-check time, and
 * handles the three entity types in turn. For each type, configured counter names are resolved to
 * metric IDs through a name-to-ID cache shared by the whole run. Entities are filtered by a name
 * pattern, and their query specs are batched into queryPerf calls. Each batch's results are turned
 * into PerformanceMetric lists grouped per object.
 */
package com.selvirio.stratusphere.dao.vms.connector.impl.vmware;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.selvirio.common.eventbus.EventBus;
import com.selvirio.common.properties.PropertiesUtil;
import com.selvirio.stratusphere.dao.node.NodeDao;
import com.selvirio.stratusphere.dao.vms.connector.PerformanceMetric;
import com.selvirio.stratusphere.dao.vms.connector.VirtualManagementSystemMetricEvent;
import com.selvirio.stratusphere.model.node.Machine;
import com.selvirio.stratusphere.model.vms.AbstractVirtualObject;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetric;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfInterval;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricIntSeries;
import com.vmware.vim25.PerfMetricSeries;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.PerfSampleInfo;
import com.vmware.vim25.PerformanceManagerUnit;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateful only through the connection instance's last-metric-check timestamp, which each run
 * reads to build its window and then overwrites with that run's start time.
 */
class VmwareMetricMonitor extends AbstractConnectionInstanceMonitor {
    /**
     * Pattern value that switches entity matching from name globs to a node DAO lookup, selecting
     * only machines already known with a connector ID version.
     */
    private static final String CID_METRIC_PATTERN = "%%CID%%";

    /**
     * May be null, in which case the connector-ID matcher rejects every machine.
     */
    private final NodeDao nodeDao;

    VmwareMetricMonitor(final ConnectionInstance ci, final EventBus eventBus, final PropertiesUtil propertiesUtil, final String propertiesFile, final NodeDao nodeDao) {
        super(ci, eventBus, propertiesUtil, propertiesFile);
        this.nodeDao = nodeDao;
    }

    /**
     * Supplies the job class the base monitor uses for this monitor.
     */
    @Override
    protected Class getJobClass() {
        return VmwareMetricMonitorJob.class;
    }

    /**
     * Lists every inventory entity of the given type under the root folder and keeps those whose
     * lower-cased name the matcher accepts. A null matcher skips the inventory search entirely and
     * yields an empty collection, so no entity of that type is queried.
     */
    private <T extends ManagedEntity> Collection<T> getManagedEntities(final ConnectionInstance ci, final Class<T> type, final Predicate<String> matcher) throws RemoteException, InterruptedException, ExecutionException, MalformedURLException {
        if (this.getLog().isDebugEnabled()) this.getLog().debug("Getting all entities of type {}, matcher {}", type, matcher);
        // The inventory search is keyed by the class's simple name, such as "VirtualMachine",
        // which is why the unchecked cast below holds.
        final ManagedEntity[] mes = matcher != null ? new InventoryNavigator(ci.getServiceInstance().getRootFolder()).searchManagedEntities(type.getSimpleName()) : null;
        final Collection<T> entities = new ArrayList<>(mes != null ? mes.length : 0);
        if (mes != null) {
            if (this.getLog().isTraceEnabled()) this.getLog().trace("Read {} entities, matching", entities.size());
            for (final ManagedEntity me : mes) {
                ManagedEntity meMatch = null;
                if (matcher != null) {
                    // Names are lower-cased before matching, so the connector-ID matcher looks
                    // machines up by the lower-cased name.
                    if (matcher.apply(me.getName().toLowerCase())) {
                        meMatch = me;
                    }
                }
                if (meMatch != null) {
                    entities.add((T) me);
                } else {
                    if (this.getLog().isTraceEnabled())
                        this.getLog().trace("Ignoring entity, type {}, name {}, as does not match supplied matcher {}", type, me.getName(), matcher);
                }
            }
        }
        if (this.getLog().isDebugEnabled()) this.getLog().debug("Found " + entities.size() + " entities");
        return entities;
    }

    /**
     * Creates a PerfQuerySpec for the given managed entity, metrics and period.
     *
     * @return the query spec, or null if no metric IDs were given
     */
    private PerfQuerySpec createPerfQuerySpec(
            final ManagedEntity me,
            final PerfMetricId[] metrics,
            final Calendar start,
            final Calendar end,
            final PerfInterval interval
    ) throws RemoteException,
            MalformedURLException, InterruptedException, ExecutionException {
        if (this.getLog().isTraceEnabled())
            this.getLog().trace("Creating query spec for: " + me + " between " + start.getTime() + " and " + end.getTime());


        PerfQuerySpec pqs = null;

        // With no metric IDs, null is returned; the caller still adds it to its batch but never
        // counts it, so such a batch is never sent.
        if (metrics != null && metrics.length > 0) {
            pqs = new PerfQuerySpec();
            pqs.setEntity(me.getMOR());
            // The interval ID of a query spec is the sampling period in seconds, such as 300 for
            // five-minute samples, taken from the chosen historical interval.
            pqs.setIntervalId(interval.getSamplingPeriod()); // getSamplingPeriod
            pqs.setMetricId(metrics);
            pqs.setStartTime(start);
            pqs.setEndTime(end);
        } else {
            if (this.getLog().isDebugEnabled())
                this.getLog().debug("No metric IDs found for managed entity for given period.  Will not query");
        }


        return pqs;
    }

    /**
     * Builds the dotted counter key group.name.unit.rollup, for example cpu.usage.percent.average.
     * Configured counter names in the properties file must use exactly this form to be matched.
     */
    private String createMetricName(final PerfCounterInfo counterInfo, final String instanceName) {
        final StringBuilder strbf = new StringBuilder();
        strbf.append(counterInfo.getGroupInfo().getKey());
        strbf.append(".");
        strbf.append(counterInfo.getNameInfo().getKey());
        strbf.append(".");
        strbf.append(counterInfo.getUnitInfo().getKey());
        strbf.append(".");
        strbf.append(counterInfo.getRollupType().toString());
        if (this.getLog().isDebugEnabled()) this.getLog().debug("Converted perf counter {} to name {}", counterInfo, strbf);
        return strbf.toString();
    }

    /**
     * Reads the sample at the given position of an integer series. The result is null when the
     * series has no values or the sample is negative, and such samples are later dropped.
     */
    private Double getMetricValue(final AbstractVirtualObject entity, final PerfMetricIntSeries valueMetric, final PerfCounterInfo perfCounterInfo, final int index) {
        Double metricValue = null;
        final long[] values = valueMetric.getValue();

        if (values != null) {
            metricValue = (double) values[index];
            // A negative raw sample is logged and treated as missing. A counter whose unit is
            // percent is divided by 100, so a raw 2550 becomes 25.5.
            if (metricValue < 0) {
                this.getLog().warn("Fetched negative counter value, entity {}, counter group {}/name {}, index {}", entity.getName(), perfCounterInfo.getGroupInfo().getLabel(), perfCounterInfo.getNameInfo().getLabel(), index);
                metricValue = null;
            }
            else if (metricValue != null
                    && perfCounterInfo.getUnitInfo().getKey().toLowerCase().equalsIgnoreCase(PerformanceManagerUnit.percent.name())
                    )
                metricValue = metricValue / 100;
        }
        return metricValue;
    }

    /**
     * Combines one sample of one series into a metric: the time and interval length come from the
     * sample info, and the value comes from the same position in the series.
     */
    private PerformanceMetric createPerformanceMetric(final AbstractVirtualObject entity, final PerfMetricIntSeries valueMetric, final PerfSampleInfo info, final int index, final Map<Integer, PerfCounterInfo> counterInfoMap) {
        // The map is built from the same result batch, so a missing ID throws
        // IllegalStateException. That exception escapes queryMetrics and is caught in
        // getMetricsForType, abandoning the type's remaining entities and this batch's events.
        final PerfCounterInfo perfCounterInfo = counterInfoMap.get(valueMetric.getId().getCounterId());
        if (perfCounterInfo == null)
            throw new IllegalStateException("Counter ID " + valueMetric.getId().getCounterId() + " not found in map");

        final PerformanceMetric metric = new PerformanceMetric();
        metric.setTime(info.getTimestamp().getTime());
        metric.setName(this.createMetricName(perfCounterInfo, valueMetric.getId().getInstance()));
        metric.setValue(this.getMetricValue(entity, valueMetric, perfCounterInfo, index));
        // The sample interval is in seconds, so 20 becomes 20000 ms.
        metric.setIntervalTimeMs(info.getInterval() * 1000);
        metric.setInstance(valueMetric.getId().getInstance());

        if (this.getLog().isTraceEnabled())
            this.getLog().trace("Created performance metric, date {}, name {}, instance {}, value {}", metric.getTime(), metric.getName(), metric.getInstance(), metric.getValue());
        return metric;
    }

    /**
     * Turns one queryPerf result into PerformanceMetric collections keyed by the converted
     * inventory object, then posts one event per object. Events go out only after the whole batch
     * is processed, so an exception mid-batch posts nothing for it.
     */
    private void processMetrics(final ConnectionInstance ci, final Calendar start, final Calendar end, final PerfEntityMetricBase[] metrics) throws MalformedURLException, RemoteException, InterruptedException, ExecutionException {
        if (this.getLog().isDebugEnabled()) this.getLog().debug((metrics != null ? metrics.length : 0) + " metrics returned");
        final Map<ManagedObjectReference, AbstractVirtualObject> morObjectMap = new HashMap<>();
        final Map<AbstractVirtualObject, Collection<PerformanceMetric>> objMetricMap = new HashMap<>();
        // Built lazily on the first entity so that one queryPerfCounter call covers every counter
        // ID across the whole batch.
        Map<Integer, PerfCounterInfo> counterInfoMap = null;

        if (metrics != null) {
            for (final PerfEntityMetricBase metric : metrics) {
                if (counterInfoMap == null) {
                    //build counter info map from metric id in entity metrics
                    counterInfoMap = this.getCounterInfo(ci, metrics);
                }

                final PerfEntityMetric pem = (PerfEntityMetric) metric;
                if (this.getLog().isTraceEnabled()) this.getLog().trace("Processing metric for entity: " + pem.getEntity());

                // Converted objects are cached per batch. A failed conversion is not cached, so
                // later entries for the same entity retry it.
                AbstractVirtualObject vo = morObjectMap.get(pem.getEntity());
                if (vo == null) {
                    try {
                        vo = this.getManagedEntityUtil().toObject(pem.getEntity());
                        morObjectMap.put(pem.getEntity(), vo);
                    } catch (RemoteException | InterruptedException | ExecutionException | MalformedURLException e) {
                        this.getLog().warn("Failed to retrieve managed entity: " + pem.getEntity() + ", metrics will not be retrieved", e);
                    }
                }

                if (vo != null) {
                    // The object gets an entry before its series are checked, so an object with no
                    // usable samples still receives an event with an empty metric list.
                    Collection<PerformanceMetric> metricCollection = objMetricMap.get(vo);
                    if (metricCollection == null) {
                        metricCollection = new ArrayList<>();
                        objMetricMap.put(vo, metricCollection);
                    }

                    final PerfMetricSeries[] vals = pem.getValue();
                    final PerfSampleInfo[] infos = pem.getSampleInfo();

                    PerformanceMetric pm = null;
                    if (vals != null && infos != null) {
                        for (final PerfMetricSeries val : vals) {
                            // Each series is paired position by position with the sample infos, so
                            // the index selects both the timestamp and the matching value. The
                            // cast assumes integer series.
                            int index = 0;
                            for (final PerfSampleInfo info : infos) {
                                pm = this.createPerformanceMetric(vo, (PerfMetricIntSeries) val, info, index++, counterInfoMap);
                                // Samples whose value came back null, because it was negative or
                                // absent, are skipped.
                                if (pm.getValue() != null)
                                    metricCollection.add(pm);
                            }
                        }
                    } else {
                        if (this.getLog().isDebugEnabled())
                            this.getLog().debug("Missing vals/info for object: " + vo + ", vals = " + Arrays.toString(vals) + ", infos = " + Arrays.toString(infos));
                    }
                }
            }
        }
        //Post event
        if (this.getEventBus() != null)
            for (final AbstractVirtualObject vo : objMetricMap.keySet()) {
                final VirtualManagementSystemMetricEvent evt = new VirtualManagementSystemMetricEvent();
                evt.setObject(vo);
                // The event carries the queried window's start and end, not the individual sample
                // times.
                evt.setMetricPeriod(new Date[]{start.getTime(), end.getTime()});
                evt.setMetrics(objMetricMap.get(vo));
                evt.setVirtualManagementSystem(ci.getVirtualManagementSystem());
                if (this.getLog().isTraceEnabled()) this.getLog().trace("Posting metric event: " + evt);

                this.getEventBus().post(evt);
            }
    }

    /**
     * Collects the distinct counter IDs used by any series in the batch and resolves them with a
     * single queryPerfCounter call. With no IDs, no remote call is made and the map is empty.
     */
    private Map<Integer, PerfCounterInfo> getCounterInfo(final ConnectionInstance ci, final PerfEntityMetricBase[] metrics) throws RemoteException, InterruptedException, ExecutionException, MalformedURLException {

        final Set<Integer> counterIdSet = new HashSet<>(metrics != null ? metrics.length : 0);

        if (metrics != null) {
            for (final PerfEntityMetricBase pe : metrics) {
                final PerfEntityMetric pem = (PerfEntityMetric) pe;
                if (pem != null && pem.getValue() != null) {

                    for (final PerfMetricSeries pms : pem.getValue()) {
                        counterIdSet.add(pms.getId().getCounterId());
                    }

                }
            }
        }

        // queryPerfCounter takes a primitive int array, so the set is unboxed into one.
        final int[] primArray = new int[counterIdSet.size()];
        int index = 0;
        for (final Integer id : counterIdSet) {
            primArray[index++] = id;
        }

        final PerfCounterInfo[] counterInfos = (primArray.length > 0 ? ci.getServiceInstance().getPerformanceManager().queryPerfCounter(primArray) : new PerfCounterInfo[0]);
        final Map<Integer, PerfCounterInfo> counterInfoMap = new HashMap<>(counterInfos.length);
        for (final PerfCounterInfo counterInfo : counterInfos) {
            counterInfoMap.put(counterInfo.getKey(), counterInfo);
        }
        return counterInfoMap;
    }

    /**
     * Chooses the VMS-configured name pattern for the entity type and turns it into a predicate. A
     * type without a configured pattern, or an unhandled type, falls back to "*", which matches
     * every name. An empty pattern string produces a null matcher, which selects no entities.
     */
    private Predicate<String> getEntityMatcher(final ConnectionInstance ci, final Class type) throws InterruptedException, ExecutionException {

        Predicate<String> entityMatcher = null;
        String patternString = null;

        if (VirtualMachine.class.isAssignableFrom(type))
            patternString = ci.getVirtualManagementSystem().getVirtualMachineStatPattern();
        else if (HostSystem.class.isAssignableFrom(type))
            patternString = ci.getVirtualManagementSystem().getHostStatPattern();
        else if (Datastore.class.isAssignableFrom(type))
            patternString = ci.getVirtualManagementSystem().getDatastoreStatPattern();
        else
            this.getLog().warn("Unhandled entity type {}, will match all", type);

        if (this.getLog().isTraceEnabled())
            this.getLog().trace("Pattern for entity type {} is {}", type, patternString);

        if (patternString == null)
            patternString = "*";

        if (!StringUtils.isEmpty(patternString)) {
            // The special pattern must be the whole value; it cannot be combined with globs.
            if (CID_METRIC_PATTERN.equals(patternString))
                entityMatcher = new Predicate<String>() {
                    @Override
                    public boolean apply(final String vmName) {
                        boolean foundNodeWithCid = false;
                        try {
                            if (VmwareMetricMonitor.this.getLog().isTraceEnabled())
                                VmwareMetricMonitor.this.getLog().trace("Determining if machine named {} with CID", vmName);

                            if (VmwareMetricMonitor.this.nodeDao != null) {

                                // Blocks on the DAO future for each entity name. A lookup failure
                                // is logged and counts as no match.
                                final Collection<Machine> vmsWithName = VmwareMetricMonitor.this.nodeDao.getByName(vmName, ci.getVirtualManagementSystem(), true).get();
                                if (vmsWithName != null) {
                                    if (VmwareMetricMonitor.this.getLog().isTraceEnabled())
                                        VmwareMetricMonitor.this.getLog().trace("Found {} machines with name {} in VMS", vmsWithName.size(), vmName);
                                    // Matches only when exactly one machine with that name exists
                                    // in this VMS and it has a non-empty connector ID version;
                                    // zero or duplicate names are rejected.
                                    foundNodeWithCid = vmsWithName.size() == 1 && StringUtils.isNotEmpty(vmsWithName.iterator().next().getConnectorIdVersion());
                                }
                            }
                        } catch (InterruptedException | ExecutionException e) {
                            VmwareMetricMonitor.this.getLog().warn("Failed to lookup machine by name " + vmName, e);
                        }
                        if (VmwareMetricMonitor.this.getLog().isTraceEnabled())
                            VmwareMetricMonitor.this.getLog().trace("VM with name {} has CID: {}", vmName, foundNodeWithCid);
                        return foundNodeWithCid;
                    }
                };
            else {
                if (this.getLog().isTraceEnabled())
                    this.getLog().trace("Creating regex matching for globs {}", patternString);
                // Patterns are split on commas without trimming, so spaces around a comma become
                // part of the adjacent pattern.
                final String[] stringPatterns = patternString.split("\\,");
                final Collection<Predicate<String>> regexPreds = new ArrayList<>(stringPatterns.length);
                for (final String stringPattern : stringPatterns)
                    regexPreds.add(new Predicate<String>() {
                        // Only * and ? are translated, to .* and . respectively; any other regex
                        // characters keep their regex meaning. The match is case-insensitive and
                        // must cover the whole name, so "web*,db?" accepts "Web01" and "db1" but
                        // not "db12".
                        final Pattern pattern = Pattern.compile(stringPattern.replace("*", ".*").replace("?", "."), Pattern.CASE_INSENSITIVE);

                        @Override
                        public boolean apply(final String t) {
                            return this.pattern.matcher(t).matches();
                        }
                    });

                // An entity is kept if any one of the comma-separated patterns matches.
                entityMatcher = Predicates.or(regexPreds);
            }
        }

        return entityMatcher;

    }

    /**
     * Sends one queryPerf call for the batched specs. An empty batch sends nothing, and a
     * RemoteException is logged and drops only this batch, so later batches and types still run.
     */
    private void queryMetrics(final ConnectionInstance ci, final List<PerfQuerySpec> querySpecs, final Calendar start, final Calendar end) throws InterruptedException, MalformedURLException, ExecutionException {
        if (!querySpecs.isEmpty()) {
            if (this.getLog().isDebugEnabled())
                this.getLog().debug("Querying stats for {} entities", querySpecs.size());

            PerfEntityMetricBase[] metrics;
            try {
                metrics = ci.getServiceInstance().getPerformanceManager().queryPerf(querySpecs.toArray(new PerfQuerySpec[0]));


                if (metrics != null && metrics.length > 0)
                    this.processMetrics(ci, start, end, metrics);

            } catch (final RemoteException e) {
                this.getLog().warn("Failed to query metrics", e);
            }
        }
    }

    /**
     * Handles one entity type end to end: reads its counter list from properties, resolves metric
     * IDs, selects entities, and queries them in batches. Every checked and runtime failure is
     * logged here, so one failing type does not stop the others. The returned count is never
     * incremented.
     */
    private <T extends ManagedEntity> Integer getMetricsForType(final Map<String, PerfMetricId> metricMap, final ConnectionInstance ci, final Class<T> type, final Calendar start, final Calendar end, final PerfInterval interval) {
        int count = 0;
        try {
            // For example, host counters are read from metrics.counterNames.HostSystem.
            final String metricCounterPropKey = "metrics.counterNames." + type.getSimpleName();
            if (this.getLog().isDebugEnabled())
                this.getLog().debug("Getting metrics for type {}, counter property key {}", type.getSimpleName(), metricCounterPropKey);

            // Without a properties source or file, the counter list is null and the type is
            // skipped.
            final String metricCounters = (this.getPropertiesUtil() != null && this.getPropertiesFile() != null ? this.getPropertiesUtil().getPropertiesValue(this.getPropertiesFile(), metricCounterPropKey, null) : null);
            if (StringUtils.isNotEmpty(metricCounters)) {

                // A batch is sent before adding an entity once the total of metric IDs would reach
                // this limit. With 10 IDs per entity, six entities (60 IDs) go in one call, and
                // the seventh starts a new batch.
                final int maxMetricsPerCall = 64;

                // Entities are listed before counters are resolved, so a type with no matching
                // entities never triggers a counter lookup.
                final Collection<T> meCol = this.getManagedEntities(ci, type, this.getEntityMatcher(ci, type));
                if (meCol != null && !meCol.isEmpty()) {
                    final PerfMetricId[] metricIds = this.getPerformanceCounters(ci, metricMap, metricCounters, interval).toArray(new PerfMetricId[0]);

                    final List<PerfQuerySpec> querySpecs = new ArrayList<>();

                    int currentQueryCount = 0;
                    for (final T me : meCol) {
                        // If one entity alone has 64 or more IDs, the check fires before every
                        // entity. The first flush is an empty no-op, so each entity ends up
                        // queried on its own.
                        if (currentQueryCount + metricIds.length >= maxMetricsPerCall) {
                            if (this.getLog().isTraceEnabled())
                                this.getLog().trace("Current query count is {}, metrics-per-entity is {}, max is {}, querying before next entity", currentQueryCount, metricIds.length, maxMetricsPerCall);
                            this.queryMetrics(ci, querySpecs, start, end);
                            querySpecs.clear();
                            currentQueryCount = 0;
                        }

                        // Every entity in a batch shares the same metric ID array and time window.
                        querySpecs.add(this.createPerfQuerySpec(me, metricIds, start, end, interval));
                        currentQueryCount += metricIds.length;
                    }

                    // query the remaining batch
                    if (currentQueryCount > 0) {
                        this.queryMetrics(ci, querySpecs, start, end);
                    }
                }
            } else {
                if (this.getLog().isDebugEnabled())
                    this.getLog().debug("No counters defined for type {}, doing nothing", type);
            }
        } catch (RemoteException | RuntimeException | InterruptedException | ExecutionException | MalformedURLException e) {
            this.getLog().error("Failed to get metrics for type: " + type, e);
        }

        return count;
    }

    /**
     * @param counterMap - metric counter map
     * @param counterNames  - comma separated counter names
     * @param interval            - sampling period.
     * @return set of metric ids.
     */
    private Set<PerfMetricId> getPerformanceCounters(final ConnectionInstance ci, final Map<String, PerfMetricId> counterMap, final String counterNames, final PerfInterval interval) throws RemoteException, MalformedURLException, ExecutionException, InterruptedException {
        // Resolves comma-separated counter names, in the group.name.unit.rollup form, into metric
        // IDs. IDs already in the shared cache are reused directly. Any unknown name triggers one
        // fetch of the server's full counter list, which fills the cache with every counter the
        // server reports. Names the server does not list are silently left out of the result.
        if (this.getLog().isTraceEnabled()) this.getLog().trace("Getting performance counters: {}", counterNames);
        final Set<String> unknownCounters = new HashSet<>();
        PerfMetricId counterId = null;
        final String[] counterNamesAry = counterNames.split(Pattern.quote(","));

        final Set<PerfMetricId> counterSet = new HashSet<>(counterNamesAry != null ? counterNamesAry.length : 0);

        boolean wantInstances = false;
        final Map<String, Boolean> instanceMap = new HashMap<>();

        for (String counterName : counterNamesAry) {
            wantInstances = false;
            // A ".instances" suffix requests every instance of the counter, with instance "*".
            // Without it, only the aggregate is requested, with an empty instance. For example,
            // net.usage.kiloBytesPerSecond.average.instances resolves to the base name with
            // instance "*".
            if (counterName.endsWith(".instances")) {
                counterName = counterName.replaceAll("\\" + ".instances", "");
                wantInstances = true;
            }
            instanceMap.put(counterName, wantInstances);

            if (this.getLog().isTraceEnabled())
                this.getLog().trace("Getting PerfMetricId for counter (instances {}): {}", wantInstances, counterName);

            counterId = counterMap.get(counterName);

            if (counterId == null) {
                if (this.getLog().isTraceEnabled())
                    this.getLog().trace("Counter {} not queried before, will need to lookup metric id", counterName);
                unknownCounters.add(counterName);
            } else {
                if (this.getLog().isTraceEnabled()) this.getLog().trace("Found seen counter-id: {}", counterId);
                // The cached ID object is updated in place, so its instance reflects the latest
                // request for that counter name.
                counterId.instance = (instanceMap.get(counterName) ? "*" : "");
                counterSet.add(counterId);
            }
        }

        if (unknownCounters.size() > 0) {
            if (this.getLog().isTraceEnabled()) this.getLog().trace("{} counters not cached, will lookup", unknownCounters.size());
            // Reads the complete counter catalogue from the performance manager, which may be
            // large; this happens only when a name is missing from the cache.
            final PerfCounterInfo[] counterInfo = ci.getServiceInstance().getPerformanceManager().getPerfCounter();
            if (counterInfo != null) {
                if (this.getLog().isDebugEnabled()) this.getLog().debug("{} total counters queried", counterInfo.length);

                String counterName = null;

                for (final PerfCounterInfo pci : counterInfo) {
                    counterName = this.createMetricName(pci, null);
                    if (this.getLog().isTraceEnabled()) this.getLog().trace("Found counter named {}", counterName);

                    final PerfMetricId pmi = new PerfMetricId();
                    pmi.counterId = pci.getKey();
                    // Counters that were not requested get a null instance. A later request fills
                    // the instance in through the cached-ID path above.
                    pmi.instance = (instanceMap.containsKey(counterName) ? (instanceMap.get(counterName) ? "*" : "") : null);

                    // Only the first counter seen for a given name is cached.
                    if (!counterMap.containsKey(counterName)) {
                        counterMap.put(counterName, pmi);
                    }

                    if (unknownCounters.contains(counterName)) counterSet.add(pmi);
                }
            }
        }

        return counterSet;
    }

    /**
     * Finds the historical interval whose sampling period, converted to whole minutes, equals the
     * VMS sample minutes; 300 seconds matches a setting of 5. Integer division makes sub-minute
     * periods compare as 0. If nothing matches, an IllegalArgumentException is thrown and escapes
     * runImpl's catch.
     */
    private PerfInterval getMetricInterval(final ConnectionInstance ci) throws RemoteException, MalformedURLException, InterruptedException, ExecutionException {
        final PerfInterval[] intervals = ci.getServiceInstance().getPerformanceManager().getHistoricalInterval();
        PerfInterval interval = null;
        int perfIntervalMin = 0;
        if (intervals != null)
            for (final PerfInterval pi : intervals)
                if ((perfIntervalMin = (pi.getSamplingPeriod() / 60)) == ci.getVirtualManagementSystem().getMetricSampleIntervalMin()) {
                    interval = pi;
                    break;
                }

        if (interval == null)
            throw new IllegalArgumentException("No metric interval found for VMS " + ci.getVirtualManagementSystem().getName() + " with interval " + ci.getVirtualManagementSystem().getMetricSampleIntervalMin());
        return interval;
    }

    /**
     * Returns the start and end time of the last poll period,
     * with the end time rounded down to the nearest multiple
     * of the poll period (minutes) of the VMS.
     *
     * @param ci - the connection instance
     * @return - Calendar object representing start and end times, respectively
     */
    private Calendar[] getStartEndTime(final ConnectionInstance ci) throws RemoteException, MalformedURLException, ExecutionException, InterruptedException {
        // The poll period must be positive; zero would make the modulo below throw
        // ArithmeticException.
        final int intervalTimeMin = ci.getVirtualManagementSystem().getMetricPollPeriodMin();

        if (this.getLog().isTraceEnabled())
            this.getLog().trace("Getting metric query time.  Last metric check " + ci.getLastMetricCheck().getTime() + ", interval minutes: " + intervalTimeMin);

        final Calendar[] startEndTime = new Calendar[2];

        // The end time is snapped back to a multiple of the poll period within the hour. With a
        // last check at 10:17:42 and a 5-minute period, the minute offset is 17 % 5 = 2, giving to
        // = 10:15:00 and from = 10:10:00.
        final Calendar to = (Calendar) ci.getLastMetricCheck().clone();
        int curMin = to.get(Calendar.MINUTE);
        // Minutes below the period are shifted up by an hour before the modulo; for 10:03 with a
        // 15-minute period, 63 % 15 = 3 gives to = 10:00 and from = 09:45.
        if (curMin < intervalTimeMin) curMin += 60;
        final int offsetToLastMin = curMin % intervalTimeMin;
        to.add(Calendar.MINUTE, offsetToLastMin * -1);
        to.set(Calendar.SECOND, 0);
        to.set(Calendar.MILLISECOND, 0);
        final Calendar from = (Calendar) to.clone();
        from.add(Calendar.MINUTE, intervalTimeMin * -1);
        if (this.getLog().isTraceEnabled()) {
            this.getLog().trace("last check = " + ci.getLastMetricCheck().getTime() +
                            ", curMin = " + curMin +
                            ", offsetToLastMin = " + offsetToLastMin + ", from = " + from.getTime() + ", to = " + to.getTime()
            );
        }
        startEndTime[0] = from;
        startEndTime[1] = to;
        return startEndTime;
    }


    /**
     * Reports true for the base monitor's concurrent-execution setting; each run reads and
     * overwrites the connection's last-check time.
     */
    @Override
    protected boolean isPreventConcurrentExecution() {
        return true;
    }

    @Override
    protected void runImpl() {
        // Captured before any work, so the next run's window is based on this run's start time,
        // not its end time.
        Calendar now = Calendar.getInstance();
        final ConnectionInstance ci = this.getConnectionInstance();

        // On the first run, the window is derived from the current time.
        if (ci.getLastMetricCheck() == null) {
            ci.setLastMetricCheck((Calendar) now.clone());
        }

        try {
            final PerfInterval interval = this.getMetricInterval(ci);
            if (interval == null)
                throw new IllegalStateException("Historical interval could not be determined");

            final Calendar[] startEnd = this.getStartEndTime(ci);

            if (this.getLog().isTraceEnabled())
                this.getLog().trace("Updating metrics, period " + startEnd[0] + " to " + startEnd[1]);
            final Map<Class, Integer> typeCountMap = new HashMap<>();
            // The counter-name-to-ID cache is shared by all three types within a run. After the
            // first full catalogue fetch, a later type fetches again only for names the server did
            // not list.
            final Map<String, PerfMetricId> metricMap = new HashMap<>();

            // Types are handled in the order hosts, virtual machines, then datastores; each
            // catches its own failures.
            for (final Class type : new Class[]{HostSystem.class, VirtualMachine.class, Datastore.class})
                typeCountMap.put(type, this.getMetricsForType(metricMap, ci, type, startEnd[0], startEnd[1], interval));

        } catch (RemoteException | InterruptedException | MalformedURLException | ExecutionException e) {
            this.getLog().error("Failed to query for metrics", e);
        } finally {
            // Runs even on failure, so a window that failed is not retried; the next run moves on
            // from this run's start time.
            ci.setLastMetricCheck(now);
        }

    }
}
