/*
 * Serves the overview REST endpoints. init builds a cache whose loader gathers the system overview
 * from the node, user, licence and option DAOs plus two read-only SQL queries, then schedules a
 * Quartz job that receives that cache and repeats every refreshIntervalSeconds; destroy deletes
 * that job. getSystemOverview reads the cache on a pooled thread and resumes the suspended
 * response, while the page and metric endpoints look pages up per locale through PageDao. init
 * must run before any request, since the cache is only created there.
 */
package com.selvirio.stratusphere.api.overview.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.selvirio.common.db.ConnectionType;
import com.selvirio.common.db.TemplateFactory;
import com.selvirio.common.rest.api.AbstractRestServiceImpl;
import com.selvirio.stratusphere.api.overview.OverviewApiService;
import com.selvirio.stratusphere.api.overview.impl.dao.MetricDao;
import com.selvirio.stratusphere.api.overview.impl.dao.MetricDataDao;
import com.selvirio.stratusphere.api.overview.impl.dao.PageDao;
import com.selvirio.stratusphere.api.overview.om.ActiveQuery;
import com.selvirio.stratusphere.api.overview.om.EventLogOverview;
import com.selvirio.stratusphere.api.overview.om.Metric;
import com.selvirio.stratusphere.api.overview.om.MetricDataResponse;
import com.selvirio.stratusphere.api.overview.om.OptionResponse;
import com.selvirio.stratusphere.api.overview.om.Page;
import com.selvirio.stratusphere.api.overview.om.PageResponse;
import com.selvirio.stratusphere.api.overview.om.QueryParameters;
import com.selvirio.stratusphere.api.overview.om.SystemOverview;
import com.selvirio.stratusphere.dao.globalopts.GlobalOptsDao;
import com.selvirio.stratusphere.dao.license.LicenseDao;
import com.selvirio.stratusphere.dao.node.NodeDao;
import com.selvirio.stratusphere.dao.user.UserDao;
import com.selvirio.stratusphere.model.globalopts.DatabasePurgeParameters;
import com.selvirio.stratusphere.model.license.License;
import com.selvirio.stratusphere.session.UiSessionRequired;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The overview service: the system overview, kept in a cache that {@link OverviewRefreshJob} refreshes,
 * and the overview pages, their metrics and the metrics' data.
 */
@Path("/")
@UiSessionRequired
@Produces(MediaType.APPLICATION_JSON)
public class DefaultOverviewApiServiceImpl extends AbstractRestServiceImpl implements OverviewApiService {

    /**
     * One row per log message class with its count, ascending by class; loadSystemOverview maps
     * column 1 to the type and column 2 to the count.
     */
    private static final String EVENT_LOG_COUNTS = "select logmsgclass, count(*) from tnt_config.log group by logmsgclass order by logmsgclass";
    /**
     * An aggregate always returns one row, so on an empty table this yields null rather than an
     * error, and the last stat time stays null.
     */
    private static final String LAST_STAT_TIME = "select max(end_date) from tnt_audit.summaryreports";

    private PageDao pageDao;
    private MetricDao metricDao;
    private MetricDataDao metricDataDao;
    private NodeDao nodeDao;
    private UserDao userDao;
    private LicenseDao licenseDao;
    private GlobalOptsDao globalOptsDao;
    private TemplateFactory templateFactory;
    private Scheduler scheduler;
    private int refreshIntervalSeconds;
    /**
     * Only the key true is requested in this class, so it holds at most one overview; it stays
     * null until init runs.
     */
    private LoadingCache<Boolean, SystemOverview> systemOverviewCache;
    /**
     * Set only once scheduling has succeeded, so destroy deletes nothing when init failed or never
     * ran.
     */
    private JobKey refreshJobKey;

    public PageDao getPageDao() {
        return pageDao;
    }

    public void setPageDao(PageDao pageDao) {
        this.pageDao = pageDao;
    }

    public MetricDao getMetricDao() {
        return metricDao;
    }

    public void setMetricDao(MetricDao metricDao) {
        this.metricDao = metricDao;
    }

    public MetricDataDao getMetricDataDao() {
        return metricDataDao;
    }

