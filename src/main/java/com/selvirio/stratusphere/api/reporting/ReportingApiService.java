/*
 * Declares the reporting operations: two legacy query entry points (POST and GET), a structured
 * query run, a status lookup by query id, report category listing and report scheduling. The three
 * query-running methods return nothing and take an AsyncResponse, so their results go through that
 * object. The other three return a JAX-RS Response directly.
 */
package com.selvirio.stratusphere.api.reporting;

import com.selvirio.stratusphere.api.reporting.model.Query;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.core.Response;

public abstract interface ReportingApiService
{
  public abstract void runLegacyApiQueryPost(HttpServletRequest request, HttpServletResponse response, String apiQuery, Boolean pretty, AsyncResponse asyncResponse, boolean option1, boolean option2);
  
  public abstract void runLegacyApiQueryGet(HttpServletRequest request, HttpServletResponse response, String apiQuery, Boolean pretty, AsyncResponse asyncResponse, boolean option1, boolean option2);
  
  public abstract void runQuery(HttpServletRequest request, AsyncResponse asyncResponse, Query query);
  
  public abstract Response getQueryStatus(String queryId);
  
  public abstract Response getReportCategories();
  
  public abstract Response scheduleReport(String reportRequest);
}
