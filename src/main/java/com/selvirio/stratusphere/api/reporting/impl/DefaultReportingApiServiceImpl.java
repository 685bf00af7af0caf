/*
 * Serves reporting REST endpoints along two paths. The first is a pass-through query path: it
 * hashes legacy JSON API parameters into a query ID, then serves results from Guava loading caches
 * while holding per-client and global semaphores. The second is a structured query path: it turns
 * the requested fields into nested SQL subqueries over configured tables and runs them through
 * JDBC. Field configuration is rebuilt into fieldConfigMap, tableFieldMap and an undirected table
 * graph under the write lock of configLock, and runQuery reads that state under the read lock. A
 * structured query flows through validateFields, then analyzeQuery, then executeQuery, which calls
 * generateQueryForTable once per table, with each call wrapping the previous SQL as a subquery and
 * patching its marker comments. init must run before any request, because it creates the
 * semaphores and the client cache that the pass-through path dereferences.
 */
package com.selvirio.stratusphere.api.reporting.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.google.common.graph.MutableNetwork;
import com.google.common.graph.NetworkBuilder;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.protobuf.util.JsonFormat;
import com.selvirio.common.db.ConnectionType;
import com.selvirio.common.db.TemplateFactory;
import com.selvirio.common.db.TransactionFactory;
import com.selvirio.common.rest.api.AbstractRestServiceImpl;
import com.selvirio.common.rest.api.RequestError;
import com.selvirio.hashids.HashIdGenerator;
import com.selvirio.stratusphere.api.reporting.ReportingApiService;
import com.selvirio.stratusphere.api.reporting.ReportingServiceConfigurationReloadedEvent;
import com.selvirio.stratusphere.api.reporting.dao.CustomReportDao;
import com.selvirio.stratusphere.api.reporting.dao.ReportCategoryDao;
import com.selvirio.stratusphere.api.reporting.impl.config.FieldConfiguration;
import com.selvirio.stratusphere.api.reporting.impl.config.FieldTableConfiguration;
import com.selvirio.stratusphere.api.reporting.impl.config.FieldType;
import com.selvirio.stratusphere.api.reporting.impl.config.ServiceConfiguration;
import com.selvirio.stratusphere.api.reporting.impl.query.QueryState;
import com.selvirio.stratusphere.api.reporting.model.Aggregate;
import com.selvirio.stratusphere.api.reporting.model.CustomReport;
import com.selvirio.stratusphere.api.reporting.model.CustomReportFormat;
import com.selvirio.stratusphere.api.reporting.model.Frequency;
import com.selvirio.stratusphere.api.reporting.model.Period;
import com.selvirio.stratusphere.api.reporting.model.Query;
import com.selvirio.stratusphere.api.reporting.model.QueryCondition;
import com.selvirio.stratusphere.api.reporting.model.QueryInfo;
import com.selvirio.stratusphere.api.reporting.model.QueryOrderDirection;
import com.selvirio.stratusphere.api.reporting.model.QueryResult;
import com.selvirio.stratusphere.api.reporting.model.QueryResultRow;
import com.selvirio.stratusphere.api.reporting.model.QueryValue;
import com.selvirio.stratusphere.api.reporting.model.ReportCategory;
import com.selvirio.stratusphere.api.reporting.model.simple.SimpleReportCategory;
import com.selvirio.stratusphere.model.session.StratusphereSession;
import com.selvirio.stratusphere.session.PermissionsRequired;
import com.selvirio.stratusphere.session.SessionRequired;
import com.selvirio.stratusphere.session.StratusphereSessionUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.jaxrs.ext.multipart.Multipart;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

/**
 * Request and response bodies default to JSON, and every endpoint requires a session unless a
 * method annotation relaxes it, as the POST query endpoint does for local callers.
 */
@Produces("application/json")
@Consumes("application/json")
@SessionRequired
public class DefaultReportingApiServiceImpl extends AbstractRestServiceImpl implements ReportingApiService {
    /**
     * Accepts only ASCII letters and underscores, in either case, so "device_name" matches while
     * "name1", "a.b" or "x;y" do not. Configured field names, requested fields and order fields
     * are all checked against it before any of them is written into SQL text.
     */
    private static final Pattern VALID_FIELD_PATTERN = Pattern.compile("[a-z_]+",Pattern.CASE_INSENSITIVE);
    /**
     * Alias stem for the wrapped subquery. The query built for table index d is joined into the
     * next table's query as "sq" followed by d, so the second table in the order sees the first
     * table's SQL as sq0.
     */
    private static final String SUBQUERY_PREFIX = "sq";

    /**
     * Placed in each table's select list after its own columns. When a later table needs a join
     * column that this query does not yet select, the marker is replaced by ",table.column as
     * field" followed by the marker again, so further columns can still be added. Because it is an
     * SQL block comment, any marker left in the final text is ignored by the database.
     */
    private final static String JOIN_COLUMNS_MARKER = "/* ADDITIONAL JOIN COLUMNS */";
    /**
     * Quoted because replaceFirst and replaceAll take a regular expression, and the marker
     * contains the regex metacharacters "*".
     */
    private final static String JOIN_COLUMNS_MARKER_PATTERN = Pattern.quote(JOIN_COLUMNS_MARKER);
    /**
     * Always appended as the last text of each table query. A later table replaces it with " group
     * by field" or ", field" plus the marker itself when it adds a join column to an aggregating
     * parent.
     */
    private final static String GROUPBY_COLUMNS_MARKER = "/* ADDITIONAL GROUPBY COLUMNS */";
    private final static String GROUPBY_COLUMNS_MARKER_PATTERN = Pattern.quote(GROUPBY_COLUMNS_MARKER);
    /**
     * Sits between the table's own columns and its from clause, and is replaced at the end of
     * generateQueryForTable with the parent-alias-qualified columns carried up from the subquery.
     */
    private final static String PARENT_COLUMNS_MARKER = "/* PARENT COLUMNS */";
    private final static String PARENT_COLUMNS_MARKER_PATTERN = Pattern.quote(PARENT_COLUMNS_MARKER);
    /**
     * Names handed to the base class through getEqualsExcludeFields and getHashCodeExcludeFields.
     */
    private static final Collection<String> EXCLUDE_FIELDS = Sets.newHashSet(
        "propertiesUtil",
        "propertiesHolder",
        "templateFactory",
        "transactionFactory"
    );


    /**
     * Guards fieldConfigMap, tableFieldMap and tableNetwork. initConfig holds the write lock while
     * rebuilding them, and runQuery holds the read lock for its whole build-and-execute step, so a
     * reload never interleaves with query generation.
     */
    private final ReadWriteLock configLock = new ReentrantReadWriteLock();

    /**
     * Shared Jackson mapper, used to decode legacy API parameters and to re-serialize them when
     * direct SQL output is on.
     */
    private final ObjectMapper mapper = new ObjectMapper();


    /**
     * Field name to its configuration. Only names that pass VALID_FIELD_PATTERN are stored, and a
     * later duplicate name replaces the earlier entry.
     */
    private final Map<String,FieldConfiguration> fieldConfigMap = new HashMap<String,FieldConfiguration>();
    /**
     * Table name to every FieldTableConfiguration that places some field in that table.
     * generateConditionSql uses it to find which condition fields a table can filter, and
     * generateQueryForTable uses it to find a parent's column for a join field.
     */
    private final Map<String,Set<FieldTableConfiguration>> tableFieldMap = new HashMap<String,Set<FieldTableConfiguration>>();


    /**
     * Values are response bodies, gzip-compressed when the configuration says so; getResponseValue
     * undoes the compression before sending. Normal calls use this cache, and forced calls also
     * copy their result into it.
     */
    private LoadingCache<QueryInfo,byte[]> standardLegacyApiQueryCache;
    /**
     * Used for calls flagged as structure calls, whose query IDs leave out the custom date keys,
     * so one entry serves every date range.
     */
    private LoadingCache<QueryInfo,byte[]> structureLegacyApiQueryCache;
    /**
     * Used when ignoreCache is set. Because it takes precedence over the structure flag, a forced
     * structure call still goes through this cache.
     */
    private LoadingCache<QueryInfo,byte[]> forceLegacyApiQueryCache;



    private org.apache.http.impl.client.HttpClientBuilder httpClientBuilder;

    private TransactionFactory transactionFactory;
    private TemplateFactory templateFactory;

    /**
     * Nodes are table names. An edge is the two-element set of a field's configurations in two
     * tables, so parallel edges are allowed: two tables that share three fields are joined by
     * three edges, one per field.
     */
    private MutableNetwork<String,Set<FieldTableConfiguration>> tableNetwork;

    private ServiceConfiguration serviceConfiguration;

    /**
     * When true, getQueryId adds output=showsql to the decoded parameters after hashing, so the
     * query ID is the same either way.
     */
    private boolean legacyApiDirectSql;
    private StratusphereSessionUtil stratusphereSessionUtil;

    private List<String> preloadStructureApiCalls;

    private ReportCategoryDao reportCategoryDao;
    private CustomReportDao customReportDao;

    private HashIdGenerator hashIdGenerator;


    /**
     * Permit count for the global semaphore, read once by init.
     */
    private int globalRequestLimit;
    /**
     * Permit count each new client semaphore starts with.
     */
    private int clientRequestLimit;

    /**
     * Minutes of inactivity after which a client's semaphore is dropped from clientRequestCache.
     */
    private int clientRequestCacheTimeoutMin;
    /**
     * Seconds a request waits for each semaphore in turn, so with a value of 30 a request can wait
     * up to 60 seconds in total.
     */
    private int clientRequestThrottleTimeoutSec;

    /**
     * Null until init creates it with globalRequestLimit permits.
     */
    private Semaphore globalRequests = null;
    /**
     * One semaphore per remote address, created lazily by the cache loader in init.
     */
    private LoadingCache<InetAddress,Semaphore> clientRequestCache = null;
    /**
     * When false, loopback callers wait up to 1000 seconds for permits instead of the configured
     * throttle timeout.
     */
    private boolean throttleLocalRequests;


    public boolean isThrottleLocalRequests() {
        return throttleLocalRequests;
    }

    public void setThrottleLocalRequests(boolean throttleLocalRequests) {
        this.throttleLocalRequests = throttleLocalRequests;
    }

    public int getClientRequestThrottleTimeoutSec() {
        return clientRequestThrottleTimeoutSec;
    }

    public void setClientRequestThrottleTimeoutSec(int clientRequestThrottleTimeoutSec) {
        this.clientRequestThrottleTimeoutSec = clientRequestThrottleTimeoutSec;
    }



    public int getGlobalRequestLimit() {
        return globalRequestLimit;
    }

    public int getClientRequestCacheTimeoutMin() {
        return clientRequestCacheTimeoutMin;
    }

    public void setClientRequestCacheTimeoutMin(int clientRequestCacheTimeoutMin) {
        this.clientRequestCacheTimeoutMin = clientRequestCacheTimeoutMin;
    }

    public void setGlobalRequestLimit(int globalRequestLimit) {
        this.globalRequestLimit = globalRequestLimit;
    }

    public int getClientRequestLimit() {
        return clientRequestLimit;
    }

    public void setClientRequestLimit(int clientRequestLimit) {
        this.clientRequestLimit = clientRequestLimit;
    }

    public CustomReportDao getCustomReportDao() {
        return customReportDao;
    }

    public void setCustomReportDao(CustomReportDao customReportDao) {
        this.customReportDao = customReportDao;
    }

    public HashIdGenerator getHashIdGenerator() {
        return hashIdGenerator;
    }

    public void setHashIdGenerator(HashIdGenerator hashIdGenerator) {
        this.hashIdGenerator = hashIdGenerator;
    }

