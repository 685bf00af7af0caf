/*
 * Declares the search endpoint that takes a request, comma-separated types and match text.
 */
package com.selvirio.stratusphere.api.search;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public interface SearchService {

	Response doSearch(HttpServletRequest request, String types, String match);

}
