package com.selvirio.stratusphere.api.overview.impl.dao;

import com.selvirio.stratusphere.api.overview.om.Metric;

import java.util.Locale;

import net.sf.oval.constraint.NotNull;

import org.springframework.dao.DataAccessException;

/**
 * A Metric data access object to be implemented by sub-components
 *
 */
public interface MetricDao {

    /**
     * Save a metric value
     *
     * @param metricId the ID of the Metric to save
     * @param metric   the Metric to be saved
     * @return the Metric that was saved, or a new copy thereof
     * @throws DataAccessException
     */
    public Metric saveMetric(String metricId, Metric metric) throws DataAccessException;

    /**
     * Retrieve a metric by the Metric name (not the usual ID field)
     *
     * @param metricId the Metric name to retrieve
     * @param locale   The locale of the metric
     * @return the Metric found or null
     * @throws DataAccessException
     */
    public Metric getMetricByName(@NotNull String metricId, Locale locale) throws DataAccessException;

}