    public ReportCategoryDao getReportCategoryDao() {
        return reportCategoryDao;
    }

    public void setReportCategoryDao(ReportCategoryDao reportCategoryDao) {
        this.reportCategoryDao = reportCategoryDao;
    }

    public List<String> getPreloadStructureApiCalls() {
        return preloadStructureApiCalls;
    }

    public void setPreloadStructureApiCalls(List<String> preloadStructureApiCalls) {
        this.preloadStructureApiCalls = preloadStructureApiCalls;
    }

    public LoadingCache<QueryInfo, byte[]> getStandardLegacyApiQueryCache() {
        return standardLegacyApiQueryCache;
    }

    public void setStandardLegacyApiQueryCache(LoadingCache standardLegacyApiQueryCache) {
        this.standardLegacyApiQueryCache = standardLegacyApiQueryCache;
    }

    public LoadingCache<QueryInfo, byte[]> getStructureLegacyApiQueryCache() {
        return structureLegacyApiQueryCache;
    }


    public void setStructureLegacyApiQueryCache(LoadingCache structureLegacyApiQueryCache) {
        this.structureLegacyApiQueryCache = structureLegacyApiQueryCache;
    }

    public LoadingCache<QueryInfo, byte[]> getForceLegacyApiQueryCache() {
        return forceLegacyApiQueryCache;
    }

    public void setForceLegacyApiQueryCache(LoadingCache forceLegacyApiQueryCache) {
        this.forceLegacyApiQueryCache = forceLegacyApiQueryCache;
    }

    public boolean isLegacyApiDirectSql() {
        return legacyApiDirectSql;
    }

    public void setLegacyApiDirectSql(boolean legacyApiDirectSql) {
        this.legacyApiDirectSql = legacyApiDirectSql;
    }

    public org.apache.http.impl.client.HttpClientBuilder getHttpClientBuilder() {
        return httpClientBuilder;
    }

    public void setHttpClientBuilder(org.apache.http.impl.client.HttpClientBuilder httpClientBuilder) {
        this.httpClientBuilder = httpClientBuilder;
    }

    public StratusphereSessionUtil getStratusphereSessionUtil() {
        return stratusphereSessionUtil;
    }

    public void setStratusphereSessionUtil(StratusphereSessionUtil stratusphereSessionUtil) {
        this.stratusphereSessionUtil = stratusphereSessionUtil;
    }

    public TransactionFactory getTransactionFactory() {
        return transactionFactory;
    }

    public void setTransactionFactory(TransactionFactory transactionFactory) {
        this.transactionFactory = transactionFactory;
    }

    public TemplateFactory getTemplateFactory() {
        return templateFactory;
    }

    public void setTemplateFactory(TemplateFactory templateFactory) {
        this.templateFactory = templateFactory;
    }

    /**
     * Must run before any request: it creates the global semaphore and the client cache used by
     * runLegacyApiQueryCommon, loads field configuration, and optionally starts a background
     * preload of structure calls.
     */
    public void init() {
        if(getLog().isTraceEnabled()) getLog().trace("Initializing");

        if(getLog().isTraceEnabled()) getLog().trace("Initializing global request limit to: {}",getGlobalRequestLimit());
        // A limit of zero gives no permits, so every request waits the full throttle timeout for
        // the global semaphore.
        this.globalRequests = new Semaphore(getGlobalRequestLimit());

        if(getLog().isTraceEnabled()) getLog().trace("Initializing client-request cache, per-client limit to: {}",getClientRequestLimit());

        // Soft values let the garbage collector reclaim an idle client's semaphore under memory
        // pressure. The next get for that address then builds a fresh semaphore with the full
        // permit count. Entries also expire after the configured minutes without access.
        clientRequestCache = CacheBuilder.newBuilder()
            .softValues()
            .expireAfterAccess(getClientRequestCacheTimeoutMin(), TimeUnit.MINUTES)
            .build(new CacheLoader<InetAddress, Semaphore>() {
                @Override
                public Semaphore load(InetAddress key) throws Exception {
                    if(getLog().isTraceEnabled()) getLog().trace("Initializing client semaphore for {}, per-client limit to: {}",key,getClientRequestLimit());
                    // Every address starts with clientRequestLimit permits, regardless of how many
                    // permits an expired or reclaimed semaphore had in use.
                    return new Semaphore(getClientRequestLimit());
                }
            });

        // Field configuration is loaded after the throttling state, and a failure here is logged
        // inside initConfig rather than thrown, so init still completes.
        initConfig();

        // Preloading happens only when a list of structure calls has been injected.
        if(getPreloadStructureApiCalls() != null) {
            // Runs each configured call once, one after another, on the shared scheduled executor
            // rather than on the caller's thread.
            Runnable structureApiPreload = new Runnable(){
                @Override
                public void run(){
                    try {
                        for(String preloadStructureApiCall : getPreloadStructureApiCalls()) {
                            if (getLog().isTraceEnabled()) getLog().trace("Pre-running structure query: {}", preloadStructureApiCall);
                            // Passes no request, response or async response, sets wait to true and
                            // the structure flag, and keeps the cache, so each result lands in the
                            // structure cache. With a null request the local host address is used,
                            // and no session is needed.
                            runLegacyApiQueryCommon(null, null, preloadStructureApiCall, true, null, true, false);
                            try {
                                // Five-second pause between preload calls. An interrupt is only
                                // logged, and the loop moves on to the next call.
                                Thread.sleep(5000);
                            } catch(InterruptedException e) {
                                getLog().trace("Interrupted on preload sleep",e);
                            }
                        }
                    } catch(Exception e) {
                        getLog().error("API structure preload/refresh failed",e);
                    }
                }
            };
            // Submitted once. The returned future is not kept, so failures surface only through
            // the error log.
            getScheduledExecutorServiceFactory().getScheduledExecutorService()
                .submit(structureApiPreload);


        }
    }


    @Override
    protected Collection<String> getEqualsExcludeFields() {
        return EXCLUDE_FIELDS;
    }

    @Override
    protected Collection<String> getHashCodeExcludeFields() {
        return EXCLUDE_FIELDS;
    }

    public ServiceConfiguration getServiceConfiguration() {
        return serviceConfiguration;
    }

    public void setServiceConfiguration(ServiceConfiguration serviceConfiguration) {
        this.serviceConfiguration = serviceConfiguration;
    }

    /**
     * Guava EventBus handler, invoked for each posted reload event once this object is registered
     * with the bus.
     */
    @Subscribe
    public void onServiceConfigurationReloadEvent(ReportingServiceConfigurationReloadedEvent evt) {
        // Compares by reference, so only a reload of the exact configuration object held here
        // triggers a rebuild; events for other configurations are ignored.
        if(getServiceConfiguration() != null && evt.getSource() == getServiceConfiguration()) {
            initConfig();
        }
    }

    /**
     * Rebuilds field state under the write lock, which waits for any in-flight runQuery readers to
     * finish. A RuntimeException is logged and not rethrown, so neither init nor event delivery
     * fails because of a bad configuration.
     */
    private void initConfig() {
        try {
            configLock.writeLock().lock();
            initFields();
        } catch(RuntimeException e) {
            getLog().error("Failed to load service configuration, reverting to previous config if available",e);
        } finally {
            // Unlock sits in finally so a failed rebuild still releases the write lock and
            // runQuery is not blocked forever.
            configLock.writeLock().unlock();
        }
    }

    /**
     * Starts from empty maps and a new graph, then registers each field whose name passes
     * VALID_FIELD_PATTERN, along with all of its table configurations. Fields with invalid names
     * are logged and skipped. A null serviceConfiguration or field collection throws here, and
     * initConfig catches that.
     */
    private void initFields() {
        if(getLog().isTraceEnabled()) getLog().trace("Initializing fields");
        fieldConfigMap.clear();
        tableFieldMap.clear();

        // Undirected network with parallel edges. Self-loops stay at Guava's default of
        // disallowed, which updateTableGraph respects by skipping same-table pairs.
        tableNetwork = NetworkBuilder.undirected()
                .allowsParallelEdges(true)
                .build();

        final Collection<FieldConfiguration> fields = serviceConfiguration.getFieldConfiguration();
        if(getLog().isTraceEnabled()) getLog().trace("Read fields: {}",fields);

        // A field with a valid name is added to fieldConfigMap and each of its table
        // configurations is added to that table's set. Only then are its graph edges created.
        fields.forEach(f->{
            if(VALID_FIELD_PATTERN.matcher(f.getFieldName()).matches()) {
                if(getLog().isTraceEnabled()) getLog().trace("Found field: {}",f);
                fieldConfigMap.put(f.getFieldName(),f);
                f.getTableConfiguration().forEach(qtable -> {
                    Set<FieldTableConfiguration> tableFieldConfigs = tableFieldMap.get(qtable.getTableName());
                    // First configuration seen for a table creates that table's set. Adding the
                    // same configuration again has no effect, since the value is a set.
                    if(tableFieldConfigs == null) {
                        tableFieldConfigs = Sets.newHashSet();
                        tableFieldMap.put(qtable.getTableName(),tableFieldConfigs);
                    }
                    if(getLog().isTraceEnabled()) getLog().trace("Adding FieldTableConfig {} to table {}",qtable,qtable.getTableName());
                    tableFieldConfigs.add(qtable);
                });
                // Graph edges exist only for fields provided by more than one table. They are what
                // findJoinPaths walks to connect tables that share no selected field.
                updateTableGraph(f);
            } else getLog().warn("Invalid field: {}",f);
        });
    }

    /**
     * Parses a JSON object into a TreeMap ordered by key, so iteration order is independent of the
     * order of keys in the text. Any parse failure is logged and turned into null, which every
     * caller must check.
     */
    private Map<String,Object> decodeApiQuery(String apiQuery) {
        try {
            return mapper.readValue(apiQuery, MAP_TYPE_REF);
        } catch(Exception me) {
            getLog().error("Direct map decode failed",me);
            return null;
        }
    }

    /**
     * TreeMap type for Jackson, giving the key-sorted order that decodeApiQuery relies on.
     */
    private static final TypeReference<TreeMap<String,Object>> MAP_TYPE_REF
        = new TypeReference<TreeMap<String,Object>>() {};


