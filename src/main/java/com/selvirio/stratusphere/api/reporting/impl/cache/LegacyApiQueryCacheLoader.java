/*
 * Produces the cached byte payload for one QueryInfo by one of two paths. With direct SQL enabled
 * and a SQL cache set, it looks up the SQL, runs it read-only inside a transaction, collects the
 * rows into a LegacyApiDataResponse and serializes that with Gson. Otherwise it POSTs the query to
 * the configured API target, spools the reply to a temp file and checks JSON replies for an error
 * result. Either path gzips when the service configuration says so. During the HTTP call, a
 * self-rescheduling task probes the servlet response and aborts the request when a write fails,
 * while start and finish times, size, error and done state are recorded on the QueryInfo.
 */
package com.selvirio.stratusphere.api.reporting.impl.cache;

import com.google.common.cache.LoadingCache;
import com.google.gson.Gson;
import com.selvirio.common.db.ConnectionType;
import com.selvirio.common.db.TemplateFactory;
import com.selvirio.common.db.TransactionFactory;
import com.selvirio.common.executorservice.ScheduledExecutorServiceFactory;
import com.selvirio.stratusphere.api.reporting.impl.LegacyApiDataResponse;
import com.selvirio.stratusphere.api.reporting.impl.config.ServiceConfiguration;
import com.selvirio.stratusphere.api.reporting.model.QueryInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class LegacyApiQueryCacheLoader
  extends AbstractLoggingCacheLoader<QueryInfo, byte[]>
{
  /**
   * Seconds before the first disconnect probe and between later ones; it must be non-null whenever
   * a QueryInfo carries a servlet response, or intValue() throws.
   */
  private Integer disconnectCheckSeconds;
  /**
   * Selects the direct SQL path, but only together with a non-null apiSqlCache; otherwise the HTTP
   * path is used.
   */
  private boolean legacyApiDirectSql;
  /**
   * Maps a QueryInfo to the SQL text run on the direct SQL path; a miss is loaded by this cache's
   * own loader.
   */
  private LoadingCache<QueryInfo, String> apiSqlCache;
  private TransactionFactory transactionFactory;
  private TemplateFactory templateFactory;
  /**
   * Supplies the compression flag used on both paths and the URL the HTTP path posts to.
   */
  private ServiceConfiguration serviceConfiguration;
  /**
   * Used to build a fresh HTTP client on every load; that client is closed in the final cleanup.
   */
  private HttpClientBuilder httpClientBuilder;
  /**
   * Serializes SQL results to JSON and parses HTTP replies for the error check.
   */
  private Gson gson;
  /**
   * When true, a reply whose Content-Type is present but not JSON fails the load; a reply with no
   * Content-Type header is still accepted.
   */
  private boolean failNonJson;
  /**
   * Provides the scheduler that runs and reschedules the disconnect probe.
   */
  private ScheduledExecutorServiceFactory scheduledExecutorServiceFactory;
  
  public boolean isFailNonJson()
  {
    return this.failNonJson;
  }
  
  public void setFailNonJson(boolean failNonJson)
  {
    this.failNonJson = failNonJson;
  }
  
  public Gson getGson()
  {
    return this.gson;
  }
  
  public void setGson(Gson gson)
  {
    this.gson = gson;
  }
  
  public Integer getDisconnectCheckSeconds()
  {
    return this.disconnectCheckSeconds;
  }
  
  public void setDisconnectCheckSeconds(Integer disconnectCheckSeconds)
  {
    this.disconnectCheckSeconds = disconnectCheckSeconds;
  }
  
  public ScheduledExecutorServiceFactory getScheduledExecutorServiceFactory()
  {
    return this.scheduledExecutorServiceFactory;
  }
  
  public void setScheduledExecutorServiceFactory(ScheduledExecutorServiceFactory scheduledExecutorServiceFactory)
  {
    this.scheduledExecutorServiceFactory = scheduledExecutorServiceFactory;
  }
  
  public HttpClientBuilder getHttpClientBuilder()
  {
    return this.httpClientBuilder;
  }
  
  public void setHttpClientBuilder(HttpClientBuilder httpClientBuilder)
  {
    this.httpClientBuilder = httpClientBuilder;
  }
  
  public ServiceConfiguration getServiceConfiguration()
  {
    return this.serviceConfiguration;
  }
  
  public void setServiceConfiguration(ServiceConfiguration serviceConfiguration)
  {
    this.serviceConfiguration = serviceConfiguration;
  }
  
  public TemplateFactory getTemplateFactory()
  {
    return this.templateFactory;
  }
  
  public void setTemplateFactory(TemplateFactory templateFactory)
  {
    this.templateFactory = templateFactory;
  }
  
  public TransactionFactory getTransactionFactory()
  {
    return this.transactionFactory;
  }
  
  public void setTransactionFactory(TransactionFactory transactionFactory)
  {
    this.transactionFactory = transactionFactory;
  }
  
  public boolean isLegacyApiDirectSql()
  {
    return this.legacyApiDirectSql;
  }
  
  public void setLegacyApiDirectSql(boolean legacyApiDirectSql)
  {
    this.legacyApiDirectSql = legacyApiDirectSql;
  }
  
  public LoadingCache<QueryInfo, String> getApiSqlCache()
  {
    return this.apiSqlCache;
  }
  
  /**
   * Accepts a raw LoadingCache; its values must be Strings, or the assignment at the SQL lookup
   * fails with a ClassCastException.
   */
  public void setApiSqlCache(LoadingCache apiSqlCache)
  {
    this.apiSqlCache = apiSqlCache;
  }
  
  /**
   * Only writes a trace message; it prepares no state.
   */
  public void init()
  {
    if (getLog().isTraceEnabled()) {
      getLog().trace("Initializing");
    }
  }
  
  /**
   * Called by Guava on a cache miss, and the returned array becomes the cached value. Exceptions
   * are recorded on queryInfo and rethrown, so nothing is cached for them. A JSON error reply is
   * recorded without throwing and ends as an empty array.
   */
  public byte[] load(final QueryInfo queryInfo)
    throws Exception
  {
    // Declared outside the try so that the outer finally can close whatever was opened before a
    // failure.
    CloseableHttpClient httpClient = null;
    CloseableHttpResponse response = null;
    byte[] byteResponse = null;
    
    ServiceConfiguration serviceConfig = getServiceConfiguration();
    try
    {
      // Set before either path, so the finishedAt time set in the finally block always pairs with
      // a start time.
      queryInfo.setStartedAt(System.currentTimeMillis());
      if ((isLegacyApiDirectSql()) && (getApiSqlCache() != null))
      {
        if (getLog().isTraceEnabled()) {
          getLog().trace("Making direct SQL query for: " + queryInfo.getApiQuery());
        }
        // A failure while loading the SQL surfaces as an ExecutionException from LoadingCache.get,
        // which the outer catch logs, records and rethrows.
        final String sql = getApiSqlCache().get(queryInfo);
        if (getLog().isTraceEnabled()) {
          getLog().trace("SQL is: {}", new Object[] { sql });
        }
        TransactionTemplate transactionTemplate = getTransactionFactory().getTransaction(true);
        
        LegacyApiDataResponse apiResponse = transactionTemplate.execute(new TransactionCallback<LegacyApiDataResponse>()
        {
          public LegacyApiDataResponse doInTransaction(TransactionStatus transactionStatus)
          {
            JdbcTemplate jdbc = LegacyApiQueryCacheLoader.this.getTemplateFactory().createJdbcTemplate(ConnectionType.READONLY);
            // Shared across rows and filled once, from the first row's metadata. An empty result
            // never fills it, and the table stays an empty list.
            List<String> columns = new ArrayList();
            LegacyApiDataResponse response = new LegacyApiDataResponse();
            response.table = new ArrayList();
            
            // The handler is called once per row, in result order, so the table keeps the query's
            // row order.
            jdbc.query(sql, new RowCallbackHandler()
            {
              public void processRow(ResultSet resultSet)
                throws SQLException
              {
                if (LegacyApiQueryCacheLoader.this.getLog().isTraceEnabled()) {
                  LegacyApiQueryCacheLoader.this.getLog().trace("Processing row: {}", new Object[] { Integer.valueOf(response.table.size() + 1) });
                }
                // If the result has zero columns, this check reruns on every row and each row
                // becomes an empty map.
                if (columns.size() == 0)
                {
                  if (LegacyApiQueryCacheLoader.this.getLog().isTraceEnabled()) {
                    LegacyApiQueryCacheLoader.this.getLog().trace("Initializing column list");
                  }
                  ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
                  for (int i = 1; i <= resultSetMetaData.getColumnCount(); i++) {
                    columns.add(resultSetMetaData.getColumnName(i));
                  }
                  if (LegacyApiQueryCacheLoader.this.getLog().isTraceEnabled()) {
                    LegacyApiQueryCacheLoader.this.getLog().trace("Initialized column list: {}", new Object[] { columns });
                  }
                }
                // A LinkedHashMap keeps the result's column order in the JSON. Duplicate column
                // names collapse into one key, because rows are keyed by name.
                Map<String, String> rowData = new LinkedHashMap(columns.size());
                for (String column : columns) {
                  rowData.put(column, resultSet.getString(column));
                }
                if (LegacyApiQueryCacheLoader.this.getLog().isTraceEnabled()) {
                  LegacyApiQueryCacheLoader.this.getLog().trace("Row data is: {}", new Object[] { rowData });
                }
                response.table.add(rowData);
              }
            });
            return response;
          }
        });
        // Gson emits the object's single field, so the payload has the shape
        // {"table":[{column:value,...},...]}.
        String jsonResponse = getGson().toJson(apiResponse);
        if (serviceConfig.isCompressResponse())
        {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          GZIPOutputStream gos = new GZIPOutputStream(baos);
          // IOUtils.write(String, OutputStream) encodes with the platform default charset, the
          // same charset getBytes() uses in the uncompressed branch.
          IOUtils.write(jsonResponse, gos);
          gos.flush();
          // Closing the gzip stream writes the gzip trailer; flush alone does not, so reading baos
          // before this point would give a truncated archive.
          IOUtils.closeQuietly(gos);
          byteResponse = baos.toByteArray();
        }
        else
        {
          byteResponse = jsonResponse.getBytes();
        }
        // Returning here still runs the finally block, so finishedAt is set. The response-size
        // bookkeeping after that block, however, is reached only by the HTTP path.
        return byteResponse;
      }
      if (getLog().isTraceEnabled()) {
        getLog().trace("Making API query: " + queryInfo.getApiQuery());
      }
      httpClient = getHttpClientBuilder().build();
      
      HttpPost httpRequest = new HttpPost(getServiceConfiguration().getApiTarget());
      // A request with a session sends form fields ssid and json. A sessionless request sends the
      // query itself as the JSON body.
      if (queryInfo.getSession() != null)
      {
        List<NameValuePair> params = new ArrayList();
        params.add(new BasicNameValuePair("ssid", queryInfo.getSession().getId()));
        
        params.add(new BasicNameValuePair("json", queryInfo.getApiQuery()));
        if (getLog().isTraceEnabled()) {
          getLog().trace("URL endpoint is {}, parameters {}", new Object[] { httpRequest, params });
        }
        httpRequest.setHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.toString());
        
        // UrlEncodedFormEntity built without a charset encodes the form as ISO-8859-1.
        httpRequest.setEntity(new UrlEncodedFormEntity(params));
      }
      else
      {
        if (getLog().isTraceEnabled()) {
          getLog().trace("Session-less URL endpoint is {}", new Object[] { httpRequest });
        }
        httpRequest.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
        // StringEntity built from a bare String encodes the body as ISO-8859-1, whatever the
        // Content-Type header says.
        httpRequest.setEntity(new StringEntity(queryInfo.getApiQuery()));
      }
      if (queryInfo.getSession() != null) {
        // Forwards the client address stored in the session to the upstream API.
        httpRequest.setHeader("X-Forwarded-For", queryInfo.getSession().getRemoteIp().getHostAddress());
      }
      // Probing only makes sense when there is a servlet response to write to; without one, no
      // check runs.
      if (queryInfo.getHttpResponse() != null)
      {
        if (getLog().isTraceEnabled()) {
          getLog().trace("Setting up disconnect check for query: {}", new Object[] { queryInfo.getQueryId() });
        }
        // Periodically writes a space to the client; a write failure means the client is gone,
        // so the upstream API request is aborted.
        Runnable disconnectCheck = new Runnable()
        {
          public void run()
          {
            // Holding the write monitor keeps this probe from interleaving with any other code
            // that enters the same monitor while writing to the response.
            queryInfo.getWriteMonitor().enter();
            try
            {
              // The chain ends when the request is marked done; each run reschedules itself only
              // after a successful write.
              if (queryInfo.getDone().get())
              {
                if (LegacyApiQueryCacheLoader.this.getLog().isTraceEnabled()) {
                  LegacyApiQueryCacheLoader.this.getLog().trace("Request is done, stopping disconnect check thread");
                }
                return;
              }
              if (LegacyApiQueryCacheLoader.this.getLog().isTraceEnabled()) {
                LegacyApiQueryCacheLoader.this.getLog().trace("Starting disconnect check");
              }
              // Counts every probe that gets past the done check, whether or not its write then
              // succeeds.
              queryInfo.getDisconnectChecks().incrementAndGet();
              // Writing a byte and flushing through to the socket is what makes a closed client
              // connection surface as an IOException.
              queryInfo.getHttpResponse().getOutputStream().print(' ');
              queryInfo.getHttpResponse().getOutputStream().flush();
              queryInfo.getHttpResponse().flushBuffer();
              
              // Reschedules this same Runnable, giving one probe every disconnectCheckSeconds
              // until done or a write failure.
              LegacyApiQueryCacheLoader.this.getScheduledExecutorServiceFactory().getScheduledExecutorService().schedule(this, LegacyApiQueryCacheLoader.this.getDisconnectCheckSeconds().intValue(), TimeUnit.SECONDS);
            }
            catch (IOException ioException)
            {
              LegacyApiQueryCacheLoader.this.getLog().warn("Error on disconnect check, client likely disconnected", ioException);
              // Aborting makes the blocking httpClient.execute call, or the body read, fail, which
              // sends the load into the outer catch.
              if (!httpRequest.isAborted())
              {
                LegacyApiQueryCacheLoader.this.getLog().warn("Cancelling connection on disconnect");
                httpRequest.abort();
              }
              // Marks the query done so that no further probe runs. Exceptions other than
              // IOException are not caught here; they end the chain without setting done, though
              // the monitor is still released.
              queryInfo.getDone().set(Boolean.valueOf(true));
            }
            finally
            {
              queryInfo.getWriteMonitor().leave();
            }
          }
        };
        // The first probe runs one full interval after the request starts, not immediately.
        getScheduledExecutorServiceFactory().getScheduledExecutorService().schedule(disconnectCheck, getDisconnectCheckSeconds().intValue(), TimeUnit.SECONDS);
      }
      // Blocks until the upstream API answers or the disconnect probe aborts the request.
      response = httpClient.execute(httpRequest);
      if (getLog().isTraceEnabled()) {
        getLog().trace("Proxy connection status: " + response.getStatusLine());
      }
      // Only 200 counts as success; for example, a 204 or 201 reply fails the load.
      if (response.getStatusLine().getStatusCode() != 200)
      {
        if (getLog().isTraceEnabled()) {
          try
          {
            // The reply body is read here only for the trace message.
            getLog().trace("Response status is not 200, session " + (queryInfo.getSession() == null ? null : queryInfo.getSession().getId()) + ", code: " + response.getStatusLine().getStatusCode() + " content: " + ((response == null) || (response.getEntity() == null) ? null : IOUtils.toString(response.getEntity().getContent())));
          }
          catch (IOException ignored) {}
        }
        // The status code is kept on queryInfo; the exception thrown next then replaces any
        // recorded error through the outer catch.
        queryInfo.setErrorCode(response.getStatusLine().getStatusCode());
        throw new IllegalStateException("API request returned non-200, session " + (queryInfo.getSession() == null ? null : queryInfo.getSession().getId()) + ", code: " + response.getStatusLine().getStatusCode());
      }
      File tmpFile = null;
      try
      {
        Header contentTypeHeader = response.getFirstHeader("Content-Type");
        String contentType = contentTypeHeader != null ? contentTypeHeader.getValue() : null;
        if (getLog().isTraceEnabled()) {
          getLog().trace("Content type is: {}", new Object[] { contentType });
        }
        // The name carries the query id, for example a suffix ".42.response" for query id 42. The
        // file is deleted in the finally block below, on success or failure.
        tmpFile = File.createTempFile(getClass().getSimpleName(), "." + queryInfo.getQueryId() + ".response");
        
        try (OutputStream tmpOut = FileUtils.openOutputStream(tmpFile))
        {
          // Spooling the whole body to disk lets it be read twice: once for the error check and
          // once for the result.
          IOUtils.copy(IOUtils.buffer(response.getEntity().getContent()), tmpOut);
        }
        if (getLog().isTraceEnabled()) {
          getLog().trace("Response written to tmp file {}, size {}", new Object[] { tmpFile, Long.valueOf(tmpFile.length()) });
        }
        // The substring match is case-insensitive, so "application/json; charset=UTF-8" qualifies.
        if ((contentType != null) && (StringUtils.containsIgnoreCase(contentType, "application/json")))
        {
          ResponseErrorCheck responseError;
          try (FileReader tmpReader = new FileReader(tmpFile))
          {
            // Only the error and result fields are bound, and other fields are ignored. An empty
            // body gives null, which the check below allows. A body that is not a JSON object,
            // such as a top-level array, makes Gson throw, and the whole load fails.
            responseError = getGson().fromJson(tmpReader, ResponseErrorCheck.class);
          }
          
          getLog().trace("Error-check response is {}", new Object[] { responseError });
          // For example, {"result":"ERROR","error":"bad ssid"} records "API request returned
          // error: bad ssid" without throwing. The body is then skipped, and the method returns an
          // empty array.
          if ((responseError != null) && (responseError.result != null) && (responseError.result.equalsIgnoreCase("error"))) {
            queryInfo.setError(new IllegalStateException("API request returned error: " + responseError.getError()));
          }
        }
        else if ((isFailNonJson()) && (contentType != null))
        {
          throw new IllegalArgumentException("API response was incorrect type, only JSON supported: " + contentType);
        }
        // When an error has been recorded, byteResponse stays null and the handling after the
        // finally block turns that into an empty array.
        if (queryInfo.getError() == null)
        {
          boolean compress = serviceConfig.isCompressResponse();
          if (getLog().isTraceEnabled()) {
            // getContentLength returns -1 when the length is unknown; the value is used only in
            // this log line.
            getLog().trace("Reading response, length {}, compressing: {}", new Object[] { Long.valueOf(response.getEntity().getContentLength()), Boolean.valueOf(compress) });
          }
          if (compress)
          {
            // This is the expanded form of try-with-resources over baos and gos. A close failure
            // during an earlier failure is added as suppressed rather than replacing it.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();Throwable baosError = null;
            try
            {
              GZIPOutputStream gos = new GZIPOutputStream(baos);Throwable gosError = null;
              try
              {
                int bytesCopied;
                try (InputStream tmpIn = FileUtils.openInputStream(tmpFile))
                {
                  // IOUtils.copy returns -1 for bodies over 2 GB; the count is used only in the
                  // trace message.
                  bytesCopied = IOUtils.copy(tmpIn, gos);
                }
                gos.flush();
                // Closing finishes the gzip trailer before the bytes are taken. The second close
                // in the finally block has no further effect on an already closed stream.
                IOUtils.closeQuietly(gos);
                byteResponse = baos.toByteArray();
                if (getLog().isTraceEnabled()) {
                  getLog().trace("Response compressed from {} bytes to {}", new Object[] { Integer.valueOf(bytesCopied), Integer.valueOf(byteResponse.length) });
                }
              }
              catch (Throwable gosFailure)
              {
                gosError = gosFailure;throw gosFailure;
              }
              finally
              {
                if (gos != null) {
                  if (gosError != null) {
                    try
                    {
                      gos.close();
                    }
                    catch (Throwable closeFailure)
                    {
                      gosError.addSuppressed(closeFailure);
                    }
                  } else {
                    gos.close();
                  }
                }
              }
            }
            catch (Throwable baosFailure)
            {
              baosError = baosFailure;throw baosFailure;
            }
            finally
            {
              if (baos != null) {
                if (baosError != null) {
                  try
                  {
                    baos.close();
                  }
                  catch (Throwable closeFailure)
                  {
                    baosError.addSuppressed(closeFailure);
                  }
                } else {
                  baos.close();
                }
              }
            }
          }
          else
          {
            // The entity stream has already been copied to the temp file
            byteResponse = FileUtils.readFileToByteArray(tmpFile);
          }
        }
      }
      finally
      {
        // The return value of delete is ignored; this runs whether spooling, parsing or
        // compressing succeeded or failed.
        if (tmpFile != null) {
          tmpFile.delete();
        }
      }
    }
    catch (Exception exception)
    {
      // Every failure on either path is logged, stored on queryInfo for callers and rethrown, so
      // the cache stores no value for it.
      getLog().error("Failed to make API request", exception);
      queryInfo.setError(exception);
      throw exception;
    }
    finally
    {
      // The response is closed before the client that produced it; a close failure is logged and
      // does not mask the result or the original exception.
      if (response != null) {
        try
        {
          response.close();
        }
        catch (IOException e)
        {
          getLog().warn("Failed to close HTTP response", e);
        }
      }
      if (httpClient != null) {
        try
        {
          httpClient.close();
        }
        catch (IOException e)
        {
          getLog().warn("Failed to close HTTPClient", e);
        }
      }
      if (getLog().isTraceEnabled()) {
        getLog().trace("Marking query ID {} complete", new Object[] { queryInfo.getQueryId() });
      }
      // Set on every path, including failures and the direct SQL return.
      queryInfo.setFinishedAt(System.currentTimeMillis());
    }
    // Reached only by the HTTP path when nothing was thrown.
    if (byteResponse != null)
    {
      queryInfo.setResponseSize(byteResponse.length);
      if (getLog().isTraceEnabled()) {
        getLog().trace("Response length is : " + queryInfo.getResponseSize());
      }
    }
    else
    {
      // A null result is acceptable only when an error was recorded; otherwise it counts as a
      // failure.
      if (queryInfo.getError() == null) {
        throw new IllegalStateException("Query returned no response and no error, bailing");
      }
      if (getLog().isTraceEnabled()) {
        getLog().trace("returning 0-byte array for cache happiness on error");
      }
      // A Guava LoadingCache rejects a null from load, so error replies are cached as empty arrays
      // while the error itself lives on queryInfo.
      byteResponse = new byte[0];
    }
    return byteResponse;
  }
  
  /**
   * Target type for the JSON error check: only the result and error fields are read, and toString
   * serves the trace message.
   */
  class ResponseErrorCheck
  {
    private String error;
    private String result;
    
    public String getError()
    {
      return this.error;
    }
    
    public void setError(String error)
    {
      this.error = error;
    }
    
    public String getResult()
    {
      return this.result;
    }
    
    public void setResult(String result)
    {
      this.result = result;
    }
    
    public String toString()
    {
      return "ResponseErrorCheck{error='" + this.error + '\'' + ", result='" + this.result + '\'' + '}';
    }
  }
}
