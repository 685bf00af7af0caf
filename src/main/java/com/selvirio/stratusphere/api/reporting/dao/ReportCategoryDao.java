/*
 * Declares report category lookups, either all at once or by integer id. Results come back as
 * Guava ListenableFutures, and a DataAccessException may also be thrown directly at call time.
 */
package com.selvirio.stratusphere.api.reporting.dao;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.api.reporting.model.ReportCategory;

import java.util.List;

import org.springframework.dao.DataAccessException;

public abstract interface ReportCategoryDao
{
  public abstract ListenableFuture<List<ReportCategory>> getAll()
    throws DataAccessException;
  
  public abstract ListenableFuture<ReportCategory> getById(int id)
    throws DataAccessException;
}
