package com.selvirio.stratusphere.api.overview.impl.dao;

import com.selvirio.stratusphere.api.overview.om.ActiveQuery;
import com.selvirio.stratusphere.api.overview.om.Metric;
import com.selvirio.stratusphere.api.overview.om.QueryParameters;

import java.util.Locale;
import java.util.TimeZone;

import org.springframework.dao.DataAccessException;

/**
 * A data access object that is used to populate Metric objects with data
 *
 */
public interface MetricDataDao {

    /**
     * Fills the given Metric definition with data; locale and time zone apply to this query.
     */
    Metric getMetrics(Metric input, QueryParameters params, Locale locale, TimeZone timeZone, ActiveQuery activeQuery) throws DataAccessException;

}
