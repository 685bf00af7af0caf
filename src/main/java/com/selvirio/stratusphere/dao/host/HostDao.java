/*
 * Declares host lookup by numeric id or by a virtual management system plus string id, and host
 * saving; each returns a Guava ListenableFuture instead of a result.
 */
package com.selvirio.stratusphere.dao.host;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.model.host.Host;
import com.selvirio.stratusphere.model.vms.VirtualManagementSystem;

import org.springframework.dao.DataAccessException;

public interface HostDao {
    ListenableFuture<Host>getById(Integer hostId)throws DataAccessException;

    /**
     * Unlike getById, this lookup takes a string id paired with a virtual management system.
     */
    ListenableFuture<Host>getByVirtualManagementSystemId(VirtualManagementSystem virtualManagementSystem, String virtualManagementSystemId)throws DataAccessException;

    ListenableFuture<Host>save(Host host)throws DataAccessException;
}
