/*
 * Declares data access for URL detail records, where each lookup by id or URI, or insert, returns
 * a Guava ListenableFuture that completes later.
 */
package com.selvirio.stratusphere.dao.urldetails;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.model.urldetails.UrlDetails;

import java.net.URI;

import org.springframework.dao.DataAccessException;

public interface UrlDetailsDao {
	
	/**
	 * DataAccessException is unchecked, so the throws clauses only document it for callers.
	 */
	public ListenableFuture<UrlDetails> getById(Long id, boolean refresh)  throws DataAccessException ;
	public ListenableFuture<UrlDetails> getByUrl(URI uri, boolean refresh, boolean cachedOnly)  throws DataAccessException ;
	public ListenableFuture<UrlDetails> add(URI uri) throws DataAccessException ;


}
