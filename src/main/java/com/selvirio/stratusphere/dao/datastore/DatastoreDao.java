/*
 * Declares asynchronous access to stored Datastore records, where every lookup or save returns a
 * Guava ListenableFuture and declares Spring's DataAccessException.
 */
package com.selvirio.stratusphere.dao.datastore;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.model.datastore.Datastore;
import com.selvirio.stratusphere.model.vms.VirtualManagementSystem;

import org.springframework.dao.DataAccessException;

public interface DatastoreDao {
    ListenableFuture<Datastore> getById(Integer id) throws DataAccessException;
    /**
     * Names are looked up within one given virtual management system, not across all of them.
     */
    ListenableFuture<Datastore> getByName(VirtualManagementSystem vms, String name) throws DataAccessException;
    ListenableFuture<Datastore> save(Datastore datastore) throws DataAccessException;
    ListenableFuture<Datastore> getUnknownDatastore() throws DataAccessException;
}
