/*
 * Declares the license REST operations: acknowledging all violations, details delivered
 * asynchronously, and status.
 */
package com.selvirio.stratusphere.api.license;

import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.core.Response;

public interface LicenseApiService {
	
	Response acknowledgeAllViolations();
	
	void getDetails(AsyncResponse asyncResponse);
	
	Response getStatus();
}
