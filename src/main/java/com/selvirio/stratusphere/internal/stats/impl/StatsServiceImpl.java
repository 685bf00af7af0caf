/*
 * Collects usage statistics for the appliance once a day and, when the global options allow it,
 * posts them as JSON to the upload target. init starts the appliance stats service and then
 * schedules a task with no initial delay. That task reads the global options and refills one
 * shared StatsResponse from blocking DAO lookups and appliance status. It can also run named API
 * queries in parallel against a local JSON endpoint before sending the POST. Each DAO getter logs
 * and rethrows, so one failure ends that run's refill while fields set earlier keep their values;
 * destroy cancels the schedule.
 */
package com.selvirio.stratusphere.internal.stats.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selvirio.common.executorservice.ScheduledExecutorServiceFactory;
import com.selvirio.common.json.MapJsonProvider;
import com.selvirio.objectbase.AbstractLoggingObject;
import com.selvirio.stratusphere.dao.domain.DomainDao;
import com.selvirio.stratusphere.dao.globalopts.GlobalOptsDao;
import com.selvirio.stratusphere.dao.license.LicenseDao;
import com.selvirio.stratusphere.dao.node.NodeDao;
import com.selvirio.stratusphere.dao.node.NodeQueryParameters;
import com.selvirio.stratusphere.dao.station.StationDao;
import com.selvirio.stratusphere.dao.user.UserDao;
import com.selvirio.stratusphere.dao.vms.VirtualManagementSystemDao;
import com.selvirio.stratusphere.internal.stats.ApplianceStatsService;
import com.selvirio.stratusphere.internal.stats.StatsService;
import com.selvirio.stratusphere.internal.stats.model.appliance.ApplianceStatus;
import com.selvirio.stratusphere.internal.stats.model.cid.CidConfigurationAdapter;
import com.selvirio.stratusphere.internal.stats.model.license.LicenseStats;
import com.selvirio.stratusphere.internal.stats.model.stats.AbstractApplianceStats;
import com.selvirio.stratusphere.internal.stats.model.stats.CIDStats;
import com.selvirio.stratusphere.internal.stats.model.stats.DBStats;
import com.selvirio.stratusphere.internal.stats.model.stats.HubStats;
import com.selvirio.stratusphere.internal.stats.model.stats.StatsResponse;
import com.selvirio.stratusphere.internal.stats.model.stats.UserStats;
import com.selvirio.stratusphere.model.cid.CidConfiguration;
import com.selvirio.stratusphere.model.cid.DexConfigurationSurvey;
import com.selvirio.stratusphere.model.cid.DexConfigurationSurveyChoice;
import com.selvirio.stratusphere.model.globalopts.GlobalOpts;
import com.selvirio.stratusphere.model.license.License;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.springframework.dao.DataAccessException;

/**
 * Instance state is read and written by the thread calling init and destroy and by executor
 * threads running the daily task and the API queries.
 */
public class StatsServiceImpl extends AbstractLoggingObject implements StatsService {

    /**
     * A default Gson omits null fields, so stats left null, such as absent API results or CID
     * configuration, do not appear in the posted JSON at all.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * One instance for the object's lifetime: each daily run overwrites its fields in place rather
     * than building a new response.
     */
    private final StatsResponse statsResponse = new StatsResponse();
    /**
     * Set by init and cleared by destroy; it does not reflect whether the scheduled task has
     * succeeded.
     */
    private boolean initialized;

    /**
     * Holds the outcome of the most recent POST that returned a response with an entity; runs that
     * fail earlier leave the previous value untouched.
     */
    private boolean success;

    private String uploadStatsTarget;
    private LicenseDao licenseDao;
    private UserDao userDao;
    private VirtualManagementSystemDao vmsDao;
    private StationDao stationDao;
    private DomainDao domainDao;
    private GlobalOptsDao globalOptsDao;
    private NodeDao nodeDao;
    private ApplianceStatsService applianceStatsService;
    private ScheduledExecutorServiceFactory scheduledExecutorServiceFactory;

    /**
     * Maps a query name to a query string; each non-null result is stored in the response under
     * the same name.
     */
    private Map<String, String> apiQueries;
    /**
     * The URL-encoded query string is appended directly to this prefix, so it must end where the
     * query value belongs.
     */
    private String apiQueryTarget = "https://127.0.0.1/lwl/api?json=";

