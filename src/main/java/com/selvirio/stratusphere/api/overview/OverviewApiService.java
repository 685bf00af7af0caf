/*
 * Declares the overview API: an asynchronously delivered system overview, pages and their options,
 * single metrics by ID, and metric data queried with a date range, time zone, locale, filter,
 * sort, paging, CSV and output format options.
 */
package com.selvirio.stratusphere.api.overview;

import com.selvirio.stratusphere.api.overview.om.Metric;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.core.Response;

public interface OverviewApiService {

    /**
     * Returns nothing directly; the overview is handed back through the given AsyncResponse.
     */
    public void getSystemOverview(AsyncResponse asyncResponse);

    public Response getPage(HttpServletRequest request, String pageId);

    public Metric getMetric(String metricId);

    public Response getPageOptions(HttpServletRequest request, String id);
    public Response getMetricData(HttpServletRequest request, HttpServletResponse servletResponse, String id,
                                     String metricId, String startDate, String endDate, String timeZone, String locale,
                                     String filter, String sort, String sortOrder, Boolean csv, Integer offset,
                                     Integer limit, String format, String callback, Boolean include);
}