    /**
     * Returns a two-element array: index 0 holds the parameters to forward, and index 1 holds the
     * murmur3 128-bit hash in hex, which is used as the query ID. The JSON is first read as a
     * LegacyApiQuery wrapper and its api map is used; if that fails, it falls back to decoding the
     * whole text as a plain map.
     */
    private String[] getQueryId(HttpServletRequest request, String apiParams, boolean isStructureCall) {
        if(getLog().isTraceEnabled()) getLog().trace("Getting query ID for request from {}, params {}",request,apiParams);
        final Hasher hasher = Hashing.murmur3_128().newHasher();

        try {
            Map<String,Object> apiMap = null;
            try {
                LegacyApiQuery query = mapper.readValue(apiParams, LegacyApiQuery.class);
                apiMap = query.getApi();
            } catch(Exception e) {
                if(getLog().isTraceEnabled()) getLog().trace("Falling back to direct map decode for {}",apiParams);
                apiMap = decodeApiQuery(apiParams);
            }
            // Both decoders failed. This is an IllegalArgumentException rather than an
            // IOException, so it escapes the catch below and becomes a 400 in the calling task.
            if(apiMap == null) throw new IllegalArgumentException("Could not decoded request");
            if(getLog().isTraceEnabled()) getLog().trace("API map is: {}",apiMap);
            // Each key is hashed before its value, so {"a":"x"} and {"b":"x"} produce different
            // IDs, and entries with null values contribute only their key.
            apiMap.forEach((key, value) -> {

                // don't hash date fields on structure calls
                if(isStructureCall && (key.equalsIgnoreCase("custom_start_date") || key.equalsIgnoreCase("custom_end_date"))) {
                    if (getLog().isTraceEnabled()) getLog().trace("Ignoring field {} on structure call", key);
                } else {
                    // Strings are hashed with the platform default charset, so IDs computed for
                    // non-ASCII keys or values depend on the JVM's charset setting.
                    hasher.putString(key, Charset.defaultCharset());
                    if (value != null) {
                        hasher.putObject(value, (from, into) -> {
                            if (getLog().isTraceEnabled())getLog().trace("Adding value {}, type {} to hash", from, from != null ? from.getClass() : null);
                            // Collections are hashed through the hash code of a HashSet built from
                            // them, so order and duplicates do not change the ID: [1,2,2] and
                            // [2,1] hash alike.
                            if (from instanceof Collection) {
                                into.putInt(Sets.newHashSet((Collection) from).hashCode());
                            } else if (from instanceof String) {
                                into.putString((String) from, Charset.defaultCharset());
                            } else if (from instanceof java.lang.Number) {
                                into.putDouble(((Number) from).doubleValue());
                            } else if (from instanceof Boolean) {
                                into.putBoolean((Boolean) from);
                            } else into.putInt(value.hashCode());
                        });
                    }
                }
            });
            // request direct SQL output
            if(isLegacyApiDirectSql()) {
                apiMap.put("output","showsql");
                apiParams = mapper.writeValueAsString(apiMap);
                if(getLog().isTraceEnabled()) getLog().trace("Updated API params to: {}",apiParams);
            }
        } catch(IOException e) {
            getLog().warn("Failed to parse API parameters: {}",apiParams,e);
            hasher.putString(apiParams,Charset.defaultCharset());
        }
        return new String[]{apiParams,hasher.hash().toString()};
    }

    /**
     * Reads the compression flag from the current configuration and fails with
     * IllegalStateException if none has been injected.
     */
    private boolean doCompress() {
        if(serviceConfiguration == null) throw new IllegalStateException("Service configuration not available");
        return serviceConfiguration.isCompressResponse();
    }

    /**
     * Same precondition as doCompress; the value is used only in trace output here.
     */
    private String getApiTarget() {
        if(serviceConfiguration == null) throw new IllegalStateException("Service configuration not available");
        return serviceConfiguration.getApiTarget();
    }

    /**
     * Scans the keys of the standard cache only, in no particular order, for the first QueryInfo
     * whose ID equals qid. It answers 200 with that QueryInfo or 404 with no body, and an empty
     * qid gets a 400. Structure and forced entries are never found here.
     */
    @Override
    @GET
    @Path("apistatus")
    @SessionRequired
    public Response getQueryStatus(@QueryParam("qid") String queryId) {
        if(StringUtils.isEmpty(queryId)) return createErrorResponse(new IllegalArgumentException("Missing query ID"), Response.Status.BAD_REQUEST);
        if(getLog().isTraceEnabled()) getLog().trace("Getting status of query {}",queryId);

		Optional<QueryInfo> qi = getStandardLegacyApiQueryCache().asMap().keySet().stream().filter(t->
			t.getQueryId().equals(queryId)
		).findFirst();

		// The QueryInfo itself is the response entity, so the status body mirrors whatever that
		// object serializes.
		return createResponse(qi.isPresent() ? qi.get() : null, qi.isPresent() ? Response.Status.OK : Response.Status.NOT_FOUND);
    }

    /**
     * Cached buffers are stored gzip-compressed when compressResponse is set, and are inflated
     * here fully into memory before being returned. Otherwise the buffer is returned unchanged. A
     * buffer that is not valid gzip while compression is on makes GZIPInputStream throw
     * IOException.
     */
    private byte[] getResponseValue(byte[] buf) throws IOException {
        final boolean compress = doCompress();
        if(getLog().isTraceEnabled()) getLog().trace("Converting buffer size {} to string, compressed: {}",buf.length,compress);

        if(compress) {
            final ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            final GZIPInputStream gis = new GZIPInputStream(bais);
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            IOUtils.copy(gis, baos);
            final byte[] newBuf = baos.toByteArray();
            if(getLog().isTraceEnabled()) getLog().trace("Uncompressed buffer to size {}",newBuf.length);
            buf = newBuf;
        }
        return buf;
    }

    // complex query multipart
    @Override
    @POST
    @Path("query")
    @SessionRequired(allowLocalException = true)
    @Consumes({"application/json", "multipart/form-data"})
    public void runLegacyApiQueryPost(@Context HttpServletRequest request, @Context HttpServletResponse response, @Multipart("json") String apiParams, @QueryParam("wait") Boolean wait, @Suspended AsyncResponse asyncResponse, @QueryParam("structure") boolean isStructureCall, @QueryParam("ignoreCache") boolean ignoreCache) {
        // Same processing as the GET endpoint. This variant takes the JSON from the "json"
        // multipart part, and loopback callers are allowed without a session.
        runLegacyApiQueryCommon(request, response, apiParams, wait, asyncResponse, isStructureCall, ignoreCache);
    }

    // complex query direct
    @Override
    @GET
    @Path("query")
    public void runLegacyApiQueryGet(@Context HttpServletRequest request, @Context HttpServletResponse response, @QueryParam("json") String apiParams, @QueryParam("wait") Boolean wait, @Suspended AsyncResponse asyncResponse, @QueryParam("structure") boolean isStructureCall, @QueryParam("ignoreCache") boolean ignoreCache) {
        // Takes the JSON from the "json" query parameter and otherwise behaves exactly like the
        // POST variant.
        runLegacyApiQueryCommon(request, response, apiParams, wait, asyncResponse, isStructureCall, ignoreCache);
    }

    /**
     * A positive error code recorded on the QueryInfo overrides the default, so a code of 503 on
     * qi turns a would-be 500 into 503. A null qi or a code of zero keeps the default.
     */
    private Response.Status getStatusCode(final QueryInfo qi, Response.Status defaultStatus) {
        return qi != null && qi.getErrorCode() > 0 ? Response.Status.fromStatusCode(qi.getErrorCode()) : defaultStatus;
    }