    /**
     * Cached builders from getHttpClientBuilder: one checks server certificates, the other accepts
     * any certificate chain.
     */
    private HttpClientBuilder validatingHttpClientBuilder;
    private HttpClientBuilder trustingHttpClientBuilder;

    private MapJsonProvider mapJsonProvider;

    /**
     * Handle returned by scheduleAtFixedRate in init; destroy uses it to stop the daily task.
     */
    private Future<?> statsRefreshSchedule;

    /**
     * Leaves every dependency null, so the setters must be called before init.
     */
    public StatsServiceImpl() {
    }

    /**
     * Does not set mapJsonProvider or apiQueries and keeps the default apiQueryTarget; those still
     * need their setters when API queries are wanted.
     */
    @SuppressWarnings("java:S107")
    public StatsServiceImpl(String uploadStatsTarget, LicenseDao licenseDao, UserDao userDao,
                            VirtualManagementSystemDao vmsDao, StationDao stationDao, DomainDao domainDao,
                            GlobalOptsDao globalOptsDao, NodeDao nodeDao, ApplianceStatsService applianceStatsService,
                            ScheduledExecutorServiceFactory scheduledExecutorServiceFactory) {
        this.uploadStatsTarget = uploadStatsTarget;
        this.licenseDao = licenseDao;
        this.userDao = userDao;
        this.vmsDao = vmsDao;
        this.stationDao = stationDao;
        this.domainDao = domainDao;
        this.globalOptsDao = globalOptsDao;
        this.nodeDao = nodeDao;
        this.applianceStatsService = applianceStatsService;
        this.scheduledExecutorServiceFactory = scheduledExecutorServiceFactory;
    }

    public MapJsonProvider getMapJsonProvider() {
        return mapJsonProvider;
    }

    /**
     * Only used to parse API query responses, so it may stay unset while apiQueries is null.
     */
    public void setMapJsonProvider(MapJsonProvider mapJsonProvider) {
        this.mapJsonProvider = mapJsonProvider;
    }

    public String getApiQueryTarget() {
        return apiQueryTarget;
    }

    public void setApiQueryTarget(String apiQueryTarget) {
        this.apiQueryTarget = apiQueryTarget;
    }

    public Map<String, String> getApiQueries() {
        return apiQueries;
    }

    /**
     * A null map skips the custom API step entirely and leaves apiResults null in the response.
     */
    public void setApiQueries(Map<String, String> apiQueries) {
        this.apiQueries = apiQueries;
    }

