/*
 * Declares license data access: an asynchronous license lookup and a per-user acknowledgement of
 * violations, both able to throw Spring's DataAccessException.
 */
package com.selvirio.stratusphere.dao.license;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.model.license.License;
import com.selvirio.stratusphere.model.user.User;

import org.springframework.dao.DataAccessException;

public interface LicenseDao {

	/**
	 * Returns a ListenableFuture, so callers can attach listeners or block until the license is
	 * available.
	 */
	public ListenableFuture<License> getLicense() throws DataAccessException;

	public Integer acknowledgeViolations(User user) throws DataAccessException;
}