    /**
     * Resolves the caller and throttles on a client semaphore and then the global semaphore, on
     * the request thread. The actual work is submitted to the executor, which looks up or loads
     * the cached result and resumes the async response. Permits are released in the task's finally
     * block, so they stay held until the response has been written or abandoned.
     */
    private void runLegacyApiQueryCommon(HttpServletRequest request, HttpServletResponse response, String apiParams, Boolean wait, @Suspended AsyncResponse asyncResponse, boolean isStructureCall, boolean ignoreCache) {
        // An empty parameter string gets a 400 at once, without touching a semaphore or the
        // executor.
        if(StringUtils.isEmpty(apiParams)) {
            asyncResponse.resume(createErrorResponse(new IllegalArgumentException("Missing API parameters"), Response.Status.BAD_REQUEST));
            return;
        }

        try {
            // A null request comes only from the preload in init, and the local host address then
            // stands in as the client.
            final InetAddress remoteAddress = request != null ? getRemoteIp(request) : InetAddress.getLocalHost();
            final boolean isLocal  = remoteAddress.isLoopbackAddress();

            final StratusphereSession session = request != null ? getStratusphereSessionUtil().getSession() : null;
            // Non-loopback callers must have a session. Loopback callers may proceed without one,
            // matching allowLocalException on the POST endpoint.
            if(request != null && session == null && !remoteAddress.isLoopbackAddress()) throw new IllegalStateException("Session not found for non-local request");

            // Loads or creates this address's semaphore. A loader failure surfaces as
            // ExecutionException and is rethrown below as IllegalStateException.
            final Semaphore clientSemaphore = clientRequestCache.get(remoteAddress);
            // Unthrottled local callers wait 1000 seconds for each permit; everyone else waits the
            // configured number of seconds.
            final int waitSec = isLocal && !isThrottleLocalRequests() ? 1000 : getClientRequestThrottleTimeoutSec();

            if(getLog().isTraceEnabled()) getLog().trace("Acquiring client semaphore for {}, permits remaining {}, waiting {} sec",remoteAddress,clientSemaphore.availablePermits(),waitSec);

            // tryAcquire returns false once the timeout passes. The flag records the outcome so
            // that the finally block in the task releases only permits that were actually
            // obtained.
            boolean clientAcquired = clientSemaphore.tryAcquire(waitSec,TimeUnit.SECONDS);

            if(getLog().isTraceEnabled()) getLog().trace("Client semaphore acquired, acquiring global, permits remaining {}, waiting {} sec",globalRequests.availablePermits(),waitSec);

            // Taken after the client permit, so the two waits add up. An interrupt during either
            // wait lands in the InterruptedException handler below.
            boolean globalAcquired = globalRequests.tryAcquire(waitSec,TimeUnit.SECONDS);

            if(getLog().isTraceEnabled()) getLog().trace("All semaphores acquired");

            // From here the request thread returns while asyncResponse stays suspended. Everything
            // below runs on the executor and must end by resuming or cancelling it.
            getScheduledExecutorServiceFactory().getScheduledExecutorService().submit(()->{
                if(getLog().isTraceEnabled()) getLog().trace("Beginning query processing");

                Response resp = null;
                QueryInfo qi = null;
                LoadingCache<QueryInfo,byte[]> queryCache = null;
                LoadingCache<QueryInfo,byte[]> updateCache = null;

                try {

                    if (getLog().isTraceEnabled())
                        getLog().trace("Passing through API query from {} with params {} to {}, wait {}, ssid {}, structure {}, force {}", remoteAddress, apiParams, getApiTarget(), wait, session != null ? session.getId() : null, isStructureCall, ignoreCache);

                    if (StringUtils.isEmpty(apiParams)) throw new IllegalArgumentException("Missing API parameters");

                    // Index 1 of the returned array is the hash used as the query ID, and index 0
                    // holds the parameters to forward, which may have been rewritten for direct
                    // SQL output.
                    String[] queryIdAndParams = getQueryId(request, apiParams, isStructureCall);
                    if (getLog().isTraceEnabled())
                        getLog().trace("API parameters are: {}, queryId: {}", queryIdAndParams[0], queryIdAndParams[1]);

                    // This object is the cache key. It also carries the servlet response, the
                    // error, and the done flag and write monitor used in the finally block.
                    qi = new QueryInfo(session, queryIdAndParams[1], queryIdAndParams[0]);

                    if (getLog().isTraceEnabled()) getLog().trace("Checking if cached results present");
                    // ignoreCache takes precedence over the structure flag, so a forced structure
                    // call is served from the force cache.
                    queryCache = ignoreCache ? getForceLegacyApiQueryCache() : isStructureCall ? getStructureLegacyApiQueryCache() : getStandardLegacyApiQueryCache();
                    if (queryCache == null) throw new IllegalStateException("No query cache found");

                    // Only forced calls copy their fresh result into the standard cache, so that
                    // later normal calls and getQueryStatus see it.
                    updateCache = ignoreCache ? getStandardLegacyApiQueryCache() : null;

                    if (getLog().isTraceEnabled())
                        getLog().trace("Using cache {}, will update cache {}, ignore {}, structure {}", queryCache, updateCache, ignoreCache, isStructureCall);

                    // getIfPresent never triggers loading, so a hit returns immediately with 200
                    // and the decompressed body.
                    byte[] queryResult = queryCache.getIfPresent(qi);
                    if (queryResult != null) {
                        if (getLog().isTraceEnabled()) getLog().trace("Found cached result");
                        resp = super.createResponse(getResponseValue(queryResult), Response.Status.OK);
                    } else {
                        // wait=false answers 202 at once with the QueryInfo as body, then keeps
                        // loading in the background so that a later call finds the cached result.
                        // A null wait is treated as waiting.
                        if (wait != null && !wait) { // respond immediately
                            if (getLog().isTraceEnabled()) getLog().trace("Not waiting for response");
                            // Clearing the servlet response marks this call as having no direct
                            // client, so no body is built once the load finishes.
                            qi.setHttpResponse(null);
                            resp = super.createResponse(qi, Response.Status.ACCEPTED);
                            asyncResponse.resume(resp);
                        } else {
                            qi.setHttpResponse(response);
                        }
                        // Calls the cache's own loader when the entry is absent. Concurrent calls
                        // with an equal key wait for that single load rather than starting
                        // another.
                        queryResult = queryCache.get(qi); // blocks on completion if necessary
                        // Errors recorded on qi are rethrown only after the entry is invalidated,
                        // so the next identical call loads again instead of receiving the failed
                        // value.
                        if (qi.getError() != null) {
                            getLog().error("Cached query had error", qi.getError());
                            queryCache.invalidate(qi); // error occurred, invalidate entry, return error
                            throw qi.getError();
                        }
                        // Copies the forced result into the standard cache under the same key.
                        if (updateCache != null) {
                            if (getLog().isTraceEnabled()) getLog().trace("Updating update-cache on result");
                            updateCache.put(qi, queryResult);
                        }

                        // no error, return result
                        if (qi.getHttpResponse() != null)
                            resp = super.createResponse(getResponseValue(queryResult), Response.Status.OK);
                    }

                } catch(ExecutionException e) {
                    getLog().error("Failed to query remote API data",e);
                    if(qi != null) qi.setError(e);
                    getLog().error("Unexpected error in query processing",e);
                    resp = super.createErrorResponse(INTERNAL_ERROR_EXCEPTION, getStatusCode(qi,Response.Status.INTERNAL_SERVER_ERROR));
                } catch (IOException e) {
                    getLog().error("Failed to decode response",e);
                    resp = super.createErrorResponse(INTERNAL_ERROR_EXCEPTION, getStatusCode(qi,Response.Status.INTERNAL_SERVER_ERROR));
                } catch(IllegalArgumentException e) {
                    resp = super.createErrorResponse(e,getStatusCode(qi,Response.Status.BAD_REQUEST));
                } catch(Exception e) {
                    getLog().error("Unexpected error in query processing",e);
                    resp = super.createErrorResponse(INTERNAL_ERROR_EXCEPTION, getStatusCode(qi,Response.Status.INTERNAL_SERVER_ERROR));
                } finally {

                    try {
                        // Skipped when the response was already resumed, for example by the
                        // wait=false path, so the client is never written to twice.
                        if (asyncResponse != null && !asyncResponse.isDone()) {
                            boolean monAcq = false;
                            try {
                                // Waits up to 5 seconds for qi's write monitor. If qi is null,
                                // because the failure happened before it was built, the monitor is
                                // not entered and the client gets a bare 500.
                                if (qi != null) monAcq = qi.getWriteMonitor().enter(5, TimeUnit.SECONDS);
                                if (monAcq) {
                                    // The done flag means a response was already delivered for
                                    // this QueryInfo, so nothing more is written.
                                    if (!qi.getDone().get()) {
                                        // After one or more disconnect checks, the body is written
                                        // straight to the servlet output stream, and the async
                                        // response is then cancelled instead of resumed.
                                        if (qi.getDisconnectChecks().get() > 0) {
                                            if (getLog().isTraceEnabled())
                                                getLog().trace("{} disconnect checks performed, performing direct response", qi.getDisconnectChecks().get());

                                            // Byte bodies are written as they are, error and
                                            // string entities as their platform-default bytes, and
                                            // any other entity as a fixed error text.
                                            final Object respEntity = resp.getEntity();
                                            byte[] respData = null;
                                            if (respEntity instanceof byte[]) respData = (byte[]) respEntity;
                                            else if (respEntity instanceof RequestError)
                                                respData = ((RequestError) respEntity).getErrorMessage().getBytes();
                                            else if (respEntity instanceof String)
                                                respData = ((String) respEntity).getBytes();
                                            else {
                                                getLog().warn("Unhandled response type: " + respEntity);
                                                respData = "Unknown error occurred".getBytes();
                                            }
                                            response.getOutputStream().write(respData);
                                            response.getOutputStream().flush();
                                            response.flushBuffer();
                                            asyncResponse.cancel();
                                            resp = null;
                                        } else asyncResponse.resume(resp);
                                    }
                                } else {
                                    getLog().error("Failed to obtain write monitor");
                                    asyncResponse.resume(Response.serverError().build());
                                }
                            } catch (Exception e) {
                                getLog().error("Failed to write response to client", e);
                            } finally {
                                // Done is set even when writing failed, and the monitor is left
                                // only if it was entered, which keeps enter and leave paired.
                                if (qi != null) {
                                    qi.getDone().set(Boolean.TRUE);
                                    if (monAcq) qi.getWriteMonitor().leave();
                                }
                            }
                        }
                    } catch(Exception e) {
                        getLog().error("Failed to write response to client",e);
                    }

                    // Runs on every path out of the task, and releases only what tryAcquire
                    // actually granted.
                    if(globalAcquired) {
                        if(getLog().isTraceEnabled()) getLog().trace("Releasing global semaphore");
                        globalRequests.release();
                        if(getLog().isTraceEnabled()) getLog().trace("Released global, permits available {}",globalRequests.availablePermits());
                    }
                    if(clientAcquired) {
                        if(getLog().isTraceEnabled()) getLog().trace("Releasing client semaphore");
                        clientSemaphore.release();
                        if(getLog().isTraceEnabled()) getLog().trace("Released client, permits available {}",clientSemaphore.availablePermits());
                    }



                }
            });
        } catch (UnknownHostException e) {
            getLog().error("Failed to lookup request address");
            throw new IllegalStateException("Invalid request",e);
        } catch (ExecutionException e) {
            getLog().error("Rate-limiting failed",e);
            throw new IllegalStateException("Invalid server state",e);
        } catch(InterruptedException e) {
            getLog().error("Throttle timeout",e);
            asyncResponse.resume(Response.status(429).build());
        }
    }
    /**
     * A single shared instance. Only its message reaches clients, so internal exception text is
     * not sent in 500 responses.
     */
    private static final Exception INTERNAL_ERROR_EXCEPTION = new Exception("INTERNAL ERROR");

    /**
     * For a field provided by n tables where n is greater than 1, links every pair of distinct
     * tables with an edge labelled by the two configurations. For example, a field in tables t1,
     * t2 and t3 yields three edges: t1-t2, t1-t3 and t2-t3. The reversed pair produces an equal
     * set and is skipped, because the graph is undirected.
     */
    private void updateTableGraph(FieldConfiguration fieldConfig) {
        if(getLog().isTraceEnabled()) getLog().trace("Updating graph for field: {}",fieldConfig);
        if(fieldConfig.getTableConfiguration().size() > 1) {

            // for each table present in the field definition,
            // add it to the table graph if it doesn't already exist as a node
            // then add edges from it to the other tables providing the field
            for(FieldTableConfiguration ftc : fieldConfig.getTableConfiguration()) {
                if(getLog().isTraceEnabled()) getLog().trace("Adding {} to graph",ftc);
                if(!tableNetwork.nodes().contains(ftc.getTableName())) {
                    if(getLog().isTraceEnabled()) getLog().trace("Adding node {}",ftc.getTableName());
                    tableNetwork.addNode(ftc.getTableName());
                }
                for(FieldTableConfiguration eFtc : fieldConfig.getTableConfiguration()) {
                    // Skips pairs within the same table, which would form self-loops that the
                    // network does not allow. Two columns of one table for the same field
                    // therefore add no edge.
                    if(!eFtc.getTableName().contentEquals(ftc.getTableName())) {
                        Set<FieldTableConfiguration> edgeSet = Sets.newHashSet(ftc,eFtc);
                        if(getLog().isTraceEnabled()) getLog().trace("Adding edge if needed between {} and {}",ftc,eFtc);
                        if(!tableNetwork.nodes().contains(eFtc.getTableName())) {
                            if(getLog().isTraceEnabled()) getLog().trace("Adding node {}",eFtc.getTableName());
                            tableNetwork.addNode(eFtc.getTableName());
                        }
                        Set<Set<FieldTableConfiguration>> nodeEdges = tableNetwork.edgesConnecting(ftc.getTableName(),eFtc.getTableName());
                        if(getLog().isTraceEnabled()) getLog().trace("Edges currently connecting {} to {}: {}",ftc.getTableName(),eFtc.getTableName(),nodeEdges);
                        // Guava rejects a second edge equal to an existing one, so the edge is
                        // added only when this exact pair of configurations is not already
                        // connected.
                        if(!nodeEdges.contains(edgeSet)) tableNetwork.addEdge(ftc.getTableName(),eFtc.getTableName(),edgeSet);
                        else {
                            if(getLog().isTraceEnabled()) getLog().trace("Edge already exists between {} and {}",ftc,eFtc);
                        }
                    }
                }
            }
        } else {
            if(getLog().isTraceEnabled()) getLog().trace("Field {} only provided by one column, not adding to graph",fieldConfig);
        }
    }

    /**
     * Maps each requested field name to its configuration. A name that fails the pattern or is not
     * configured gets an IllegalArgumentException, which runQuery answers with 400. An empty or
     * missing field list throws IllegalStateException instead, which runQuery reports as a 500
     * configuration error.
     */
    private QueryState validateFields(Query query) {
        if(getLog().isTraceEnabled()) getLog().trace("Validating fields: {}",query.getFieldsList());
        if(query.getFieldsList() != null && !query.getFieldsList().isEmpty()) {
            final QueryState qState = new QueryState();
            final Set<String> selectedFieldList = new HashSet<String>();
            query.getFieldsList().forEach(qf -> {
                String field = qf.getName();
                if(getLog().isTraceEnabled()) getLog().trace("Validating field: {}",field);
                if(!VALID_FIELD_PATTERN.matcher(field).matches()) throw new IllegalArgumentException("Invalid field: " + field);

                FieldConfiguration fieldConfig = fieldConfigMap.get(field);
                if(fieldConfig == null) throw new IllegalArgumentException("Invalid field: " + field);

                com.selvirio.stratusphere.api.reporting.impl.query.QueryField qField = new com.selvirio.stratusphere.api.reporting.impl.query.QueryField();
                qField.setFieldConfig(fieldConfig);
                // AGG_UNKNOWN is the protobuf default, so a field sent without an aggregate is
                // stored with a null aggregate and treated as a plain column.
                qField.setAggregate(qf.getAggregate() != Aggregate.AGG_UNKNOWN ? qf.getAggregate() : null); // unset is no aggregate
                qState.getFields().add(qField);

                selectedFieldList.add(field);
            });
            qState.setQuery(query);
            return qState;
        } else throw new IllegalStateException("No fields defined");
    }

    /**
     * Groups the selected fields' table configurations by table, so a list's size is the number of
     * selected fields that table can provide. For example, field a in t1 and t2 plus field b in t1
     * gives t1 a list of two and t2 a list of one.
     */
    private Map<String,Collection<FieldTableConfiguration>> generateTableFieldMap(Collection<com.selvirio.stratusphere.api.reporting.impl.query.QueryField> fields) {
        final Map<String,Collection<FieldTableConfiguration>> tableMap = new HashMap<String,Collection<FieldTableConfiguration>>();
        fields.forEach(qf->qf.getFieldConfig().getTableConfiguration().forEach(qt -> {
            Collection<FieldTableConfiguration> tableFields = tableMap.get(qt.getTableName());
            if(tableFields == null) {
                tableFields = new ArrayList<FieldTableConfiguration>();
                tableMap.put(qt.getTableName(), tableFields);
            }
            tableFields.add(qt);
        }));
        return tableMap;
    }