    /**
     * Must run after all dependencies are set; because the task starts with zero delay, its first
     * run may begin before init returns.
     */
    @Override
    public void init() {
        getLog().info(getLog().isTraceEnabled() ? "Trace logging is enabled." : "Trace logging is not enabled.");

        // Marked initialized before the appliance service and schedule are set up, so a failure in
        // either still leaves this flag true.
        initialized = true;

        if (getLog().isTraceEnabled()) {
            getLog().trace("StatsServiceImpl has been initialized.");
        }
        // Must come before scheduling, because the version, hub stats and DB stats in each run
        // read the status this service loads.
        applianceStatsService.init();
        if (getLog().isTraceEnabled()) {
            getLog().trace(applianceStatsService.isInitialized() ? "ApplianceStatsServiceIml has been initialized " +
                    "with the following data: " : "ApplianceStatsServiceIml was not initialized properly.");
            if (applianceStatsService.isInitialized()) {
                getLog().trace("Hub stats: " + GSON.toJson(applianceStatsService.getHubApplianceStatus()));
                getLog().trace("DB stats: " + GSON.toJson(applianceStatsService.getDbApplianceStatus()));
            }
        }

        // Only checked when JVM assertions are enabled; otherwise a missing factory fails on the
        // next line with a NullPointerException.
        assert (getScheduledExecutorServiceFactory() != null);
        // Runs the refresh immediately and then every day; fixed-rate runs of one task never
        // overlap, so a slow run delays the next one.
        statsRefreshSchedule = getScheduledExecutorServiceFactory().getScheduledExecutorService()
            .scheduleAtFixedRate(() -> {
                try {
                    getLog().trace("Module initializing");
                    // A failure here is rethrown and caught by the outer handler, so the whole run
                    // is skipped, including the POST.
                    final GlobalOpts globalOpts = getGlobalOpts();
                    setStatsResponse(globalOpts);
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Generated stats callback {}, callback enabled {}", getStatsResponse(),
                                globalOpts.isEnableStatsCallback());
                    }
                    // The stats are refreshed on every run even when the callback is disabled, so
                    // getStatsResponse still shows current data.
                    if (globalOpts.isEnableStatsCallback()) {
                        HttpPost httpPost = new HttpPost(getUploadStatsTarget());
                        getLog().debug("Call-to-home URL Target: " + getUploadStatsTarget());
                        httpPost.setHeader("Accept", "application/json");
                        httpPost.setHeader("Content-type", "application/json");
                        try {
                            String data = GSON.toJson(getStatsResponse());
                            getLog().info("Stats Response generated: " + data);
                            // The StringEntity constructor declares UnsupportedEncodingException,
                            // which is why this catch is needed.
                            httpPost.setEntity(new StringEntity(data));
                        } catch (UnsupportedEncodingException e) {
                            getLog().error("Failed to parse stats into JSON", e);
                        } finally {
                            // The send sits in a finally block, so a POST is attempted even when
                            // building the body threw.
                            try {
                                // Uses the certificate-checking builder, so the upload target's
                                // certificate must pass default trust and hostname checks.
                                CloseableHttpClient client = getHttpClientBuilder(true).build();
                                try {
                                    CloseableHttpResponse httpResponse = client.execute(httpPost);
                                    if (httpResponse != null && httpResponse.getEntity() != null) {
                                        getLog().info("Upload stats successfully posted.");
                                        if (getLog().isTraceEnabled()) {
                                            getLog().trace("Response Status: " + httpResponse.getStatusLine()
                                                    .getStatusCode());
                                        }
                                        // Only a status of exactly 200 counts as success; for
                                        // example, a 201 or 204 reply still sets success to false.
                                        setSuccess(httpResponse.getStatusLine().getStatusCode() == 200);
                                        httpResponse.close();
                                    }
                                } catch (IOException e) {
                                    getLog().error("Failed to execute upload stats POST", e);
                                }
                            } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                                getLog().error("Failed to execute building the SSL context", e);
                            }
                        }
                    } else {
                        getLog().warn("Stats-callback disabled, not sending internal stats");
                    }
                } catch (Exception e) {
                    // Catching everything keeps the periodic task alive, because an exception
                    // escaping a fixed-rate task stops all of its later runs.
                    getLog().error("Error processing internal stats", e);
                }
            }, 0, 1, TimeUnit.DAYS);
    }

    /**
     * Synchronized because API query threads and the daily task can ask for a builder at the same
     * time; it returns the builder cached for the requested mode and builds a new one when the
     * check below calls for it.
     */
    private synchronized HttpClientBuilder getHttpClientBuilder(boolean validating)
            throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // Small shortcut for getting the existing builder
        if ((validating && validatingHttpClientBuilder == null)
                || (trustingHttpClientBuilder == null)) {
            // A trust material strategy that returns true for every chain is built only for the
            // trusting mode; the validating mode needs no custom context.
            SSLContext sslContext = !validating
                    ? SSLContexts.custom().loadTrustMaterial((chain, authType) -> true).build()
                    : null;
            // The validating mode uses HttpClient's default socket factory with standard trust and
            // hostname checks. The trusting mode limits protocols to TLSv1.2 and TLSv1.3, keeps
            // default cipher suites through the null, and skips hostname verification.
            SSLConnectionSocketFactory sslsf = validating
                    ? SSLConnectionSocketFactory.getSocketFactory()
                    : new SSLConnectionSocketFactory(sslContext,
                        new String[]{"TLSv1.2", "TLSv1.3"},
                        null,
                        NoopHostnameVerifier.INSTANCE);
            if (validating) {
                validatingHttpClientBuilder = HttpClients.custom().setSSLSocketFactory(sslsf);
            } else {
                trustingHttpClientBuilder = HttpClients.custom().setSSLSocketFactory(sslsf);
            }
        }

        // Returns whichever cached builder matches the mode; each caller then builds and owns its
        // own client from it.
        return validating ? validatingHttpClientBuilder : trustingHttpClientBuilder;
    }

    private ScheduledExecutorServiceFactory getScheduledExecutorServiceFactory() {
        return scheduledExecutorServiceFactory;
    }

    public void setScheduledExecutorServiceFactory(
            ScheduledExecutorServiceFactory scheduledExecutorServiceFactory) {
        this.scheduledExecutorServiceFactory = scheduledExecutorServiceFactory;
    }

    @Override
    public void destroy() {
        getLog().warn("Module destroying");
        if (statsRefreshSchedule != null) {
            // Passing true interrupts a run in progress, which can surface as InterruptedException
            // inside the blocking DAO or query waits.
            statsRefreshSchedule.cancel(true);
        }
        initialized = false;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Changes only the flag; it neither starts nor cancels the schedule.
     */
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Returns the live shared instance, which the daily task may be rewriting at the same time.
     */
    public StatsResponse getStatsResponse() {
        return statsResponse;
    }

    @SuppressWarnings("java:S1192")
    private void setStatsResponse(GlobalOpts globalOpts) {
        try {
            // Fields are filled in this order, and the first exception ends the sequence. If the
            // CID count fails, for example, the version, license, user and VM values are new while
            // the stations, DB, hub, CID configuration and API results keep the previous run's
            // values.
            statsResponse.setVersion(getVersion());
            statsResponse.setLicenseStats(getLicenseStats());
            statsResponse.setUserStats(getUserStats());
            statsResponse.setVMDirectories(getVmDirectories());
            statsResponse.setCIDStats(getCIDStats(globalOpts));
            statsResponse.setUsedCollectorsStations(getCollectorStations());
            statsResponse.setDBStats(getDBStats(globalOpts));
            statsResponse.setHubStats(getHubStats());
            // The configuration object from the global options is modified in place before it is
            // wrapped.
            statsResponse.setCidConfiguration(cleanupCidConfig(globalOpts.getCidConfiguration() != null
                    ? globalOpts.getCidConfiguration() : null));

            // Custom API data
            if (getApiQueries() != null) {
                // Runs last, so a failure in any earlier getter skips the API queries and keeps
                // the previous run's API results.
                runApiQueries();
            }
        } catch (RuntimeException | InterruptedException | ExecutionException | IllegalAccessException | InvocationTargetException e) {
            // Swallowing the error lets the caller still post whatever mix of new and old values
            // the response now holds.
            getLog().error("Failed to fetch stats", e);
        }
    }

    /**
     * Keeps the DEX configuration only when DEX is enabled and survey questions exist, stripping
     * every internal id from it. Otherwise it drops the DEX configuration entirely; a null input
     * yields null.
     */
    private CidConfigurationAdapter cleanupCidConfig(CidConfiguration cidConfig)
            throws IllegalAccessException, InvocationTargetException {
        // Remove internal ids here
        if (cidConfig != null) {
            // A DEX configuration without a question list is dropped even when DEX is enabled.
            if (cidConfig.getDexEnabled() && cidConfig.getDexConfiguration() != null
                    && cidConfig.getDexConfiguration().getSurveryQuestions() != null) {
                 cidConfig.getDexConfiguration().getSurveryQuestions()
                         .forEach(this::cleanupDexSurvey);
            } else
                cidConfig.setDexConfiguration(null);
        }
        return cidConfig != null
                ? new CidConfigurationAdapter(cidConfig)
                : null;
    }

    /**
     * Clears the survey id and walks its choices; cleanupDexChoice calls back here for nested
     * surveys, so recursion ends only where a choice has no selection survey.
     */
    private void cleanupDexSurvey(DexConfigurationSurvey survey) {
        survey.setId(null);
        if (survey.getChoices() != null) {
            survey.getChoices().forEach(this::cleanupDexChoice);
        }
    }

    /**
     * Clears the choice id and descends into the survey this choice leads to, if any.
     */
    private void cleanupDexChoice(DexConfigurationSurveyChoice choice) {
        choice.setId(null);
        if (choice.getSelectionSurvey() != null) {
            cleanupDexSurvey(choice.getSelectionSurvey());
        }
    }

    /**
     * Submits the query to the shared executor and returns at once. The Future yields the first
     * row of the response's table, or null when the reply is not a 200 with a body, has no table
     * list, or the row is empty; an I/O or parse failure surfaces as ExecutionException from get.
     */
    private Future<Map<String, ?>> runApiQuery(String queryName, String queryString) {
        // The query string is URL-encoded so it can sit inside the json= parameter of the default
        // target; the single-argument encode uses the platform default charset.
        final String requestUrl = getApiQueryTarget() + URLEncoder.encode(queryString);
        return getScheduledExecutorServiceFactory().getScheduledExecutorService()
                .submit(new Callable<Map<String, ?>>() {
                    @Override
                    public Map<String, ?> call() throws Exception {
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("Running API query: {}, string {}, URL {}", queryName, queryString, requestUrl);
                        }
                        HttpGet apiRequest = new HttpGet(requestUrl);
                        apiRequest.setHeader("Accept", "application/json");
                        apiRequest.setHeader("Content-type", "application/json");
                        CloseableHttpClient client = null;
                        CloseableHttpResponse httpResponse = null;
                        Map<String, ?> tableData = null;
                        try {
                            // Each query builds its own client from the validating builder and
                            // closes it in the finally below.
                            client = getHttpClientBuilder(true).build();
                            httpResponse = client.execute(apiRequest);
                            // Any status other than 200 returns null without reading the body.
                            if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200
                                    && httpResponse.getEntity() != null) {
                                if (getLog().isTraceEnabled()) {
                                    getLog().trace("API query {} complete", queryName);
                                }
                                Map<String, ?> jsonMap = getMapJsonProvider().toMap(httpResponse.getEntity().getContent());
                                if (getLog().isTraceEnabled()) {
                                    getLog().trace("Read response: {}", jsonMap);
                                }
                                // Only the table key is used. For example, a reply with a two-row
                                // table returns just the first row and logs a warning, while an
                                // empty table returns null.
                                Object rawTableData = jsonMap.get("table");
                                if (getLog().isTraceEnabled()) {
                                    getLog().trace("Read table data: {}", rawTableData);
                                }
                                // A table that is present but not a JSON array is ignored, giving
                                // a null result.
                                if (rawTableData != null && rawTableData instanceof List) {
                                    @SuppressWarnings("unchecked")
                                    List<Map<String, ?>> tableDataList = (List) rawTableData;
                                    if (tableDataList.size() > 1) {
                                        getLog().warn("More than one entry returned in table data, returning first only");
                                    }
                                    // The unchecked cast assumes rows are JSON objects; a row of
                                    // another type throws ClassCastException here, and the caller
                                    // sees it as ExecutionException.
                                    tableData = !tableDataList.isEmpty() ? tableDataList.get(0) : null;
                                }
                            }
                        } finally {
                            // Response and client are closed on every path, including exceptions
                            // from execute or parsing.
                            if (httpResponse != null) {
                                httpResponse.close();
                            }
                            if (client != null) {
                                client.close();
                            }
                        }
                        // An empty first row is reported as null, the same as no data.
                        return tableData != null && !tableData.isEmpty() ? tableData : null;
                    }
                });
    }

    /**
     * Submits all queries before waiting on any, so they can run concurrently on the executor. It
     * then gathers the results into a fresh map that replaces the response's apiResults.
     */
    private void runApiQueries() {
        Map<String, Map<String, ?>> apiResults = null;
        Map<String, Future<Map<String, ?>>> apiCallResults = new HashMap<>();
        if (getApiQueries() != null) {
            apiResults = new HashMap<>(getApiQueries().size());
            // Query names are the map keys, so each name produces exactly one request.
            for (String queryName : getApiQueries().keySet()) {
                apiCallResults.put(queryName, runApiQuery(queryName, getApiQueries().get(queryName)));
            }
            Map<String, ?> apiQueryResult = null;
            for (String queryName : apiCallResults.keySet()) {
                try {
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Fetching results for query {}", queryName);
                    }
                    // Blocks until this query finishes; a failed query is logged and left out
                    // without affecting the others.
                    apiQueryResult = apiCallResults.get(queryName).get();
                    // Null results are left out, so a query with no data has no key in the
                    // response.
                    if (apiQueryResult != null) {
                        apiResults.put(queryName, apiQueryResult);
                    }
                } catch (InterruptedException | ExecutionException e) {
                    getLog().error("Failed to fetch results for query: " + queryName, e);
                }
            }
        }
        // If no query produced data, apiResults is set to null rather than an empty map, which
        // keeps the key out of the JSON.
        statsResponse.setApiResults(apiResults != null && !apiResults.isEmpty() ? apiResults
                : null);
    }

    /**
     * Blocks on the DAO's Future; errors are logged here and rethrown so the daily run stops
     * before building stats.
     */
    private GlobalOpts getGlobalOpts() throws ExecutionException, InterruptedException {
        GlobalOpts globalOpts = null;
        try {
            globalOpts = globalOptsDao.get().get();
        } catch (RuntimeException | InterruptedException | ExecutionException e) {
            getLog().error("Failed to fetch GlobalOpts details", e);
            // Rethrowing the caught exception keeps its original type, which the declared throws
            // clause allows.
            throw e;
        }
        return globalOpts;
    }

    private LicenseDao getLicenseDao() {
        return licenseDao;
    }

    public void setLicenseDao(LicenseDao licenseDao) {
        this.licenseDao = licenseDao;
    }

    /**
     * Reads the version from the hub appliance status loaded when applianceStatsService was
     * initialized.
     */
    private String getVersion() {
        return applianceStatsService.getHubApplianceStatus().getVersion();
    }

    /**
     * Waits for the license lookup and wraps it; any failure is logged and rethrown, which stops
     * the remaining fields in setStatsResponse.
     */
    private LicenseStats getLicenseStats() throws ExecutionException, InterruptedException {
        License license = null;
        try {
            license = getLicenseDao().getLicense().get();
        } catch (RuntimeException | ExecutionException | InterruptedException e) {
            getLog().error("Failed to get License details", e);
            throw e;
        }
        // LicenseStats receives whatever the DAO returned, including null.
        return new LicenseStats(license);
    }

    /**
     * Combines the activated user count with the domain count into one UserStats; a failure in
     * either call discards both values.
     */
    private UserStats getUserStats() throws InterruptedException, ExecutionException {
        UserStats userStats = new UserStats();
        @SuppressWarnings("UnusedVariable")
        boolean deleted = false;
        try {
            // Only checked when assertions are enabled; otherwise a missing DAO throws
            // NullPointerException, which the catch logs and rethrows.
            assert getUserDao() != null;
            userStats.setUsedCount(getUserDao().getActivatedUserCount().get());
            userStats.setDirectoriesCount(getDomainDao().getCount(false).get());
        } catch (RuntimeException | InterruptedException | ExecutionException e) {
            getLog().error("Failed to get User details", e);
            throw e;
        }
        return userStats;
    }

    private DomainDao getDomainDao() {
        return domainDao;
    }

    public void setDomainDao(DomainDao domainDao) {
        this.domainDao = domainDao;
    }

    private UserDao getUserDao() {
        return userDao;
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    /**
     * Counts VM directories by loading the full list and taking its size, so the cost grows with
     * the number of entries.
     */
    private int getVmDirectories() throws InterruptedException, ExecutionException {
        int vmDirectories = 0;
        try {
            vmDirectories = getVmsDao().getAll().get().size();
        } catch (RuntimeException | InterruptedException | ExecutionException e) {
            getLog().error("Failed to get VM Directories count", e);
            throw e;
        }
        return vmDirectories;
    }

    private VirtualManagementSystemDao getVmsDao() {
        return vmsDao;
    }

    public void setVmsDao(VirtualManagementSystemDao vmsDao) {
        this.vmsDao = vmsDao;
    }

    /**
     * Blocks on the station count and rethrows any failure after logging it.
     */
    private int getCollectorStations() throws InterruptedException, ExecutionException {
        int usedStations = 0;
        try {
            usedStations = getStationDao().getCount().get();
        } catch (RuntimeException | InterruptedException | ExecutionException e) {
            getLog().error("Failed to get UsedCollectorStation count", e);
            throw e;
        }
        return usedStations;
    }

    private StationDao getStationDao() {
        return stationDao;
    }

    public void setStationDao(StationDao stationDao) {
        this.stationDao = stationDao;
    }

    /**
     * Copies the two intervals from the global options and counts nodes that have a CID and are
     * not deleted.
     */
    private CIDStats getCIDStats(GlobalOpts globalOpts) throws InterruptedException, ExecutionException {
        NodeQueryParameters parameters = new NodeQueryParameters();
        parameters.setIncludeDeleted(false);
        parameters.setHasCid(true);

        CIDStats cidStats = new CIDStats();
        cidStats.setCallbackFrequency(globalOpts.getUpdateInterval());
        cidStats.setSamplingFrequency(globalOpts.getDefaultCollectionInterval());

        try {
            // Only DataAccessException and the Future exceptions are logged here; other runtime
            // exceptions pass up unlogged to setStatsResponse's handler.
            cidStats.setUsedKeys(getNodeDao().getCount(parameters).get());
        } catch (DataAccessException | InterruptedException | ExecutionException e) {
            getLog().error("Failed to get UsedCIDKeys count", e);
            throw e;
        }

        return cidStats;
    }

    private NodeDao getNodeDao() {
        return nodeDao;
    }

    public void setNodeDao(NodeDao nodeDao) {
        this.nodeDao = nodeDao;
    }

    /**
     * Fills the shared appliance fields: CPU count is the number of CPU info entries, and RAM and
     * disk are megabytes divided by 1024.0. For example, 16384 MB of memory gives 16.0.
     */
    private void setApplianceStats(ApplianceStatus appStatus, AbstractApplianceStats appStats) {
        appStats.setCpuCount(appStatus.getCPUInfo().size());
        appStats.setRam(appStatus.getMemoryInfo().getTotalMb() / 1024.0f);
        // Takes the first partition whose path equals /var/lib/pgsql, ignoring case; with no such
        // partition the DB disk is null.
        appStats.setDbDisk(appStatus.getPartitionInfo().stream()
                .filter(p -> p.getPath().equalsIgnoreCase("/var/lib/pgsql"))
                .map(p -> p.getUsage().getTotalMb() / 1024.0f)
                .findFirst().orElse(null));
    }

    /**
     * Builds the database section from the purge retention settings and the DB appliance status.
     */
    private DBStats getDBStats(GlobalOpts globalOpts) {

        DBStats dbStats = new DBStats();
        dbStats.setRollupDays(globalOpts.getDatabasePurgeParameters().getDailyRollupDataRetentionPeriodDays());
        dbStats.setRetentionDetailDays(globalOpts.getDatabasePurgeParameters().getAuditDataRetentionPeriodDays());
        // Rollup counts as enabled only for a positive rollup retention; for example, 0 days gives
        // false and 30 days gives true.
        dbStats.setRollupStatus(dbStats.getRollupDays() > 0);
        ApplianceStatus dbStatus = applianceStatsService.getDbApplianceStatus();
        setApplianceStats(dbStatus, dbStats);
        return dbStats;
    }

    /**
     * Uses the hub appliance status for the platform and the shared CPU, RAM and disk fields.
     */
    private HubStats getHubStats() {
        HubStats hubStats = new HubStats();
        ApplianceStatus hubStatus = applianceStatsService.getHubApplianceStatus();
        hubStats.setPlatform(hubStatus.getPlatform());
        setApplianceStats(hubStatus, hubStats);
        return hubStats;
    }

    public String getUploadStatsTarget() {
        return uploadStatsTarget;
    }

    public void setUploadStatsTarget(String uploadStatsTarget) {
        this.uploadStatsTarget = uploadStatsTarget;
    }

    public void setGlobalOptsDao(GlobalOptsDao globalOptsDao) {
        this.globalOptsDao = globalOptsDao;
    }

    public void setApplianceStatsService(ApplianceStatsService applianceStatsService) {
        this.applianceStatsService = applianceStatsService;
    }

    /**
     * Reports the last recorded POST outcome; it starts false and can stay at an older run's
     * value, as described at its field.
     */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
