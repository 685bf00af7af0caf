/*
 * Stores and loads Metric definitions as JSON through the shared AbstractJsonDaoImpl base, keyed
 * by metric name. When the store location is a directory, each file holds one metric; otherwise a
 * file holds an array, and entries without a name are dropped. Saving stores a clone with its ID
 * and data cleared and the save key as its name. Lookups by name apply the locale's resource
 * bundle to the metric returned.
 */
package com.selvirio.stratusphere.api.overview.impl.dao.impl.file.json;

import com.google.gson.Gson;
import com.liquidware.stratusphere.ui.page.manager.common.dao.impl.file.json.AbstractJsonDaoImpl;
import com.selvirio.stratusphere.api.overview.impl.dao.MetricDao;
import com.selvirio.stratusphere.api.overview.om.Metric;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Locale;
import java.util.ResourceBundle;

import org.springframework.dao.DataAccessException;

/**
 * An AbstractJsonDaoImpl implementation that returns Metric values
 *
 */
public class JsonMetricDaoImpl extends AbstractJsonDaoImpl<String, Metric> implements MetricDao {

    private String dataUrlPrefix;

    public String getDataUrlPrefix() {
        return dataUrlPrefix;
    }

    public void setDataUrlPrefix(String dataUrlPrefix) {
        this.dataUrlPrefix = dataUrlPrefix;
    }

    @Override
    protected Metric prepareForSave(String id, Metric value) {
        // Works on a clone so the caller's metric keeps its ID and data. The name is forced to the
        // save key so getCacheKey finds it again, and data is cleared so only the definition is
        // written.
        Metric storeValue = value != null ? value.clone() : null;
        if (storeValue != null) {
            storeValue.setId(null);
            storeValue.setName(id);
            storeValue.setData(null);
        }
        return storeValue;
    }

    @Override
    public Metric saveMetric(String id, Metric metric) throws DataAccessException {
        return saveValue(id, metric);
    }

    protected Collection<Metric> readValues(File file, Reader reader, Gson gson) throws IOException {
        File daoStoreLocation = new File(getDaoStoreLocation());
        Metric[] metrics = daoStoreLocation.isDirectory() ?
                new Metric[]{gson.fromJson(reader, Metric.class)} : gson.fromJson(reader, Metric[].class);
        // Sized to the parsed count; an empty or null parse yields an empty collection rather than
        // null.
        Collection<Metric> metricList = new ArrayDeque<>(metrics != null ? metrics.length : 0);
        if (metrics != null) {
            for (Metric metric : metrics) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Read metric: {}", metric.getName());
                }
                // The name is the cache key, so a metric without one could not be stored or looked
                // up.
                if (metric.getName() != null) {
                    metricList.add(metric);
                } else {
                    getLog().warn("Metric {} has no name, ignoring", metric);
                }
            }
        }
        return metricList;
    }

    @Override
    protected String getCacheKey(Metric value) {
        return value.getName();
    }

    @Override
    protected Metric initI18NValues(Metric metric, Locale locale) {
        if (metric != null) {
            ResourceBundle bundle = getResourceBundle(locale);
            if (bundle != null) {
                metric.overrideI18NValues(null, bundle);
            } else {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("No ResourceBundle available");
                }
            }
        }
        return metric;
    }

    @Override
    public Metric getMetricByName(String metricId, Locale locale) throws DataAccessException {
        // Translation is applied to whatever getValue returns; a null result passes through as
        // null.
        return initI18NValues(getValue(metricId), locale);
    }
}