    // determines fields to select from which tables
    private void analyzeQuery(QueryState qState) {
        if(getLog().isTraceEnabled()) getLog().trace("Analyzing query");

        final Map<String,Collection<FieldTableConfiguration>> tableMap = generateTableFieldMap(qState.getFields());
        if(getLog().isTraceEnabled()) getLog().trace("Generated table-field map: {}",tableMap);

        // for each field, pick a table that provides the most of the selected fields, favoring tables marked preferred
        qState.getFields().forEach(qf -> {
            if(getLog().isTraceEnabled()) getLog().trace("Determining preferred table for field: {}, provided by {} tables",qf.getFieldConfig().getFieldName(),qf.getFieldConfig().getTableConfiguration().size());
            // Descending key order makes the first key the highest count of selected fields
            // provided.
            final SortedMap<Integer,Collection<FieldTableConfiguration>> tableProvidesMap = new TreeMap<Integer,Collection<FieldTableConfiguration>>(Collections.reverseOrder());
            qf.getFieldConfig().getTableConfiguration().stream().forEach(t->{
                final int tableProvidesCount = tableMap.get(t.getTableName()).size();
                Collection<FieldTableConfiguration> tableProvidesList = tableProvidesMap.get(tableProvidesCount);
                if(tableProvidesList == null) {
                    tableProvidesList = new ArrayList<FieldTableConfiguration>();
                    tableProvidesMap.put(tableProvidesCount,tableProvidesList);
                }
                tableProvidesList.add(t);
            });
            if(getLog().isTraceEnabled()) getLog().trace("Table-provides table map is {}",tableProvidesMap);
            FieldTableConfiguration preferredTable = null;
            // A field with no table configuration has no key, and next() would throw
            // NoSuchElementException, which runQuery reports as a 500.
            final int tableCount = tableProvidesMap.keySet().iterator().next();
            for(FieldTableConfiguration ftc : tableProvidesMap.get(tableCount)) {
                if(preferredTable != null && !ftc.isPreferred()) continue;
                preferredTable = ftc;
            }
            if(getLog().isTraceEnabled()) getLog().trace("Preferred table for field {} is {}",qf.getFieldConfig().getFieldName(),preferredTable);
            qf.setPreferredTable(preferredTable);
        });
    }

    /**
     * Depth-first search from the source table to the target table along the graph edges.
     * tablesSeen holds the current recursion path, so a table already on that path returns null
     * instead of looping. Each result is a stack in which popping yields configuration pairs in
     * order from the source side toward the target.
     */
    private Collection<Stack<FieldTableConfiguration>> findJoinPaths(String sourceTableName, String targetTableName, Stack<String> tablesSeen) {
        if(tablesSeen.contains(sourceTableName)) {
            if (getLog().isTraceEnabled()) getLog().trace("Already seen table {}", sourceTableName);
            return null;
        }

        if(getLog().isTraceEnabled()) getLog().trace("Determining join path between {} and {}, tables seen {}",sourceTableName,targetTableName,tablesSeen);
        tablesSeen.push(sourceTableName);
        final Collection<Stack<FieldTableConfiguration>> joinPaths = new ArrayList<>();
        // For an undirected network, outEdges returns every edge touching the table.
        Set<Set<FieldTableConfiguration>> tableEdges = tableNetwork.outEdges(sourceTableName);
        if(getLog().isTraceEnabled()) getLog().trace("Edges adjacent to {}: {}",sourceTableName,tableEdges);
        if(tableEdges.size() > 0) {
            Stack<FieldTableConfiguration> joinPath = new Stack<FieldTableConfiguration>();

            for(Set<FieldTableConfiguration> tableEdge : tableEdges) {
                if(getLog().isTraceEnabled()) getLog().trace("Checking edge: {}",tableEdge);

                // determine source and target in edge
                FieldTableConfiguration sourceQt = null;
                FieldTableConfiguration targetQt = null;

                // Each edge holds one configuration in the source table and one in the other
                // table; same-table pairs never become edges.
                for(FieldTableConfiguration qt : tableEdge) {
                    if(qt.getTableName().equals(sourceTableName)) sourceQt = qt;
                    else targetQt = qt;
                }

                // Pushing the target side first and the source side last means the source pair
                // pops first. For example, a path A to B via f and B to C via g pops as f@A, f@B,
                // g@B, g@C.
                if(targetQt.getTableName().equals(targetTableName)) {
                    if(getLog().isTraceEnabled()) getLog().trace("Found target table: {}",targetQt);
                    joinPath.push(targetQt);
                    joinPath.push(sourceQt);
                    joinPaths.add(joinPath);
                } else {
                    // A recursive search from the neighbouring table. Each path it finds gets this
                    // edge's pair pushed on top, so popping still starts at the source.
                    final Collection<Stack<FieldTableConfiguration>> intermediatePaths = findJoinPaths(targetQt.getTableName(), targetTableName,tablesSeen);
                    if(getLog().isTraceEnabled()) getLog().trace("Found intermediate join paths: " + intermediatePaths);
                    if(intermediatePaths != null) {
                        for (Stack<FieldTableConfiguration> intermediatePath : intermediatePaths) {
                            if (getLog().isTraceEnabled())
                                getLog().trace("Processing intermediate path: {}", intermediatePath);
                            intermediatePath.push(targetQt);
                            intermediatePath.push(sourceQt);
                            joinPaths.add(intermediatePath);
                        }
                    }
                }
            }
        }
        // Popping the table from the path lets other branches visit it again through a different
        // route.
        tablesSeen.pop();
        if(getLog().isTraceEnabled()) getLog().trace("Possible join paths: " + joinPaths);
        return joinPaths;
    }

    /*
        Joins the source table to the parent subquery along the shortest path through the table graph, generating
        joins for the in-between tables (those not in the selection list)
     */
    private String [] generateJoinForTables(String sourceTableName, String targetTableName, Set<FieldConfiguration> targetFields, String parentQueryId, Set<FieldConfiguration> fieldsSeen, int depth) {
        if(getLog().isTraceEnabled()) getLog().trace("Generating joins for {} to {}, fields seen: {}",sourceTableName,targetTableName,fieldsSeen);

        Collection<Stack<FieldTableConfiguration>> joinPaths = findJoinPaths(sourceTableName,targetTableName,new Stack<String>());
        if(getLog().isTraceEnabled()) getLog().trace("Found join paths: {}",joinPaths);

        final StringBuilder extraJoins = new StringBuilder();
        final StringBuilder targetTableJoinCondition = new StringBuilder();

        if(joinPaths != null && joinPaths.size() > 0) {
            Stack<FieldTableConfiguration> joinPath = joinPaths.stream()
                    .sorted(Comparator.comparingInt(new ToIntFunction<Stack<FieldTableConfiguration>>() {
                                @Override
                                public int applyAsInt(Stack<FieldTableConfiguration> value) {
                                    return value.size();
                                }
                            })
                    )
                    .findFirst().get();
            if(getLog().isTraceEnabled()) getLog().trace("Using path: {}",joinPath);

            FieldTableConfiguration qtS = null;
            FieldTableConfiguration qtD = null;
            // Each step pops a source-side and destination-side configuration pair from the path.
            while(joinPath.size() > 0) {
                qtS = joinPath.pop();
                qtD = joinPath.pop();

                final boolean destFieldSeen = fieldsSeen.contains(qtD.getFieldConfig());
                final boolean destIsTarget = qtD.getTableName().equals(targetTableName);
                // A destination that is neither the target nor an already selected field is a new
                // table that must be joined explicitly.
                final boolean newTable = !destIsTarget && !destFieldSeen;
                final boolean sourceOptional = qtS.isOptional();
                final boolean destOptional = qtD.isOptional();

                if(getLog().isTraceEnabled()) getLog().trace("Joining {} to {}, field name seen {}, source optional {}, dest optional {}",qtS,qtD,destFieldSeen,sourceOptional,destOptional);

                // For example, on path T via f to X via g to P, with parent alias sq0, the first
                // step emits " JOIN X ON (T.f_col = X.f_col)".
                if(newTable) extraJoins.append(" JOIN ").append(qtD.getTableName()).append(" ON (");

                (!newTable ? targetTableJoinCondition : extraJoins).append(qtS.getTableName()).append(".").append(qtS.getColumnName()).append(" = ");
                (!newTable ? targetTableJoinCondition : extraJoins)
                    .append(!destIsTarget && !destFieldSeen ? qtD.getTableName() : parentQueryId)
                    .append(".")
                    .append((!destIsTarget && !destFieldSeen ? qtD.getColumnName() : qtD.getFieldConfig().getFieldName()));

                if(newTable) extraJoins.append(")");

                // Records the field reached on the parent table so the caller can add it to the
                // parent's select list if it is missing.
                if(destIsTarget) targetFields.add(qtD.getFieldConfig());

                // Stops once the destination field is already selected upstream, because its value
                // is reachable through the parent subquery from that point on.
                if(destFieldSeen) break;
            }

            return new String[]{extraJoins.toString(),targetTableJoinCondition.toString()};

        } else {
            // Disconnected tables raise IllegalStateException, which runQuery turns into a 500
            // configuration error.
            throw new IllegalStateException("No path from " + sourceTableName + " to " + targetTableName);
        }
    }

    /**
     * Column alias for a requested field: its name plus the lowercased aggregate constant. For
     * example, field count with AGG_SUM becomes count_agg_sum, and a field without an aggregate
     * keeps its bare name.
     */
    private String getFieldName(com.selvirio.stratusphere.api.reporting.impl.query.QueryField qf) {
        return qf.getFieldConfig().getFieldName() + (qf.getAggregate() != null ? "_" + qf.getAggregate().toString().toLowerCase() : "");

    }

    /**
     * Bare configured name, used for fields that were pulled in only as join columns and have no
     * query entry.
     */
    private String getFieldName(FieldConfiguration fc) {
        return fc.getFieldName();
    }

    /**
     * SQL expression for a field on its preferred table. With appendAggregate set, the constant
     * name minus its first four characters wraps the column, so AGG_SUM on t.c becomes sum(t.c).
     * Aggregate and formula configurations are used verbatim as expressions, without a table
     * prefix.
     */
    private String getFieldExpression(com.selvirio.stratusphere.api.reporting.impl.query.QueryField qf, boolean appendAggregate) {
        final StringBuilder strb = new StringBuilder();
        if(appendAggregate && qf.getAggregate() != null) strb.append(qf.getAggregate().toString().substring(4).toLowerCase()).append("("); // AGG_SUM -> sum(

        if (!qf.getPreferredTable().isAggregate() && !qf.getPreferredTable().isFormula()) {
            strb.append(qf.getPreferredTable().getTableName())
                    .append(".").append(qf.getPreferredTable().getColumnName());
        } else strb.append(qf.getPreferredTable().getColumnName());

        if(appendAggregate && qf.getAggregate() != null) strb.append(")");

        return strb.toString();
    }

