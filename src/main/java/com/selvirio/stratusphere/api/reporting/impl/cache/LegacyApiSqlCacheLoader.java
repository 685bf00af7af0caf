/*
 * Fetches the SQL text for a reporting query from the configured API over HTTP, acting as a cache
 * loader keyed by QueryInfo. Each load builds a new client from the injected builder and sends a
 * GET carrying the session id and the URL-encoded API query. It returns the response body without
 * its marker lines. Both setters must be called before the first load, since load reads the
 * builder and configuration without null checks.
 */
package com.selvirio.stratusphere.api.reporting.impl.cache;

import com.selvirio.stratusphere.api.reporting.impl.config.ServiceConfiguration;
import com.selvirio.stratusphere.api.reporting.model.QueryInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.cxf.jaxrs.utils.HttpUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class LegacyApiSqlCacheLoader extends AbstractLoggingCacheLoader<QueryInfo, String> {
  private HttpClientBuilder httpClientBuilder;
  private ServiceConfiguration serviceConfiguration;

  public HttpClientBuilder getHttpClientBuilder() {
    return httpClientBuilder;
  }

  public void setHttpClientBuilder(HttpClientBuilder httpClientBuilder) {
    this.httpClientBuilder = httpClientBuilder;
  }

  public ServiceConfiguration getServiceConfiguration() {
    return serviceConfiguration;
  }

  public void setServiceConfiguration(ServiceConfiguration serviceConfiguration) {
    this.serviceConfiguration = serviceConfiguration;
  }

  @Override
  public String load(QueryInfo queryInfo) throws Exception {
    CloseableHttpClient httpClient = null;
    CloseableHttpResponse response = null;
    BufferedReader reader = null;

    try {
      if (getLog().isTraceEnabled()) {
        getLog().trace("Getting SQL for query {}", queryInfo);
      }

      httpClient = getHttpClientBuilder().build();
      // The endpoint is read from ServiceConfiguration on every load, so a configuration reload
      // changes the target for later loads. Only the query JSON is URL-encoded; the session id is
      // appended as it is.
      HttpGet httpRequest = new HttpGet(getServiceConfiguration().getApiTarget()
          + "?ssid=" + queryInfo.getSession().getId()
          + "&json=" + HttpUtils.urlEncode(queryInfo.getApiQuery()));

      if (getLog().isTraceEnabled()) {
        getLog().trace("URL endpoint is {}", httpRequest);
      }

      //forward the client address to the API
      httpRequest.setHeader("X-Forwarded-For", queryInfo.getSession().getRemoteIp().getHostAddress());

      response = httpClient.execute(httpRequest);
      // Any status other than 200 ends the load with an exception instead of SQL, and that
      // includes other 2xx codes.
      if (response.getStatusLine().getStatusCode() != 200) {
        throw new IllegalStateException("API request returned: "
            + response.getStatusLine().getStatusCode());
      }

      StringBuffer strbf = new StringBuffer();
      reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
      // Lines starting with ':::' are dropped and each kept line gets a trailing newline. For
      // example, a body of 'SELECT 1' then ':::end' yields 'SELECT 1\n'.
      reader.lines().forEach(line -> {
        if (!line.startsWith(":::")) {
          strbf.append(line + "\n");
        }
      });
      if (getLog().isTraceEnabled()) {
        getLog().trace("SQL is {}", strbf);
      }
      return strbf.toString();
    } finally {
      // Resources close in reverse order of opening. The reader closes quietly, but an IOException
      // from closing the response or client propagates and replaces any exception thrown in the
      // try block.
      if (reader != null) IOUtils.closeQuietly(reader);
      if (response != null) response.close();
      if (httpClient != null) httpClient.close();
    }
  }
}
