/*
 * Wraps an Apache HttpClient to send authenticated GET calls to the Nutanix REST root in
 * API_PATH_ROOT and turn each JSON reply into a typed object with Gson. The constructor builds the
 * client and one shared HttpClientContext, which carries the credentials, a preemptive basic-auth
 * cache and a connect timeout. Every public getter passes a relative path and a result class to
 * makeRequest. makeRequest prefixes the root, sends the request to nutanixHost and parses a 2xx
 * body. The stats getters build their path and query string through buildStatsRequest first.
 * makeRequest is synchronized, so calls on one instance run one at a time over the shared context,
 * and destroy closes the client.
 */
package com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selvirio.objectbase.AbstractLoggingObject;
import com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om.ContainerEntityCollection;
import com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om.HostEntityCollection;
import com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om.License;
import com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om.StatsResponse;
import com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om.VirtualDiskEntityCollection;
import com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om.VirtualMachineEntityCollection;

import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.Charsets;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

public class NutanixConnection  extends AbstractLoggingObject {

    /**
     * Prefix for every request path, so callers of makeRequest pass only the part after it; for
     * example "vms" is sent as this root followed by vms.
     */
    private static final String API_PATH_ROOT = "/PrismGateway/services/rest/v1/";

    /**
     * Target host for every request; its scheme comes from isSsl, and it is also the key under
     * which the basic-auth scheme is cached.
     */
    private HttpHost nutanixHost;
    
    /**
     * Created once in the constructor and set to null by destroy; request methods must not be
     * called after destroy.
     */
    private CloseableHttpClient httpClient;
    
    /**
     * Passed to every execute call, so its credentials, auth cache and request config apply to all
     * requests made through makeRequest.
     */
    private HttpClientContext httpClientContext;
    
    private Gson gson;
    