    /*
        Generates the query for one table. The query generated for the previous table (if any) is joined in as a
        subquery, and the columns it selected are carried up into this query.
     */
    private String generateQueryForTable(QueryState queryState, String tableName, String parentTableName, int depth, String parentQuery, Set<FieldConfiguration> addedFields, List<Object> queryArgs, List<Integer> queryArgTypes) {
        if(getLog().isTraceEnabled()) getLog().trace("Generating query for table {}, parent {}, state {}, depth {}, parent query {}, seen fields {}",tableName,parentTableName,queryState,depth,parentQuery,addedFields);
        // Only fields whose preferred table is this table are selected directly here; every other
        // field reaches this level through the parent subquery.
        final Set<com.selvirio.stratusphere.api.reporting.impl.query.QueryField> tableFields = queryState.getFields().stream()
            .filter(qf -> qf.getPreferredTable().getTableName().equals(tableName))
            .collect(Collectors.toSet());

        if(getLog().isTraceEnabled()) getLog().trace("Table fields {}",tableFields);
        final Set<FieldConfiguration> stdFields = new HashSet<FieldConfiguration>(tableFields.size());
        final Set<FieldConfiguration> aggFields = new HashSet<FieldConfiguration>(tableFields.size());
        final Set<String> fieldConditions = new HashSet<>(tableFields.size());
        // A one-element array so the forEach lambda can count the columns written.
        int [] index = new int[]{0};
        final StringBuilder strb = new StringBuilder("select ");
        tableFields.forEach(qf -> {
            if(index[0] > 0) strb.append(",");
            strb.append(getFieldExpression(qf,true));
            strb.append(" as ").append(getFieldName(qf));
            addedFields.add(qf.getFieldConfig());
            // A plain request on a non-aggregate column is a standard field and is grouped by when
            // aggregates are present. An aggregate request, or an aggregate column, counts as an
            // aggregate field.
            if(qf.getAggregate() == null && !qf.getPreferredTable().isAggregate()) stdFields.add(qf.getFieldConfig());
            else aggFields.add(qf.getFieldConfig());
            // Table conditions from the configuration are collected in a set, so two fields
            // sharing the same condition add it only once.
            if(qf.getPreferredTable().getTableConditions() != null) fieldConditions.add(qf.getPreferredTable().getTableConditions());
            index[0]++;
        });
        strb.append(JOIN_COLUMNS_MARKER); // allocate join columns

        // Depth 0 has no parent. At depth 2, the query from depth 1 is joined in as sq1.
        final String parentQueryId = parentQuery != null ? SUBQUERY_PREFIX + (depth-1) : null;
        strb.append(PARENT_COLUMNS_MARKER); // allocate "parent" fields, these need to be resolved to parentId.fieldName
        strb.append(" from ").append(tableName);
        final StringBuilder jsb = new StringBuilder();

        if(parentQueryId != null) {
            int joinIndex = 0;

            final Set<com.selvirio.stratusphere.api.reporting.impl.query.QueryField> parentTableFields = queryState.getFields().stream()
                    .filter(pqf -> pqf.getPreferredTable().getTableName().equals(parentTableName))
                    .collect(Collectors.toSet());

            if(getLog().isTraceEnabled())
                getLog().trace("Determining join columns, parent columns: {}", parentTableFields);

            // count the parent table's aggregate and standard fields; if the parent has aggregates,
            // join columns added to the parent query must also be added to its group by
            int pAggCount = 0;
            int pStdCount = 0;
            for (com.selvirio.stratusphere.api.reporting.impl.query.QueryField pQt : parentTableFields) {
                if (pQt.getAggregate() == null && !pQt.getPreferredTable().isAggregate()) pStdCount++;
                else pAggCount++;
            }
            if(getLog().isTraceEnabled()) getLog().trace("Parent has {} aggregate fields, {} std",pAggCount,pStdCount);
            // Every selected field that has a column both in this table and in the parent table
            // adds one equality, and the equalities are joined with AND. The inner break stops
            // after the first matching pair for each field.
            for(com.selvirio.stratusphere.api.reporting.impl.query.QueryField qf : queryState.getFields()) {
                FieldTableConfiguration thisTable = null;
                FieldTableConfiguration parentTable = null;

                for(FieldTableConfiguration ftc : qf.getFieldConfig().getTableConfiguration()) {
                    if(ftc.getTableName().equals(tableName)) thisTable = ftc;
                    else if(ftc.getTableName().equals(parentTableName)) parentTable = ftc;

                    if(thisTable != null && parentTable != null) {
                        if(getLog().isTraceEnabled()) getLog().trace("Found join field {}, column on this table {}, on parent table {}",qf.getFieldConfig().getFieldName(),thisTable.getColumnName(),parentTable.getColumnName());
                        if (joinIndex > 0) jsb.append(" AND ");
                        // The parent query does not yet select this join field, so its column is
                        // spliced in at the parent's join marker and the field is marked as
                        // selected.
                        if(!addedFields.contains(qf.getFieldConfig())) {
                            if(getLog().isTraceEnabled()) getLog().trace("Field {} was not selected in parent, adjusting",parentTable);
                            addedFields.add(qf.getFieldConfig());

                            parentQuery = parentQuery.replaceFirst(
                                JOIN_COLUMNS_MARKER_PATTERN,
                                "," + parentTable.getTableName() + "." + parentTable.getColumnName() + " as " + qf.getFieldConfig().getFieldName() + JOIN_COLUMNS_MARKER
                            );


                            if(pAggCount > 0) { // we need to add the join column to the parent group by clause
                                if(getLog().isTraceEnabled()) getLog().trace("Adjusting parent query {} group-by for field {}, parent has group-by {}",parentQuery,qf.getFieldConfig().getFieldName(),queryState.getTableGroupByMap().containsKey(parentTable.getTableName()));
                                // The "$" anchor targets only the group-by marker at the very end,
                                // which belongs to the outermost parent query rather than to any
                                // of its nested subqueries. For example, "... group by a" plus the
                                // marker becomes "... group by a, f" plus the marker, while a
                                // parent without a group by gets " group by f" plus the marker.
                                parentQuery = parentQuery.replaceAll(
                                    GROUPBY_COLUMNS_MARKER_PATTERN+ "$", // group by is always appended to the end of the query
                                    (queryState.getTableGroupByMap().containsKey(parentTable.getTableName()) ? ", " : " group by ") + qf.getFieldConfig().getFieldName()+ GROUPBY_COLUMNS_MARKER
                                );
                                // Records that the parent now has a group by, so the next column
                                // added there is prefixed with a comma.
                                queryState.getTableGroupByMap().put(parentTable.getTableName(), Boolean.TRUE);
                            }
                        }
                        jsb.append(thisTable.getTableName()).append(".").append(thisTable.getColumnName()).append(" = ").append(parentQueryId).append(".").append(getFieldName(qf)); // join on field value in parent query

                        joinIndex++;
                        break;
                    }
                }
            }



            // No selected field is shared directly with the parent, so generateJoinForTables
            // routes through intermediate tables in the graph.
            if(joinIndex == 0) { // may need to traverse intermediate tables to join
                if(getLog().isTraceEnabled()) getLog().trace("No direct join between {} and {}, looking for intermediate tables",tableName,parentTableName);
                final Set<FieldConfiguration> targetFields = new HashSet<>();
                String [] joinSql = generateJoinForTables(tableName,parentTableName,targetFields,parentQueryId,addedFields,depth); // returns [join sql (if any), join condition]
                if(getLog().isTraceEnabled()) getLog().trace("Join condition is: {}, extra joins: {}, target fields {}",joinSql[1],joinSql[0],targetFields);

                // fields specified by generateJoinForTables may not be selected in parent query yet, need to ensure that they are
                for(FieldConfiguration fieldName : targetFields) {
                    if(getLog().isTraceEnabled()) getLog().trace("Ensuring parent field {} is available, currently available fields {}",fieldName,addedFields);
                    if(!addedFields.contains(fieldName)) {
                        if (getLog().isTraceEnabled())
                            getLog().trace("Join field {} not selected in parent query, adjusting", fieldName);
                        addedFields.add(fieldName);


                        // The parent table must have a configuration for this field, otherwise
                        // get() throws NoSuchElementException.
                        final FieldTableConfiguration parentTable = tableFieldMap.get(parentTableName).stream().filter(qt -> qt.getFieldConfig().equals(fieldName)).findFirst().get();
                        if (getLog().isTraceEnabled()) getLog().trace("Column in parent table is: {}", parentTable);

                        parentQuery = parentQuery.replaceFirst(
                            JOIN_COLUMNS_MARKER_PATTERN,
                            "," + parentTable.getTableName() + "." + parentTable.getColumnName() + " as " + parentTable.getFieldConfig().getFieldName() + JOIN_COLUMNS_MARKER
                        );

                        if (pAggCount > 0) { // we need to add the join column to the parent group by clause
                            if(getLog().isTraceEnabled()) getLog().trace("Adjusting parent query {} group-by for field {}, table already has group by: {}",parentQuery,parentTable.getFieldConfig().getFieldName(),queryState.getTableGroupByMap().containsKey(parentTable.getTableName()));
                            parentQuery = parentQuery.replaceAll(
                                GROUPBY_COLUMNS_MARKER_PATTERN + "$", // group by is always appended to the end of the query
                                (queryState.getTableGroupByMap().containsKey(parentTable.getTableName()) ? ", " : " group by ") + parentTable.getFieldConfig().getFieldName() + GROUPBY_COLUMNS_MARKER
                            );
                            queryState.getTableGroupByMap().put(parentTable.getTableName(), Boolean.TRUE);
                        }
                    }
                }


                jsb.append(joinSql[1]);
                strb.append(joinSql[0]);
            }
            // Closes the " on (" that the join clause below opens.
            jsb.append(")");
        }
        // jsb holds at least ")" whenever there is a parent, so the join is emitted exactly when a
        // parent query exists.
        if(jsb.length() > 0) {
            strb.append(" join (").append(parentQuery).append(") as ").append(parentQueryId).append(" on (");
            strb.append(jsb);
        }
        final StringBuilder parentColumns = new StringBuilder();
        if(parentQueryId != null) {
            if(getLog().isTraceEnabled()) getLog().trace("Adding parent columns to query");
            // Each field selected by earlier tables that this table does not select itself is
            // re-exported as sqN.name so that outer levels and the final select can still read it.
            // Every table in the order has at least one preferred field, so index[0] is positive
            // here and each parent column gets a leading comma.
            for (FieldConfiguration field : addedFields) {
                if(getLog().isTraceEnabled()) getLog().trace("Checking if column {} belongs to parent", field);
                if (!stdFields.contains(field) && !aggFields.contains(field)) {
                    if (index[0] > 0) parentColumns.append(",");
                    if(getLog().isTraceEnabled()) getLog().trace("Appending parent column: {}",field);
                    parentColumns.append(parentQueryId).append(".").append(getFieldName(queryState, field, null, null));
                }
            }
            if(getLog().isTraceEnabled()) getLog().trace("Parent column selection is {}, query is {}",parentColumns,strb);
        }

        // Only conditions on fields this table provides become WHERE terms here, and their values
        // are appended to queryArgs as they are written.
        String conditionSql = generateConditionSql(queryState, tableName, queryArgs, queryArgTypes);
        if(fieldConditions.size() > 0) conditionSql = conditionSql + ((conditionSql.length() > 0) ? " AND " : "") + fieldConditions.stream().collect(Collectors.joining(" AND "));

        if(conditionSql.length() > 0) strb.append(" WHERE ").append(conditionSql);
        if(getLog().isTraceEnabled())
            getLog().trace("Determining group-bys at depth {}, std fields {}, agg fields {}",depth, stdFields, aggFields);
        // Grouping is needed only when this level aggregates. The group by then includes the
        // standard fields plus every carried field that is not aggregated at this level.
        if (aggFields.size() > 0) {
            if(getLog().isTraceEnabled()) getLog().trace("At depth {} with aggregates, std fields currently {}, seen fields: {}",depth,stdFields,addedFields);
            stdFields.addAll(addedFields.stream().filter(new Predicate<FieldConfiguration>() {
                @Override
                public boolean test(FieldConfiguration t) {
                    return !aggFields.contains(t);
                }
            }).collect(Collectors.toSet()));
            if(getLog().isTraceEnabled()) getLog().trace("At depth {} with aggregates, std fields now {}",depth, stdFields);
            if (stdFields.size() > 0) {
                strb.append(" group by ");
                int groupByIndex = 0;
                for (FieldConfiguration field : stdFields) {
                    if (groupByIndex > 0) strb.append(",");
                    // With a parent present, names are scoped: fields preferred in this table are
                    // prefixed with the table name, and all others with the parent alias.
                    strb.append(getFieldName(queryState, field, tableName, parentQueryId));
                    groupByIndex++;
                }
                queryState.getTableGroupByMap().put(tableName, Boolean.TRUE);
            }
        }

        // Always the final text of the query, which the "$"-anchored replacement in the next level
        // relies on.
        strb.append(GROUPBY_COLUMNS_MARKER); // allocate group-by columns

        if(getLog().isTraceEnabled()) getLog().trace("Table query is {}",strb);
        // substitute parent columns

        return strb.toString().replaceFirst(PARENT_COLUMNS_MARKER_PATTERN, parentColumns.toString());
    }