    public void setMetricDataDao(MetricDataDao metricDataDao) {
        this.metricDataDao = metricDataDao;
    }

    public NodeDao getNodeDao() {
        return nodeDao;
    }

    public void setNodeDao(NodeDao nodeDao) {
        this.nodeDao = nodeDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    public LicenseDao getLicenseDao() {
        return licenseDao;
    }

    public void setLicenseDao(LicenseDao licenseDao) {
        this.licenseDao = licenseDao;
    }

    public GlobalOptsDao getGlobalOptsDao() {
        return globalOptsDao;
    }

    public void setGlobalOptsDao(GlobalOptsDao globalOptsDao) {
        this.globalOptsDao = globalOptsDao;
    }

    public TemplateFactory getTemplateFactory() {
        return templateFactory;
    }

    public void setTemplateFactory(TemplateFactory templateFactory) {
        this.templateFactory = templateFactory;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public int getRefreshIntervalSeconds() {
        return refreshIntervalSeconds;
    }

    public void setRefreshIntervalSeconds(int refreshIntervalSeconds) {
        this.refreshIntervalSeconds = refreshIntervalSeconds;
    }

    /**
     * Creates the system overview cache and schedules its refresh.
     *
     * @throws SchedulerException When the refresh job cannot be scheduled.
     */
    public void init() throws SchedulerException {
        // No expiry or size limit is set, so a loaded overview is served until the cache is
        // refreshed or invalidated; the refresh job is handed this cache for that.
        systemOverviewCache = CacheBuilder.newBuilder().build(new CacheLoader<Boolean, SystemOverview>() {
            @Override
            public SystemOverview load(Boolean key) throws Exception {
                // Runs on the first get for a key; a checked exception from it reaches callers as
                // ExecutionException and an unchecked one as UncheckedExecutionException, the two
                // kinds getSystemOverview catches.
                return loadSystemOverview();
            }
        });
        JobDataMap dataMap = new JobDataMap();
        // Whatever reads the cache from the job's data must use this same key, the full name of
        // the LoadingCache interface.
        dataMap.put(LoadingCache.class.getName(), systemOverviewCache);
        // The job key is the class's simple name in Quartz's default group, so a second init on
        // the same scheduler fails with a duplicate-job SchedulerException before refreshJobKey is
        // set.
        JobDetail jobDetail = JobBuilder.newJob(OverviewRefreshJob.class)
                .withIdentity(OverviewRefreshJob.class.getSimpleName())
                .setJobData(dataMap)
                .build();
        // The trigger fires at once and then every refreshIntervalSeconds without end, e.g. 60
        // gives a run now and one each minute after; Quartz rejects an interval of 0 for a
        // repeating trigger, so the setter must get a positive value first.
        getScheduler().scheduleJob(jobDetail, TriggerBuilder.newTrigger()
                .forJob(jobDetail)
                .startNow()
                .withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(getRefreshIntervalSeconds()).repeatForever())
                .build());
        refreshJobKey = jobDetail.getKey();
    }

    @Override
    public void destroy() {
        try {
            if (refreshJobKey != null) {
                // Deleting the job also deletes its trigger, so no refresh runs after shutdown.
                getScheduler().deleteJob(refreshJobKey);
            }
        } catch (SchedulerException e) {
            // A failed deletion is only logged so that super.destroy below still runs.
            getLog().warn("Cannot delete job {}", refreshJobKey, e);
        }
        super.destroy();
    }

    /**
     * Blocks on each DAO future in turn; a failure of the node count, the user count or the global
     * options aborts the whole load and reaches the caller through the cache, while a licence
     * ExecutionException or DataAccessException only leaves the licence fields unset.
     */
    private SystemOverview loadSystemOverview() throws InterruptedException, ExecutionException {
        SystemOverview overview = new SystemOverview();
        overview.setTotalMachinesCalledback(getNodeDao().getActivatedNodeCount().get());
        overview.setTotalUsersCalledback(getUserDao().getActivatedUserCount().get());
        License license = null;
        try {
            license = getLicenseDao().getLicense().get();
        } catch (ExecutionException | DataAccessException e) {
            // Logged at debug only, since the overview is still built without licence figures.
            getLog().debug("No licence available: {}", e.toString());
        }
        if (license != null) {
            // A maximum of 0 means no limit: 0 gives licensed 0 and unlimited true, 50 gives
            // licensed 50 and unlimited false.
            overview.setTotalMachinesLicensed(license.getMaximumNumberOfDrivers());
            overview.setTotalMachinesUnlimited(license.getMaximumNumberOfDrivers() == 0);
            overview.setTotalUsersLicensed(license.getMaximumNumberOfUsers());
            overview.setTotalUsersUnlimited(license.getMaximumNumberOfUsers() == 0);
        }
        DatabasePurgeParameters purgeParameters = getGlobalOptsDao().get().get().getDatabasePurgeParameters();
        // Without purge parameters the retention days and disk usage stay unset rather than
        // failing the load.
        if (purgeParameters != null) {
            overview.setDaysToRetainData(purgeParameters.getAuditDataRetentionPeriodDays());
            overview.setTotalDiskSpaceUsed((float) purgeParameters.getCurrentDiskUsagePercent());
        }
        JdbcTemplate template = getTemplateFactory().createJdbcTemplate(ConnectionType.READONLY);
        overview.setEventLogOverview(template.query(EVENT_LOG_COUNTS, (rs, i) -> {
            EventLogOverview eventLog = new EventLogOverview();
            eventLog.setType(rs.getInt(1));
            eventLog.setCount(rs.getInt(2));
            return eventLog;
        }));
        overview.setLastStatTime(template.queryForObject(LAST_STAT_TIME, Date.class));
        return overview;
    }

    /**
     * Answers with the cached system overview.
     *
     * @param asyncResponse The response to resume.
     */
    @GET
    @Override
    public void getSystemOverview(@Suspended AsyncResponse asyncResponse) {
        // A cache miss runs several DAO calls and queries, so the work goes to the shared executor
        // and the request thread is freed at once; the response is resumed from that task.
        getScheduledExecutorServiceFactory().getScheduledExecutorService().execute(() -> {
            Response response;
            try {
                // On a miss this call runs loadSystemOverview; once loaded, it returns the cached
                // overview without touching the database.
                response = createResponse(systemOverviewCache.get(true), Status.OK);
            } catch (ExecutionException | UncheckedExecutionException e) {
                // Both wrappers of a loader failure become a logged 500; a failed load is not
                // cached, so the next request tries again.
                getLog().error("Failed to get the system overview", e);
                response = createErrorResponse(e, Status.INTERNAL_SERVER_ERROR);
            }
            asyncResponse.resume(response);
        });
    }

    /**
     * @param request The request; its locale selects the texts.
     * @param pageId The page.
     * @return The page's metrics, or 404 when there is no such page.
     */
    @GET
    @Path("page/{id}")
    @Override
    public Response getPage(@Context HttpServletRequest request, @PathParam("id") String pageId) {
        // Uses the request's locale so the page's texts are localised; an unknown page gives a 404
        // with no body.
        Page page = getPageDao().getPage(pageId, request.getLocale());
        if (page == null) {
            return createResponse(null, Status.NOT_FOUND);
        }
        PageResponse response = new PageResponse();
        response.setData(page.getMetrics());
        return createResponse(response, Status.OK);
    }

    /**
     * @param metricId The name of the metric.
     * @return The metric, or nothing when there is no such metric.
     */
    @GET
    @Path("metric/{metricId}")
    @Override
    public Metric getMetric(@PathParam("metricId") String metricId) {
        // No locale is passed, and the DAO's result is sent as is; under JAX-RS a null return
        // becomes a 204 with no body, not a 404.
        return getMetricDao().getMetricByName(metricId, null);
    }

    /**
     * @param request The request; its locale selects the texts.
     * @param id The page.
     * @return The page's options, or 404 when there is no such page.
     */
    @GET
    @Path("page/{id}/options")
    @Override
    public Response getPageOptions(@Context HttpServletRequest request, @PathParam("id") String id) {
        // Same lookup as getPage, but the answer carries the page's options instead of its
        // metrics.
        Page page = getPageDao().getPage(id, request.getLocale());
        if (page == null) {
            return createResponse(null, Status.NOT_FOUND);
        }
        OptionResponse response = new OptionResponse();
        response.setData(page.getOptions());
        return createResponse(response, Status.OK);
    }

    /**
     * Answers with a page's metric filled with its data for a date range.
     *
     * @param startDate The start of the range, epoch milliseconds.
     * @param endDate The end of the range, epoch milliseconds.
     * @param timeZone The zone the data is grouped in; the server's when absent.
     * @param locale The locale of the texts (language tag); the request's when absent.
     * @param sort The column tabular data is sorted by.
     * @param sortOrder {@code asc} or {@code desc}.
     * @param include Whether the identifiers of the objects counted are included.
     * @return The metric, 404 when the page or its metric is unknown, 400 when a parameter is unreadable.
     */
    @GET
    @Path("page/{id}/metric/{metricId}")
    @Override
    public Response getMetricData(@Context HttpServletRequest request, @Context HttpServletResponse servletResponse,
                                  @PathParam("id") String id, @PathParam("metricId") String metricId,
                                  @QueryParam("startDate") String startDate, @QueryParam("endDate") String endDate,
                                  @QueryParam("timeZone") String timeZone, @QueryParam("locale") String locale,
                                  @QueryParam("filter") String filter, @QueryParam("sort") String sort,
                                  @QueryParam("sortOrder") String sortOrder, @QueryParam("csv") Boolean csv,
                                  @QueryParam("offset") Integer offset, @QueryParam("limit") Integer limit,
                                  @QueryParam("format") String format, @QueryParam("callback") String callback,
                                  @QueryParam("include") Boolean include) {
        // The locale parameter wins over the request's; Locale.forLanguageTag does not throw on an
        // ill-formed tag, so a bad value never yields 400 here.
        Locale dataLocale = locale != null ? Locale.forLanguageTag(locale) : request.getLocale();
        Page page = getPageDao().getPage(id, dataLocale);
        // Takes the first of the page's metrics whose name equals metricId; a missing page, a page
        // with no metric list and no matching name all end in 404.
        Metric metric = page != null && page.getMetrics() != null
                ? page.getMetrics().stream().filter(m -> metricId.equals(m.getName())).findFirst().orElse(null) : null;
        if (metric == null) {
            return createResponse(null, Status.NOT_FOUND);
        }
        QueryParameters queryParameters = new QueryParameters();
        try {
            // Both dates are required: a missing or non-numeric value such as abc makes
            // Long.parseLong throw NumberFormatException, an IllegalArgumentException, and the
            // request gets 400.
            queryParameters.setStartDate(new Date(Long.parseLong(startDate)));
            queryParameters.setEndDate(new Date(Long.parseLong(endDate)));
            // Upper-cased before the enum lookup so the letter case of the value does not matter;
            // a value naming no constant also gives 400, while an absent one leaves the order
            // null.
            queryParameters.setSortOrder(sortOrder != null ? QueryParameters.SortOrder.valueOf(sortOrder.toUpperCase()) : null);
        } catch (IllegalArgumentException e) {
            return createErrorResponse(e, Status.BAD_REQUEST);
        }
        // Passed through unchecked and possibly null; their meaning is left to MetricDataDao.
        queryParameters.setSortColumn(sort);
        queryParameters.setOffset(offset);
        queryParameters.setLimit(limit);
        queryParameters.setIncludeIds(include);
        try {
            MetricDataResponse response = new MetricDataResponse();
            // An unknown zone id is not an error, because TimeZone.getTimeZone falls back to GMT,
            // so Foo/Bar groups by GMT; an absent id uses the server's zone. Each call gets a
            // fresh ActiveQuery.
            response.setData(getMetricDataDao().getMetrics(metric, queryParameters, dataLocale,
                    timeZone != null ? TimeZone.getTimeZone(timeZone) : TimeZone.getDefault(), new ActiveQuery()));
            return createResponse(response, Status.OK);
        } catch (DataAccessException e) {
            getLog().error("Failed to get the data of metric {}", metricId, e);
            return createErrorResponse(e, Status.INTERNAL_SERVER_ERROR);
        }
    }
}
