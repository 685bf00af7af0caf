/*
 * Declares a single persistence operation that saves a custom report and returns a CustomReport;
 * it may throw Spring's DataAccessException.
 */
package com.selvirio.stratusphere.api.reporting.dao;

import com.selvirio.stratusphere.api.reporting.model.CustomReport;

import org.springframework.dao.DataAccessException;

public abstract interface CustomReportDao
{
  public abstract CustomReport save(CustomReport customReport)
    throws DataAccessException;
}