    /**
     * Resolves a field to the alias it is exposed under. It uses the aggregate-suffixed alias when
     * the field was requested, and the bare name otherwise. With a parent alias it is scoped, so
     * an unrequested field named site under sq0 becomes "sq0.site".
     */
    private String getFieldName(QueryState queryState, FieldConfiguration field, String tableName, String parentQueryAlias) {
        final Optional<com.selvirio.stratusphere.api.reporting.impl.query.QueryField> oqField = queryState.getFields().stream()
            .filter(qf -> qf.getFieldConfig().equals(field)).findFirst();

        final com.selvirio.stratusphere.api.reporting.impl.query.QueryField qField = oqField.orElse(null);

        StringBuffer strbf = new StringBuffer();
        if(StringUtils.isNotEmpty(parentQueryAlias)) { // field lookup must be scoped
            if(qField != null && qField.getPreferredTable().getTableName().equals(tableName)) strbf.append(tableName);
            else if(StringUtils.isNotEmpty(parentQueryAlias)) strbf.append(parentQueryAlias);
            if(strbf.length() > 0) strbf.append(".");
        }

        strbf.append(qField != null ? getFieldName(qField) : getFieldName(field));

        return  strbf.toString();
    }

    /**
     * Builds the AND-joined WHERE terms for conditions on fields this table provides, and appends
     * bound values in placeholder order. A field provided by several tables in the chain gets its
     * condition at each of them, and a condition on a field that no chosen table provides is
     * dropped.
     */
    private String generateConditionSql(QueryState queryState, String tableName, List<Object> queryArgs, List<Integer> queryArgTypes) {
        final StringBuilder cSb = new StringBuilder();
        if(queryState.getQuery().getConditionsCount() > 0) {
            final Map<String,FieldTableConfiguration> fieldTableConfigMap = new HashMap<>(); // map of name to table config for all fields defined in table config
            // The table name comes from the configuration, so it always has an entry in
            // tableFieldMap.
            tableFieldMap.get(tableName).forEach(tfc -> fieldTableConfigMap.put(tfc.getFieldConfig().getFieldName(),tfc));
            if(getLog().isTraceEnabled()) getLog().trace("Fields available in table: {}",fieldTableConfigMap.keySet());

            for(QueryCondition qc : queryState.getQuery().getConditionsList()) {
                if(getLog().isTraceEnabled()) getLog().trace("Checking query condition {} against table: {}",qc,tableName);
                final FieldTableConfiguration ftc = fieldTableConfigMap.get(qc.getField());
                if(ftc != null) {
                    if(getLog().isTraceEnabled()) getLog().trace("Condition field {} present in table: {}",qc.getField(),ftc);
                    // Conditions on aggregate columns raise IllegalStateException, which runQuery
                    // reports as a 500.
                    if(ftc.isAggregate()) throw new IllegalStateException("Condition field is an aggregate, unsupported currently");
                    if (cSb.length() > 0) cSb.append(" AND ");
                    cSb.append(ftc.getTableName()).append(".").append(ftc.getColumnName());

                    // Required value counts: 0 for null checks, 1 for equals and the like
                    // operators, and exactly 2 for between.
                    int minValues = 0;
                    int maxValues = 0;
                    switch(qc.getOperation()) {
                        case CND_NOT_NULL:
                            cSb.append(" is not null");
                            break;
                        case CND_NULL:
                            cSb.append(" is null");
                            break;
                        case CND_BETWEEN:
                            cSb.append(" between ? and ?");
                            minValues = maxValues = 2;
                            break;
                        case CND_EQUALS:
                            cSb.append(" = ?");
                            minValues = maxValues = 1;
                            break;
                        case CND_LIKE:
                            // The value is bound as a parameter and wrapped in "%" through SQL
                            // concatenation, so "abc" matches any text containing abc.
                            cSb.append(" like '%' ||  ? || '%'");
                            minValues = maxValues = 1;
                            break;
                        case CND_ILIKE:
                            cSb.append(" ilike '%' ||  ? || '%'");
                            minValues = maxValues = 1;
                            break;
                        default:
                            throw new IllegalArgumentException("Condition operation " + qc.getOperation() + " not implemented");

                    }

                    final Collection<QueryValue> values = qc.getValuesList();
                    final int valueSize = values != null ? values.size() : 0;
                    // A wrong number of values, such as one value for between, is rejected with a
                    // 400 before any binding happens.
                    if(valueSize > maxValues || valueSize < minValues) throw new IllegalArgumentException("Incorrect values, requires min " + minValues + ", max " + maxValues + " for operation " + qc.getOperation());
                    if(minValues > 0) {
                        // The field's declared type decides how each protobuf value is converted
                        // and which JDBC type it is bound with.
                        FieldType qType = fieldConfigMap.get(qc.getField()).getType();

                        if(getLog().isTraceEnabled()) getLog().trace("Assigning values {} for condition {} type {}",values,qc,qType);
                        Object sqlValue = null;
                        int sqlType = Types.NULL;
                        for(QueryValue value : values) {
                            if(getLog().isTraceEnabled()) getLog().trace("Processing conditional value: {}",value);
                            try {

                                switch (qType) {
                                    case NUMERIC:
                                        sqlValue = value.getNumericValue();
                                        sqlType = Types.NUMERIC;
                                        break;
                                    case TIMESTAMP:
                                        // The numeric value is taken as milliseconds since the
                                        // epoch, and any fractional part is dropped by the cast to
                                        // long.
                                        sqlValue = new Timestamp((long)value.getNumericValue());
                                        sqlType = Types.TIMESTAMP;
                                        break;
                                    case STRING:
                                        sqlValue = value.getStringValue();
                                        sqlType = Types.VARCHAR;
                                        break;
                                default:
                                        throw  new  IllegalArgumentException("Unhandled field type: " + qType);
                                }

                            } catch (NumberFormatException e) {
                                throw new IllegalArgumentException("Invalid conditional value " + value + " for field " + qc.getField() + ", type " + qType);
                            }
                            if(getLog().isTraceEnabled()) getLog().trace("Parsed value {}, type {} for condition {}, type {}, field {}",sqlValue,sqlType,qc.getOperation(),qType,qc.getField());
                            // Values are appended in the same order as the "?" placeholders
                            // written above.
                            queryArgs.add(sqlValue);
                            queryArgTypes.add(sqlType);
                        }
                    }
                }
            }
        }
        if(getLog().isTraceEnabled()) getLog().trace("Conditions SQL on table {} is {}",tableName,cSb);
        return cSb.toString();
    }

