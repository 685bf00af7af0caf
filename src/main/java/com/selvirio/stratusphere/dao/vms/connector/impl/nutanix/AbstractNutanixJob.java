/*
 * Base for Quartz jobs that take their collaborators from the job detail's data map, where each
 * object is stored under the fully qualified name of its class. Subclasses call the protected
 * getters while executing to reach the management system, node DAO, event bus, connection cache
 * and properties. Connections come from a LoadingCache keyed by management system, which loads one
 * on a miss. Property lookups need both a PropertiesUtil entry and a String entry naming the
 * properties file.
 */
package com.selvirio.stratusphere.dao.vms.connector.impl.nutanix;

import com.google.common.cache.LoadingCache;
import com.selvirio.common.eventbus.EventBus;
import com.selvirio.common.properties.PropertiesUtil;
import com.selvirio.objectbase.AbstractLoggingObject;
import com.selvirio.stratusphere.dao.node.NodeDao;
import com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.NutanixConnection;
import com.selvirio.stratusphere.model.vms.VirtualManagementSystem;

import java.util.Collection;
import java.util.concurrent.ExecutionException;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;

public abstract class AbstractNutanixJob extends AbstractLoggingObject implements Job{

    /**
     * Looks up the object stored in the job data map under the class name of the given type.
     */
    private <T> T getMapObject (JobExecutionContext jec, Class<T> classType) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Getting job detail object, type {}", classType);
        }
        JobDetail jd = jec.getJobDetail();
        JobDataMap dataMap = jd != null ? jd.getJobDataMap() : null;
        // The cast is unchecked because of erasure, so an entry of the wrong type is not caught
        // here; it fails with ClassCastException where the caller assigns it.
        T obj = dataMap != null ? (T) dataMap.get(classType.getName()) : null;
        // A missing job detail, missing map or missing key all end here, so callers never receive
        // null.
        if (obj == null) {
            throw new IllegalStateException("No object found in job map for type " + classType);
        }
        return obj;
    }

    protected VirtualManagementSystem getVirtualManagementSystem (JobExecutionContext jec) {
        return getMapObject(jec, VirtualManagementSystem.class);
    }

    protected NodeDao getNodeDao(JobExecutionContext jec) {
        return getMapObject(jec, NodeDao.class);
    }

    protected NutanixConnection getConnection (JobExecutionContext jec) throws ExecutionException {
        return getConnection(jec, getVirtualManagementSystem(jec));
    }

    protected NutanixConnection getConnection (JobExecutionContext jec, VirtualManagementSystem vms) throws ExecutionException {
        // Keyed by the LoadingCache class name, so the map holds one connection cache shared by
        // every lookup.
        LoadingCache<VirtualManagementSystem, NutanixConnection> connCache = getMapObject(jec, LoadingCache.class);
        // A checked exception thrown by the cache's loader surfaces as ExecutionException.
        return connCache.get(vms);
    }

    /**
     * Returns the EventBus for this job execution
     */
    protected EventBus getEventBus(JobExecutionContext jec) {
        return getMapObject(jec, EventBus.class);
    }

    protected String getProperty (JobExecutionContext jec, String propertyName, String defaultValue) {
        PropertiesUtil propUtil = getMapObject(jec, PropertiesUtil.class);
        // Looked up under java.lang.String, so the single string entry in the map is taken as the
        // properties file name.
        String propertiesFile = getMapObject(jec, String.class);
        return propUtil.getPropertiesValue(propertiesFile, propertyName, defaultValue);
    }

    protected Collection<String> getProperties (JobExecutionContext jec, String pattern) {
        PropertiesUtil propUtil = getMapObject(jec, PropertiesUtil.class);
        String propertiesFile = getMapObject(jec, String.class);
        return propUtil.getPropertyKeys(propertiesFile, pattern);
    }

    protected LoadingCache<VirtualManagementSystem, NutanixConnection> getConnectionCache (JobExecutionContext jec) {
        return getMapObject(jec, LoadingCache.class);
    }
}