    /**
     * Builds all HTTP state up front without contacting the host, so a wrong host or wrong
     * credentials show up only on the first request. SSL setup exceptions are rethrown unchecked.
     */
    public NutanixConnection(String host, int port, boolean isSsl, String adminName, String adminPass) {
        super();
        
        try {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Initializing connection, host {}, port {}, ssl {}, admin name {}", host, port, isSsl, adminName);  
            }
            
            // Only the scheme depends on isSsl; with isSsl false and port 9440, requests go over
            // plain http to port 9440.
            this.nutanixHost = new HttpHost(host, port, isSsl ? "https" : "http");
            
            SSLContextBuilder builder = new SSLContextBuilder();
            builder.loadTrustMaterial(null, new TrustSelfSignedStrategy());
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build(), SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            // AuthScope.ANY offers these credentials to any host, port and realm that asks for
            // them.
            credsProvider.setCredentials(
                    new AuthScope(AuthScope.ANY),
                    new UsernamePasswordCredentials(adminName, adminPass));
            
            httpClientContext = HttpClientContext.create();
            httpClientContext.setCredentialsProvider(credsProvider);
            
            AuthCache authCache = new BasicAuthCache();
            httpClientContext.setAuthCache(authCache);
            
            // Caching a BasicScheme for the host makes the client send the basic-auth header on
            // the first request instead of waiting for a 401 challenge.
            BasicScheme basicAuth = new BasicScheme();
            authCache.put(nutanixHost, basicAuth);
            
            // Only the connect timeout is set, at 5000 ms to open the connection; the other
            // timeouts keep the client defaults.
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(5000).build();
            httpClientContext.setRequestConfig(requestConfig);

            this.httpClient = HttpClients.custom().setSSLSocketFactory(sslsf).build();
            
            // With the default Gson settings, JSON keys must match Java field names exactly.
            this.gson = new GsonBuilder().create();
            
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            // These errors all indicate a problem configuring the local SSL components.
            throw new RuntimeException("Unexpected exception initializing Nutanix connection", e);
        } 
    }
    
    /**
     * Only "GET" is handled; any other method string throws IllegalArgumentException before
     * anything is sent. A status outside 200 to 299 raises ClientProtocolException, which is an
     * IOException, with the status and the body text in its message, for example 401 followed by
     * the error body.
     */
    private synchronized <T> T makeRequest(String apiPath, String method, final Class<T> responseType) throws IOException {
    	if(getLog().isTraceEnabled()) {
    		getLog().trace("Executing {} against {}", method, apiPath);
    	}
        HttpRequestBase request = null;
    	switch(method) {
            case "GET":
                HttpGet get = new HttpGet(API_PATH_ROOT + apiPath);
                request = get;
                // Runs inside execute, and the client releases the response once the handler
                // returns or throws.
                ResponseHandler<T> handler = new ResponseHandler<T>() {
                    public T handleResponse(HttpResponse hr) throws ClientProtocolException, IOException {
                    	int status = hr.getStatusLine().getStatusCode();
                    	HttpEntity entity = hr.getEntity();
                        if (status >= 200 && status < 300) {
                            // The body is read as UTF-8 and streamed straight into Gson as an
                            // instance of responseType.
                            return gson.fromJson(new InputStreamReader(entity.getContent(), "UTF-8"), responseType);
                        } else {
                            // EntityUtils.toString reads the whole error body into the exception
                            // message.
                            throw new ClientProtocolException("Unexpected response status: " + status + ": " + EntityUtils.toString(entity));
                        }
                   }
                };
                return httpClient.execute(nutanixHost, request, handler, httpClientContext);
            default:
                throw new IllegalArgumentException("Unimplemented method " + method);
        }
    }
    
    /**
     * The null check makes a repeated call do nothing.
     */
    public void destroy() throws IOException {
    	if(httpClient != null) {
    		if(getLog().isTraceEnabled()) {
    	        getLog().trace("Closing HttpClient");	
	        }
            httpClient.close();
	        httpClient = null;
        }
    }
    
    /**
     * Closes the client when the object is finalized, in case destroy was never called.
     */
    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }
    
    /**
     * Each entity getter sends GET to one collection path and returns Gson's parse of the reply;
     * any failure propagates as IOException.
     */
    public VirtualMachineEntityCollection getVirtualMachines() throws IOException {
    	return makeRequest("vms", "GET", VirtualMachineEntityCollection.class);
    }
    
    public HostEntityCollection getHosts() throws IOException {
    	return makeRequest("hosts", "GET", HostEntityCollection.class);
    }
    
    public License getLicense() throws IOException {
    	return makeRequest("license", "GET", License.class);
    }
    
    /**
     * Builds the relative path and query string for a stats call. For objType "hosts", id "h1",
     * metrics [cpu, mem], a start Date at 2000 ms and an interval of 60, the parameters are
     * metrics=cpu,mem, startTimeInUsecs=2000000 and intervalInSecs=60, appended after
     * "hosts/h1/stats/?".
     */
    private String buildStatsRequest(String objType, String id, Collection<String> metrics, Date startDate, Date endDate, Integer intervalInSecs) {
    	if(id == null) {
    		throw new IllegalArgumentException("Object ID is required");
    	}
    	if(metrics == null) {
    		throw new IllegalArgumentException("Metrics list is required");
    	}
    	// The id goes into the path as given, without URL encoding; only query names and values
    	// are encoded.
    	StringBuilder statApiCall = new StringBuilder(objType)
    			.append("/")
    			.append(id)
    			.append("/stats/");
    	List<NameValuePair> params = new ArrayList<>();
    	StringBuilder metricList = new StringBuilder();
    	Iterator<String> metricsIt = metrics.iterator();
    	// The loop index decides where commas go: [cpu, mem] gives "cpu,mem", and an empty
    	// collection gives an empty metrics value.
    	for(int i=0; i<metrics.size(); i++) {
    		if(i>0) {
    			metricList.append(",");
    		}
    		metricList.append(metricsIt.next());
    	}
    	params.add(new BasicNameValuePair("metrics", metricList.toString()));
    	if(startDate != null) {
    		// Multiplying milliseconds by 1000 gives microseconds, so a Date at 1500 ms becomes
    		// 1500000.
    		params.add(new BasicNameValuePair("startTimeInUsecs", Long.toString(startDate.getTime()*1000)));
    	}
    	if(endDate != null) {
    		params.add(new BasicNameValuePair("endTimeInUsecs", Long.toString(endDate.getTime()*1000)));
    	}
    	if(intervalInSecs != null) {
    		params.add(new BasicNameValuePair("intervalInSecs", intervalInSecs.toString()));
    	}
    	// The "?" is always added because the metrics pair is always present; URLEncodedUtils
    	// encodes each name and value as UTF-8 form data.
    	statApiCall.append("?")
    			.append(URLEncodedUtils.format(params, Charsets.UTF_8));
    	return statApiCall.toString();
    }
    
    /**
     * A null hostUuid or null metrics throws IllegalArgumentException before any request is made;
     * null dates or a null interval leave those parameters out.
     */
    public StatsResponse getHostStats(String hostUuid, Collection<String> metrics, Date startDate, Date endDate, Integer intervalInSecs) throws IOException {
    	return makeRequest(buildStatsRequest("hosts", hostUuid, metrics, startDate, endDate, intervalInSecs), "GET", StatsResponse.class);
    }
    
    public StatsResponse getVmStats(String vmUuid, Collection<String> metrics, Date startDate, Date endDate, Integer intervalInSecs) throws IOException {
    	return makeRequest(buildStatsRequest("vms", vmUuid, metrics, startDate, endDate, intervalInSecs), "GET", StatsResponse.class);
    }
    
    public ContainerEntityCollection getContainers() throws IOException {
    	return makeRequest("containers", "GET", ContainerEntityCollection.class);
    }
    
    public VirtualDiskEntityCollection getVirtualDisks() throws IOException {
    	return makeRequest("virtual_disks", "GET", VirtualDiskEntityCollection.class);
    }
}