    /**
     * Runs the final SQL in a transaction on a READONLY JDBC template and returns one protobuf row
     * per result row. The result's fields are the requested fields' aliases, in request order.
     */
    private QueryResult executeQuery(QueryState qState, final String query, final List<Object> queryArgs, final List<Integer> queryArgTypes) {
        final List<String> fields = qState.getFields().stream().map(qf -> getFieldName(qf)).collect(Collectors.toList());
        final List<QueryResultRow> results = new ArrayList<QueryResultRow>();
        final long queryStartTime = System.currentTimeMillis();
        getTransactionFactory().getTransaction(true).execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                getTemplateFactory().createJdbcTemplate(ConnectionType.READONLY).query(
                        new PreparedStatementCreator() {
                            @Override
                            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                                if(getLog().isTraceEnabled()) getLog().trace("Preparing query for execution, query {}, args {}, types {}",query,queryArgs,queryArgTypes);

                                final PreparedStatement ps = con.prepareStatement(query);

                                // JDBC parameter indexes start at 1, hence the offset into the
                                // 0-based argument lists.
                                for(int i=1;i<=queryArgs.size();i++) {
                                    ps.setObject(i,queryArgs.get(i-1),queryArgTypes.get(i-1));
                                }

                                return ps;
                            }
                        },
                        new ResultSetExtractor<Long>() {
                            @Override
                            public Long extractData(ResultSet rs) throws SQLException, DataAccessException {
                                if(getLog().isTraceEnabled()) getLog().trace("Processing query results");
                                long rowCount = 0;
                                List<QueryValue> rowValues = null;
                                Object columnValue = null;
                                while(rs.next()) {
                                    rowValues = new ArrayList<QueryValue>();

                                    for(String fieldName : fields) {
                                        // Columns are read by alias, so the outermost query must
                                        // expose every requested alias by that name.
                                        columnValue = rs.getObject(fieldName);
                                        // Any numeric column becomes a double value, SQL null
                                        // becomes the default QueryValue, and everything else
                                        // becomes its string form.
                                        if(columnValue instanceof Number) {
                                            rowValues.add(QueryValue.newBuilder().setNumericValue(((Number)columnValue).doubleValue()).build());
                                        } else rowValues.add(columnValue != null ? QueryValue.newBuilder().setStringValue(columnValue.toString()).build() : QueryValue.getDefaultInstance());
                                    }
                                    results.add(QueryResultRow.newBuilder().addAllRow(rowValues).build());
                                    rowCount++;
                                }
                                if(getLog().isTraceEnabled()) getLog().trace("Read {} rows",rowCount);
                                return rowCount;
                            }
                        }
                ).longValue();
            }});
        if(getLog().isTraceEnabled()) getLog().trace("Query executed and processed in {} ms",System.currentTimeMillis()-queryStartTime);
        return QueryResult.newBuilder().addAllFields(fields).addAllResults(results).build();
    }

    /**
     * Orders the tables by how many requested fields prefer each one, most first; ties follow
     * HashMap order. It then builds the nested query from the inside out and appends order by,
     * offset and limit to the outermost level. For example, t1 with three fields and t2 with one:
     * t1's query is built at depth 0 and joined into t2's query as sq0.
     */
    private QueryResult executeQuery(QueryState qState) {
        if(getLog().isTraceEnabled()) getLog().trace("Executing query state is: {}",qState);
        final Map<String,AtomicInteger> tableCountMap = new HashMap<String,AtomicInteger>();
        qState.getFields().forEach(qf -> {
            if(tableCountMap.containsKey(qf.getPreferredTable().getTableName())) tableCountMap.get(qf.getPreferredTable().getTableName()).incrementAndGet();
            else tableCountMap.put(qf.getPreferredTable().getTableName(),new AtomicInteger(1));
        });
        final List<String> tableOrderList = tableCountMap.keySet().stream()
            .sorted(Comparator.comparingInt((String s) -> tableCountMap.get(s).intValue()).reversed())
            .collect(Collectors.toList());
        if(getLog().isTraceEnabled()) getLog().trace("Table order is: {}",tableOrderList);

        String query = null;
        final List<Object> queryArgs = new ArrayList<>();
        final List<Integer> queryArgTypes = new ArrayList<>();

        final Set<FieldConfiguration> addedFields = new HashSet<FieldConfiguration>();
        // Each table's query wraps the one built before it, and its join is made against the table
        // just before it in the order.
        for(int tableIndex = 0; tableIndex < tableOrderList.size(); tableIndex++) {
            query = generateQueryForTable(qState, tableOrderList.get(tableIndex), (tableIndex > 0 ? tableOrderList.get(tableIndex - 1) : null), tableIndex, query, addedFields, queryArgs, queryArgTypes);
        }
        // when more fields were selected than requested, build a wrapping query selecting only the requested fields
        if(addedFields.size() > qState.getFields().size()) {
            if(getLog().isTraceEnabled()) getLog().trace("Added field count {} is greater than requested field count {}, checking for aggregates",addedFields.size(),qState.getFields().size());
            final long aggCount = qState.getFields().stream().filter(qf -> qf.getAggregate() != null).count();
            if(aggCount > 0) if(getLog().isTraceEnabled()) getLog().trace("Aggregate count is non-zero: {}, aggregating final values",aggCount);

            final StringBuilder fSb = new StringBuilder("select ");
            for(int i=0;i<qState.getFields().size();i++) {
                if(i>0) fSb.append(",");
                fSb.append("fq.").append(getFieldName(qState.getFields().get(i)));
            }
            fSb.append(" from (").append(query).append(") as fq");
            if(getLog().isTraceEnabled()) getLog().trace("Aggregating final query is: " + fSb);
        }

        final StringBuilder qSb = new StringBuilder(query);
        // Order fields are written into the SQL text directly, ascending unless marked descending,
        // with nulls placed last.
        if(qState.getQuery().getOrderCount() > 0) {
            qSb.append(" order by ");
            for(int i=0;i<qState.getQuery().getOrderCount();i++) {
                final String orderField = qState.getQuery().getOrder(i).getField();
                // order fields are written into the SQL directly, so only plain field names are accepted
                if(StringUtils.isNotEmpty(orderField) && !VALID_FIELD_PATTERN.matcher(orderField).matches()) throw new IllegalArgumentException("Invalid order field: " + orderField);
                if(i > 0) qSb.append(", ");
                qSb.append(orderField).append(" ").append(qState.getQuery().getOrder(i).getDirection() == QueryOrderDirection.ORD_DESC ? "desc" : "asc").append(" NULLS LAST");
            }
        }
        // Offset and limit are appended only when positive, so a zero means no offset or no limit.
        if(qState.getQuery().getOffset() > 0) qSb.append(" offset ").append(qState.getQuery().getOffset());
        if(qState.getQuery().getLimit() > 0) qSb.append(" limit ").append(qState.getQuery().getLimit());

        if(getLog().isTraceEnabled()) getLog().trace("Final query is: {}",qSb);
        return executeQuery(qState,qSb.toString(),queryArgs, queryArgTypes);
    }

    // query
    @Override
    @POST
    public void runQuery(@Context HttpServletRequest request, @Suspended AsyncResponse asyncResponse, Query query) {
        Response resp = null;
        final long startTimeMs = System.currentTimeMillis();
        try {
            // Held across validation, analysis and execution, so a configuration reload waits
            // until this query is finished.
            configLock.readLock().lock();
            // A missing body is reported as 400 through the IllegalArgumentException handler
            // below.
            if(query == null) throw new IllegalArgumentException("Missing query");

            if(getLog().isTraceEnabled()) getLog().trace("Processing query: " + query);

            final QueryState qState = validateFields(query); // verify/link fields, gather tables

            analyzeQuery(qState);  // determine table-fields maps, and a unique mapping of fields to tables

            resp = createResponse(executeQuery(qState), Response.Status.OK);

        } catch(IllegalArgumentException e) {
            getLog().warn("Invalid query: " + query, e);
            resp = super.createErrorResponse(e,Response.Status.BAD_REQUEST);
        } catch(IllegalStateException e) {
            getLog().error("Illegal state",e);
            resp = super.createErrorResponse(new IllegalStateException("Invalid server configuration"),Response.Status.INTERNAL_SERVER_ERROR);
        } catch(Exception e) {
            getLog().error("Unexpected error",e);
            resp = super.createErrorResponse(new IllegalStateException("Internal server error"),Response.Status.INTERNAL_SERVER_ERROR);
        } finally {
            configLock.readLock().unlock();
            if(getLog().isTraceEnabled()) getLog().trace("Total query execution time was {} ms", System.currentTimeMillis() - startTimeMs);
        }
        // The response is resumed only if nothing else has completed it already.
        if(!asyncResponse.isDone()) asyncResponse.resume(resp);
    }

    // category
    @Override
    @GET
    @Path("categories")
    @PermissionsRequired(permissions = {"lwlui.inventory.report.category.*.r"})
    public Response getReportCategories() {
        Response response = null;
        if(getReportCategoryDao() != null) {
            final HashIdGenerator hashIdGenerator = getHashIdGenerator();
            try {
                response = Response.ok(
                    getReportCategoryDao().getAll().get().stream()
                        .map(rc -> new SimpleReportCategory(rc,hashIdGenerator))
                        .collect(Collectors.toList())
                ).build();
            } catch(ExecutionException | InterruptedException | RuntimeException e) {
                getLog().error("Failed to fetch report categories",e);
                response = Response.serverError().build();
            }
        } else {
            getLog().error("Report category DAO not available");
            response = Response.status(Response.Status.SERVICE_UNAVAILABLE).entity("Endpoint not currently available").build();
        }
        return  response;
    }

    // schedule/custom
    private ReportCategory validateCustomReport(CustomReport report) throws IllegalArgumentException, ExecutionException, InterruptedException {
        if(getLog().isTraceEnabled()) getLog().trace("Validating custom report: {}", report);

        // Protobuf returns a default instance for an unset message field, so reading the category
        // before hasCategory is checked does not fail.
        final ReportCategory category = report.getCategory();
        if(!report.hasCategory() || StringUtils.isEmpty(category.getId())) throw new IllegalArgumentException("Report category ID must be defined");

        // The category ID must decode to exactly one number, which is the database key of the
        // category.
        final List<Number> dbIds = getHashIdGenerator().decodeIds(category.getId());
        if(dbIds == null || dbIds.size() != 1) throw new IllegalArgumentException("Invalid report category ID");

        final ReportCategory dbCategory = getReportCategoryDao().getById(dbIds.get(0).intValue()).get();
        if(dbCategory == null) throw new IllegalArgumentException("Invalid report category ID");
        if(getLog().isTraceEnabled()) getLog().trace("Found database category: {}",dbCategory);

        if(StringUtils.isEmpty(report.getName())) throw new IllegalArgumentException("Report name must be defined");
        if(report.getFormat() == CustomReportFormat.REPORT_FORMAT_UNKNOWN) throw new IllegalArgumentException("Invalid/missing report format");
        if(StringUtils.isEmpty(report.getApiQuery())) throw new IllegalArgumentException("Report API query must be defined");
        // The API query must be a JSON object that contains an "inspector" key with a non-null
        // value.
        final Map<String,Object> apiMap = decodeApiQuery(report.getApiQuery());
        if(apiMap == null || apiMap.get("inspector") == null) {
            throw new IllegalArgumentException("Report API query must include inspector definition");
        }

        if(report.getPeriod() == Period.REPORT_PERIOD_UNKNOWN) throw new IllegalArgumentException("Invalid/missing report period");

        if(report.hasSchedule()) {
            if (report.getSchedule().getFrequency() == Frequency.REPORT_FREQUENCY_UNKNOWN)
                throw new IllegalArgumentException("Invalid/missing report schedule frequency");
            // Minutes must be in the range 0 to 59.
            if (report.getSchedule().getMin() < 0 || report.getSchedule().getMin() > 59)
                throw new IllegalArgumentException("Invalid report schedule minute: " + report.getSchedule().getMin());

            if (report.getSchedule().getFrequency() == Frequency.HOURLY && report.getSchedule().getHour() > 0 || report.getSchedule().getHour() < 0 || report.getSchedule().getHour() > 23)
                throw new IllegalArgumentException("Invalid report schedule hour: " + report.getSchedule().getHour());


            // Days of the week are allowed only for weekly schedules, and a weekly schedule must
            // list at least one day in the range 0 to 6.
            if (report.getSchedule().getFrequency() != Frequency.WEEKLY && report.getSchedule().getDaysOfWeekCount() > 0)
                throw new IllegalArgumentException("Days-of-week only applicable to WEEKLY reports");
            if (report.getSchedule().getFrequency() == Frequency.WEEKLY) {
                if (report.getSchedule().getDaysOfWeekCount() == 0)
                    throw new IllegalArgumentException("Days-of-week must be defined for WEEKLY reports");
                for (Integer dayOfWeek : report.getSchedule().getDaysOfWeekList())
                    if (dayOfWeek < 0 || dayOfWeek > 6) throw new IllegalArgumentException("Invalid day of week: " + dayOfWeek);
            }

            // Monthly schedules need a day of the month from 1 to 31, and every other frequency
            // must leave it at 0.
            if (report.getSchedule().getFrequency() == Frequency.MONTHLY && (report.getSchedule().getDayOfMonth() < 1 || report.getSchedule().getDayOfMonth() > 31))
                throw new IllegalArgumentException("Invalid day-of-month: " + report.getSchedule().getDayOfMonth());
            if (report.getSchedule().getFrequency() != Frequency.MONTHLY && report.getSchedule().getDayOfMonth() > 0)
                throw new IllegalArgumentException("Day-of-monmth only applicable to MONTHLY reports");
        }

        return dbCategory;
    }

    // custom
    @Override
    @POST
    @Path("custom")
    @PermissionsRequired(permissions = {"lwlui.inventory.report.category.wx"})
    public Response scheduleReport(String reportJson) {
        Response response = null;
        if(getLog().isTraceEnabled()) getLog().trace("Received scheduled report: " + reportJson);
        try {
            CustomReport.Builder builder = CustomReport.newBuilder();
            JsonFormat.parser().ignoringUnknownFields().merge(reportJson,builder);
            CustomReport report = builder.build();

            getCustomReportDao().save(
                report.toBuilder().setCategory(
                    validateCustomReport(report)
                ).build()
            );

            response = Response.accepted().build();

        } catch(DuplicateKeyException e) {
            getLog().error("Report already exists with same name",e);
            response = Response.status(Response.Status.CONFLICT).entity("Report already exists with same name").build();
        } catch(IllegalArgumentException e) {
            getLog().error("Invalid report schedule request: {}",reportJson,e);
            response = Response.status(Response.Status.BAD_REQUEST).entity("Invalid report definition: " + e.getLocalizedMessage()).build();
        } catch(Exception e) {
            getLog().error("Report creation failed",e);
            response = Response.serverError().entity("Report creation failed").build();
        }
        return response;
    }

    @Override
    public void destroy() {
        if(getLog().isTraceEnabled()) getLog().trace("Destroying, clearing caches");
        standardLegacyApiQueryCache.invalidateAll();
        standardLegacyApiQueryCache = null;
        structureLegacyApiQueryCache.invalidateAll();
        structureLegacyApiQueryCache = null;
        forceLegacyApiQueryCache.invalidateAll();
        forceLegacyApiQueryCache = null;
        super.destroy();
    }
}
