/*
 * Collects performance samples from a Nutanix cluster on each scheduled run and publishes them as
 * metric events. execute reads name and function mappings from job properties, compiles the
 * JavaScript adjustment functions once, computes one aligned time window, and loads every
 * container, host, virtual disk and VM into model objects. For each of VMs, hosts and containers
 * it keeps only the entities whose names pass the configured pattern. It then queries stats for
 * each remaining entity, optionally rewrites each sample through a compiled function, and posts
 * one event per entity to the event bus.
 */
package com.selvirio.stratusphere.dao.vms.connector.impl.nutanix;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.selvirio.common.eventbus.EventBus;
import com.selvirio.stratusphere.dao.node.NodeDao;
import com.selvirio.stratusphere.dao.vms.connector.PerformanceMetric;
import com.selvirio.stratusphere.dao.vms.connector.VirtualManagementSystemMetricEvent;
import com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.NutanixConnection;
import com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om.Container;
import com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om.ContainerEntityCollection;
import com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om.Host;
import com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om.HostEntityCollection;
import com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om.StatsResponse;
import com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om.StatsSpecificResponse;
import com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om.VirtualDiskEntityCollection;
import com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om.VirtualMachine;
import com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om.VirtualMachineEntityCollection;
import com.selvirio.stratusphere.model.node.Machine;
import com.selvirio.stratusphere.model.vms.AbstractVirtualObject;
import com.selvirio.stratusphere.model.vms.Datastore;
import com.selvirio.stratusphere.model.vms.VirtualDisk;
import com.selvirio.stratusphere.model.vms.VirtualManagementSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.apache.commons.lang3.StringUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class NutanixMetricJob extends AbstractNutanixJob {

	/**
	 * A stat pattern equal to this value selects entities by a machine lookup instead of by name
	 * globs.
	 */
	private static final String CID_METRIC_PATTERN = "%%CID%%";
	/**
	 * Property keys of function bodies start with this prefix; the compiled scripts are stored in
	 * the engine without it.
	 */
	private static final String FUNCTION_PREFIX = "function.";
	
	/**
	 * Parses a property of comma-separated "from:to" pairs into a map, so "a:b,c:d" gives {a=b,
	 * c=d}. A missing or empty property gives an empty map.
	 */
	private Map<String, String> initMapping(JobExecutionContext jec, String key) {
		
		if (getLog().isTraceEnabled()) {
			getLog().trace("Initializing mapping for key {}", key);
		}
		
		Map<String, String> metricNameMapping = new HashMap<>();
		String mappingString = getProperty(jec, key, StringUtils.EMPTY);
		
		if (getLog().isTraceEnabled()) {
			getLog().trace("Read mapping string: {}", mappingString);
		}
		
		if (StringUtils.isNotEmpty(mappingString)) {
			
			String[] strMappings = mappingString.split("\\,");
			String[] fromToMapping = null;
			for (String strMapping : strMappings) {
				
				if (getLog().isTraceEnabled()) {
					getLog().trace("Read mapping {}", strMapping);
				}
				
				// A piece with no colon or with more than one, such as "x" or "x:y:z", is logged
				// and skipped. A repeated "from" key keeps the last value.
				fromToMapping = strMapping.split("\\:");
				if (fromToMapping.length==2) {
					metricNameMapping.put(fromToMapping[0], fromToMapping[1]);
				} else {
					getLog().warn("Invalid mapping: {}", strMapping);
				}
			}
			
		}
		return metricNameMapping;
	}
	
	/**
	 * Builds the name filter for one Nutanix entity type. A null pattern, including the one used
	 * for an unhandled type, becomes "*" and matches every name. An empty pattern leaves the
	 * alwaysFalse matcher, so no entity of that type is processed.
	 */
	private Predicate<String> getEntityMatcher(VirtualManagementSystem vms, Class type, NodeDao nodeDao) throws InterruptedException, ExecutionException {
	
		Predicate<String> entityMatcher = Predicates.alwaysFalse();
		String patternString = null;
		if (VirtualMachine.class.isAssignableFrom(type)) {
			patternString = vms.getVirtualMachineStatPattern();
		} else if (Host.class.isAssignableFrom(type)) {
			patternString = vms.getHostStatPattern();
		} else if (Container.class.isAssignableFrom(type)) {
			patternString = vms.getDatastoreStatPattern();
		} else {
			getLog().warn("Unhandled entity type {}, will match all", type);
		}
		if (getLog().isTraceEnabled()) {
			getLog().trace("Pattern for entity type {} is {}", type, patternString);
		}
		if (patternString==null) {
			patternString = "*";
		}
		
		if (!StringUtils.isEmpty(patternString)) {

			if (CID_METRIC_PATTERN.equals(patternString)) {
				// matches only entities whose name maps to exactly one known machine having a connector id
				entityMatcher = new Predicate<String>() {
					
					@Override
					public boolean apply(String vmName) {
						boolean foundNodeWithCid = false;
						try {
							if (getLog().isTraceEnabled()) {
								getLog().trace("Determining if machine named {} with CID", vmName);
							}
							if (nodeDao!=null) { 
								// Blocks on the lookup future. Only machines belonging to this VMS
								// and carrying the given name are returned.
								Collection<Machine> vmsWithName = nodeDao.getByName(vmName, vms).get();
								if (vmsWithName!=null) {
									if (getLog().isTraceEnabled()) {
										getLog().trace("Found {} machines with name {} in VMS", vmsWithName.size(), vmName);
									}
									// True only when the name is unique within the VMS and that
									// single machine has a non-empty connector id version. Zero or
									// several matches give false.
									foundNodeWithCid = (vmsWithName.size()==1 && StringUtils.isNotEmpty(vmsWithName.iterator().next().getConnectorIdVersion()));
								}
							}
						} catch (InterruptedException | ExecutionException e) {
							// A failed lookup is logged and counts as no match, so one bad name
							// does not stop the other entities.
							getLog().warn("Failed to lookup machine by name "+vmName, e);
						}
						if (getLog().isTraceEnabled()) {
							getLog().trace("VM with name {} has CID: {}", vmName, foundNodeWithCid);
						}
						return foundNodeWithCid;
					}
				};
				
			} else {

				if (getLog().isTraceEnabled()) {
					getLog().trace("Creating regex matching for globs {}", patternString);
				}
				// Each comma-separated glob becomes a regex in which only "*" is rewritten to
				// ".*". For example "web*,db1" accepts "web-01" and "db1", but not "db10", because
				// matches() needs the whole name. Other regex characters in the glob keep their
				// regex meaning.
				String[] stringPatterns = patternString.split("\\,");
				Collection<Predicate<String>> regexPreds = new ArrayList<>(stringPatterns.length);
				for (String stringPattern : stringPatterns) {
					regexPreds.add(new Predicate<String>() {
						final Pattern pattern = Pattern.compile(stringPattern.replace("*", ".*"));
						public boolean apply(String t) {
							return pattern.matcher(t).matches();
						}
					});
				}
				// A name passes if any one of the globs matches it.
				entityMatcher = Predicates.or(regexPreds);
			}
		}
		return entityMatcher;
	
	}
	
	/**
	 * Compiles the scripts behind each function name used in the function mapping and stores them
	 * as engine bindings under their key minus the "function." prefix. processStatsForEntity later
	 * reads them back from the engine by that key.
	 */
	private ScriptEngine initScriptEngine(JobExecutionContext jec, Map<String, String> metricFunctionMapping) throws ScriptException {

		ScriptEngineManager manager = new ScriptEngineManager();
		ScriptEngine engine = manager.getEngineByName("javascript");
		String functionString = null;
		for (String functionName : metricFunctionMapping
				.values()) {
			
			if (getLog().isTraceEnabled()) {
				getLog().trace("Checking for functions prefixed {}", functionName);
			}
			
			Collection<String> functionKeys = getProperties(jec, FUNCTION_PREFIX+functionName+".*");
			if (getLog().isTraceEnabled()) {
				getLog().trace("Found {} functions matching pattern", functionKeys.size());
			}
			for (String functionKey : functionKeys) {
				
				// replaceFirst takes a regex, so the dot in the prefix matches any character. It
				// still strips the literal prefix because every key found starts with it.
				functionKey = functionKey.replaceFirst(FUNCTION_PREFIX, StringUtils.EMPTY);
				if (getLog().isTraceEnabled()) {
					getLog().trace("Compiling (sub)function: {}", functionKey);
				}
				
				// Several metrics may map to the same function name. Anything already bound under
				// the key is not compiled again.
				if (engine.get(functionKey)==null) {
					
					functionString = getProperty(jec, FUNCTION_PREFIX+functionKey, null);
					if (StringUtils.isNotEmpty(functionString)) {
						
						if (getLog().isTraceEnabled()) {
							getLog().trace("Function {} not compiled yet, compiling: {}", functionKey, functionString);
						}
						
						// The engine must implement Compilable for this cast to succeed. The bound
						// value is a CompiledScript, which is what the later lookups cast back to.
						engine.put(functionKey, ((Compilable) engine).compile(functionString));
					} else {
						getLog().warn("No function found named {}", functionKey);
					}
				}
			}
		}
		
		return engine;
	}
	
	/**
	 * Returns {from, to}, one poll period long and ending on a minute that is a multiple of the
	 * period, measured from the previous fire time. With a 5-minute period and a previous fire at
	 * 10:07:30, curMin 7 gives offset 2, so to is 10:05:00 and from is 10:00:00.
	 */
	private Date[] getStartEndTime(JobExecutionContext jec, VirtualManagementSystem vms) {
		
		int intervalTimeMin = vms.getMetricPollPeriodMin();
		if (getLog().isTraceEnabled()) {
			getLog().trace("Getting metric query time. Interval minutes: "+intervalTimeMin);
		}
		Date lastFireTime = jec.getPreviousFireTime();
		// The first run has no previous fire time, so one period before now is used instead.
		if (lastFireTime==null) {
			lastFireTime = new Date(System.currentTimeMillis()-(intervalTimeMin*60_000));
		}
		
		Calendar to = Calendar.getInstance();
		to.setTime(lastFireTime);
		int curMin = to.get(Calendar.MINUTE);
		// For a minute below the period, 60 is added before the modulo. With a 15-minute period at
		// 10:07, 67 % 15 = 7, so to is 10:00 and from is 9:45.
		if (curMin < intervalTimeMin) { //ensure we don't get negative number
			curMin += 60;
		}
		int offsetToLastMin = curMin % intervalTimeMin;
		to.add(Calendar.MINUTE, -1 * offsetToLastMin);
		to.set(Calendar.SECOND, 0);
		to.set(Calendar.MILLISECOND, 0);
		Calendar from = (Calendar) to.clone();
		from.add(Calendar.MINUTE, -1 * intervalTimeMin);
		
		if (getLog().isTraceEnabled()) {
			getLog().trace("last check = "+lastFireTime+", curMin = "+curMin+", offsetToLastMin = "+offsetToLastMin+", from = "+from.getTime()+", to = "+to.getTime());
		}
		
		return new Date[] {from.getTime(), to.getTime()};
	}

	/**
	 * Turns a sample list into metrics stamped at startDate plus one interval per sample. The loop
	 * stops when the samples run out or the stamp reaches endDate. With a 10:00 start, a 10:05
	 * end, 60-second samples and 7 values, it emits 5 metrics from 10:00 to 10:04. A null or empty
	 * list gives an empty collection.
	 */
	private Collection<PerformanceMetric> toPerformanceMetrics(AbstractVirtualObject entity, 
			ScriptEngine scriptEngine, CompiledScript metricFunction, String metricName, 
			List<Double> values, Date startDate, 
			Date endDate, int intervalSec) throws ScriptException {
		
		if (getLog().isTraceEnabled()) {
			getLog().trace("Returning values for dates {} to {} out of samples {} for entity {}, metric {}, adjusting with function {}", 
					startDate, endDate, values, entity, metricName, metricFunction);
		}
		
		Collection<PerformanceMetric> perfMetrics = new ArrayList<>();
		if (!(values==null || values.isEmpty())) {
			
			long intervalTimeMs = intervalSec*1_000;
			
			Double value = null;
			PerformanceMetric perf = null;
			int i = 0;
			
			long nextMetricTime = startDate.getTime();
			while (nextMetricTime < endDate.getTime() && i < values.size()) {
										
				value = values.get(i);
				
				if (getLog().isTraceEnabled()) {
					getLog().trace("Sample {} has value {}", i, value);
				}
				
				// Null samples skip the function and are emitted with a null value. The script
				// sees the sample as "value" and the model object as "entity". It must return a
				// Double, or the cast fails.
				if (metricFunction!=null && value!=null) {
					
					Bindings bindings = new SimpleBindings();
					bindings.put("value", value);
					bindings.put("entity", entity);
					value = (Double) metricFunction.eval(bindings);
					
					if (getLog().isTraceEnabled()) {
						getLog().trace("Sample {} has adjusted value {}", i, value);
					}
					
				}
				
				perf = new PerformanceMetric();
				perf.setIntervalTimeMs(intervalTimeMs);
				perf.setTime(new Date(nextMetricTime));
				perf.setName(metricName);
				perf.setValue(value);
				
				if (getLog().isTraceEnabled()) {
					getLog().trace("Created perf metric {}", perf);
				}
				
				perfMetrics.add(perf);
				
				nextMetricTime += intervalTimeMs;
				i++;
			}
		}
		return perfMetrics;
	}	
	
	/**
	 * Fetches the mapped Nutanix stats for one entity over the window and posts a single event if
	 * any metric was produced. Stats are requested at the VMS sample interval, converted from
	 * minutes to seconds.
	 */
	private void processStatsForEntity(EventBus eventBus, VirtualManagementSystem vms, Collection<String> metricNames,
			Map<String, String> metricNameMap, Map<String, String> metricFunctionMap, 
			ScriptEngine scriptEngine, Date[] startEndTime,
			AbstractVirtualObject entity, NutanixConnection connection) throws IOException, ScriptException {
		
		if (getLog().isTraceEnabled()) {
			getLog().trace("Processing stats for entity {} between {} and {}, fetching metrics {}", 
			entity, startEndTime[0], startEndTime[1], metricNames);
		}
		
		int intervalTimeSec = vms.getMetricSampleIntervalMin().intValue()*60;
		StatsResponse statResponse = null;
		
		Set<String> nutanixStatNames = new HashSet<>(metricNames.size());
		// Internal metric names are translated to Nutanix stat names for the request. The
		// responses are matched back by Nutanix name below.
		metricNames.stream().forEach(m -> nutanixStatNames.add(metricNameMap.get(m)));
		
		if (entity instanceof com.selvirio.stratusphere.model.vms.VirtualMachine) {
			statResponse = connection.getVmStats(entity.getId().toString(), nutanixStatNames, 
					startEndTime[0], startEndTime[1], intervalTimeSec);
		} else if (entity instanceof com.selvirio.stratusphere.model.vms.Host) {
			statResponse = connection.getHostStats(entity.getId().toString(), nutanixStatNames, 
					startEndTime[0], startEndTime[1], intervalTimeSec);
		} else if (!(entity instanceof Datastore)) {
			throw new IllegalArgumentException("Unsupported entity "+entity);
		}
		
		if (statResponse!=null) {
			
			Collection<PerformanceMetric> perfMetrics = new ArrayList<>(statResponse.getStatsSpecificResponses().size());
			for (String metricName : metricNames) {
				
				String nutanixStatName = metricNameMap.get(metricName);
				
				if (getLog().isTraceEnabled()) {
					getLog().trace("Processing metric: {}, nutanix stat: {}", metricName, nutanixStatName);
				}
				
				if (nutanixStatName!=null) {
					for (StatsSpecificResponse ssr : statResponse.getStatsSpecificResponses()) {
						
						// Every response carrying this Nutanix stat name is added to the metrics
						// of the current internal name. This includes responses shared with
						// another internal name that maps to the same stat.
						if (ssr.getMetric().equals(nutanixStatName)) {
							
							String namedMetricFunction = null;
							CompiledScript metricFunction = null;
							if (getLog().isTraceEnabled()) {
								getLog().trace("Processing metric, entity {}, internal name {}, nutanix name {}, start date {}, values {}", 
										entity, metricName, ssr.getMetric(), 
										new Date(ssr.getStartTimeInUsecs()/1_000), ssr.getValues());
							}
							
							if (ssr.getValues()!=null) {
								
								namedMetricFunction = metricFunctionMap.get(metricName);								
								if (namedMetricFunction!=null) {
									
									if (getLog().isTraceEnabled()) {
										getLog().trace("Metric value will be adjusted by function: {}", namedMetricFunction);
									}
									
									// A function specific to the entity's class, keyed as
									// "<function>.<SimpleClassName>" such as "f.VirtualMachine",
									// takes priority over the general "<function>".
									String entityFunction = namedMetricFunction+"."+entity.getClass().getSimpleName();
									if (getLog().isTraceEnabled()) {
										getLog().trace("Checking for entity-specific function: {}", entityFunction);
									}
									
									metricFunction = (CompiledScript) scriptEngine.get(entityFunction);
									if (metricFunction!=null) {
										if (getLog().isTraceEnabled()) {
											getLog().trace("Entity-specific version of function found, will use");
										}
									} else {
										metricFunction = (CompiledScript) scriptEngine.get(namedMetricFunction);
									}
									
									if (metricFunction==null) {
										// A mapped function with no compiled script is an
										// unchecked exception. It is not caught in
										// processStatsForEntities, so it escapes execute.
										throw new IllegalArgumentException("No compiled function found with name "+namedMetricFunction);
									}
									
								}
								
								// Samples are stamped from the response's own start time,
								// converted from microseconds to milliseconds. The query end is
								// the cutoff.
								perfMetrics.addAll(toPerformanceMetrics(
										entity, scriptEngine, metricFunction, 
										metricName, ssr.getValues(), 
										new Date(ssr.getStartTimeInUsecs()/1_000), startEndTime[1], 
										intervalTimeSec));
							}
						}
						
					}
				} else {
					getLog().warn("No Nutanix stat found for internal count name : "+metricName);
				}
			}
			
			if (perfMetrics.size()>0) {
				
				VirtualManagementSystemMetricEvent evt = new VirtualManagementSystemMetricEvent();
				evt.setObject(entity);
				evt.setMetricPeriod(startEndTime);
				evt.setVirtualManagementSystem(vms);
				evt.setMetrics(perfMetrics);
				
				eventBus.post(evt);
				
			}
		}
	}
	
	/**
	 * Runs the filter and stats steps for one Nutanix entity type, such as VirtualMachine. It
	 * translates that type to the model class under which getEntityMaps stored the objects.
	 * Checked failures are logged here, so the remaining types are still processed in the same
	 * run.
	 */
	private void processStatsForEntities(JobExecutionContext jec, NutanixConnection connection, 
			VirtualManagementSystem vms, 
			Map<String, String> metricNameMap, Map<String, String> metricFunctionMap,
			ScriptEngine scriptEngine, Date[] startEndTime, 
			Class entityType, Map<Class, Map<String, ?>> entityMaps) {
		
		try {
		
			if (getLog().isTraceEnabled()) {
				getLog().trace("Processing stats for type {} between {} and {}", entityType, startEndTime[0].getTime(), startEndTime[1].getTime());
			}
			
			EventBus eventBus = getEventBus(jec);
			Predicate<String> entityMatcher = getEntityMatcher(vms, entityType, getNodeDao(jec));

			Collection entityCollection = null;	
			
			if (entityType==VirtualMachine.class) {
				entityCollection = entityMaps.containsKey(com.selvirio.stratusphere.model.vms.VirtualMachine.class) ? entityMaps.get(com.selvirio.stratusphere.model.vms.VirtualMachine.class).values() : null;
			} else if (entityType==Host.class) {
				entityCollection = entityMaps.containsKey(com.selvirio.stratusphere.model.vms.Host.class) ? entityMaps.get(com.selvirio.stratusphere.model.vms.Host.class).values() : null;
			} else if (entityType==Container.class) {
				entityCollection = entityMaps.containsKey(Datastore.class) ? entityMaps.get(Datastore.class).values() : null;
			} else {
				throw new IllegalArgumentException("Unsupported entity type: "+entityType);
			}
			
			// Metric names come from the property "metrics.counterNames.<SimpleName>". An absent
			// property splits into a single empty name, which has no mapping and is only logged.
			Collection<String> metricNames = Arrays.asList(getProperty(jec, "metrics.counterNames."+entityType.getSimpleName(),StringUtils.EMPTY).split(","));
			
			// A type absent from entityMaps, because its Nutanix listing returned nothing, is
			// skipped without error.
			if (entityCollection!=null) {
				
				if (getLog().isTraceEnabled()) {
					getLog().trace("Read {} total entities, will filter by name matcher {}", entityCollection.size(), entityMatcher);
				}
				
				// Filtering works on a copy, so removing entities through the iterator does not
				// change the values view of the shared entity map.
				Collection<AbstractVirtualObject> filteredEntities = new ArrayList<>(entityCollection);
				Iterator<AbstractVirtualObject> entityIt = filteredEntities.iterator();
				
				String entityName = null;
				AbstractVirtualObject entity = null;
				while (entityIt.hasNext()) {
					entity = entityIt.next();
					entityName = entity.getName();
					
					if (getLog().isTraceEnabled()) {
						getLog().trace("Checking entity named {} against matcher", entityName);
					}
					
					if (!entityMatcher.apply(entityName)) {
						
						if (getLog().isTraceEnabled()) {
							getLog().trace("Entity does not match");
						}
						
						entityIt.remove();
					} else {
					
						if (getLog().isTraceEnabled()) {
							getLog().trace("Entity mathces");
						}
					}
				}
				
				if (getLog().isTraceEnabled()) {
					getLog().trace("{} remaining entities to process stats for", filteredEntities.size());
				}
	
				// Each entity's stats are fetched and posted in turn. A checked failure on one
				// entity abandons the rest of that type.
				for (AbstractVirtualObject statEntity : filteredEntities) {
					processStatsForEntity(eventBus, vms, 
							metricNames, metricNameMap, metricFunctionMap, scriptEngine, startEndTime,
							statEntity, connection);
				}
			}
		} catch (InterruptedException | ExecutionException | IOException | ScriptException e) {
			getLog().error("Failed to process stats for type "+entityType+" between "+
					startEndTime[0].getTime()+" and "+startEndTime[1].getTime(), e);
		}
	}
	
	/**
	 * Loads all entities and converts them to model objects, keyed by container id or by uuid. The
	 * call order matters. Virtual disks are built with the datastore map, and VMs with the host
	 * and disk maps, so those entries must already be present. If a listing returns null, its type
	 * has no entry and later lookups for it get null.
	 */
	private Map<Class, Map<String, ?>> getEntityMaps(NutanixConnection conn) throws IOException {
		
		Map<Class,Map<String,?>> entityMaps = new HashMap<>();
		if (getLog().isTraceEnabled()) {
			getLog().trace("Building maps of known entities");
		}
		
		ContainerEntityCollection cec = conn.getContainers();
		if (cec!=null && cec.getEntities()!=null) {
			Map<String,Datastore> dsMap = new HashMap<>(cec.getEntities().size());
			cec.getEntities().stream().forEach(c -> dsMap.put(c.getId(), VirtualObjectFactory.toDatastore(c)));
			if (getLog().isTraceEnabled()) {
				getLog().trace("Built datastore map: {}", dsMap);
			}
			entityMaps.put(Datastore.class, dsMap);
		}
		
		HostEntityCollection hec = conn.getHosts();
		if (hec!=null && hec.getEntities()!=null) {
			Map<String, com.selvirio.stratusphere.model.vms.Host> hsMap = new HashMap<>(hec.getEntities().size());
			hec.getEntities().stream().forEach(h -> hsMap.put(h.getUuid(), VirtualObjectFactory.toHost(h)));
			if (getLog().isTraceEnabled()) {
				getLog().trace("Built host map: {}", hsMap);
			}
			entityMaps.put(com.selvirio.stratusphere.model.vms.Host.class, hsMap);
		}
		
		VirtualDiskEntityCollection vec = conn.getVirtualDisks();
		if (vec!=null && vec.getEntities()!=null) {
			Map<String, VirtualDisk> vdMap = new HashMap<>(vec.getEntities().size());
			vec.getEntities().stream().forEach(nVd -> vdMap.put(nVd.getUuid(), VirtualObjectFactory.toVirtualDisk(nVd, (Map<String,Datastore>) entityMaps.get(Datastore.class))));
			if (getLog().isTraceEnabled()) {
				getLog().trace("Built virtual disk map: {}", vdMap);
			}
			entityMaps.put(VirtualDisk.class, vdMap);
		}
		
		VirtualMachineEntityCollection vmec = conn.getVirtualMachines();
		if (vmec!=null && vmec.getEntities()!=null) {
			Map<String, com.selvirio.stratusphere.model.vms.VirtualMachine> vmMap = new HashMap<>(vmec.getEntities().size());
			vmec.getEntities().stream()
				.forEach(vm -> vmMap.put(vm.getUuid(), VirtualObjectFactory.toVirtualMachine(vm, (Map<String,com.selvirio.stratusphere.model.vms.Host>) entityMaps.get(com.selvirio.stratusphere.model.vms.Host.class), (Map<String,VirtualDisk>) entityMaps.get(VirtualDisk.class))));
			if (getLog().isTraceEnabled()) {
				getLog().trace("Built VM map: {}", vmMap);
			}
			entityMaps.put(com.selvirio.stratusphere.model.vms.VirtualMachine.class, vmMap);
		}
		
		return entityMaps;
	}

	/**
	 * Everything built before the loop is shared by the three types. That includes the mappings,
	 * the compiled functions, one time window and one snapshot of entities, so all events from a
	 * run report the same period. Only failures during setup become JobExecutionExceptions, while
	 * failures per type are logged inside processStatsForEntities.
	 */
	@Override
	public void execute(JobExecutionContext jec) throws JobExecutionException {
		
		VirtualManagementSystem vms = getVirtualManagementSystem(jec);
		
		if (getLog().isTraceEnabled()) {
			getLog().trace("Fetching metrics for VMS {}", vms.getName());
		}

		try {
			NutanixConnection conn = getConnection(jec);
			
			Map<String, String> metricNameMap = initMapping(jec, "metrics.name.mappings");
			Map<String, String> metricFunctionMap = initMapping(jec, "metrics.function.mappings");
			ScriptEngine scriptEngine = initScriptEngine(jec, metricFunctionMap);
			Date[] startEndTime = getStartEndTime(jec, vms);
			
			Map<Class, Map<String, ?>> entityMaps = getEntityMaps(conn);
			
			// These are the Nutanix object classes. processStatsForEntities maps them to the model
			// classes used as keys in entityMaps.
			for (Class entityType : new Class[] {VirtualMachine.class, Host.class, Container.class}) {
				processStatsForEntities(jec, conn, vms, metricNameMap, metricFunctionMap, 
						scriptEngine, startEndTime, 
						entityType, entityMaps);
			}
			
		} catch (ScriptException e) {
			throw new JobExecutionException("Failed to initialize functions", e);
		} catch (ExecutionException | IOException e) {
			throw new JobExecutionException("Failed to retrieve statistics", e);
		}
		
	}
}
