/*
 * Declares asynchronous read access to virtual management systems: each query returns a Guava
 * ListenableFuture that callers can chain or wait on, for all systems, those of one type, or one
 * by id.
 */
package com.selvirio.stratusphere.dao.vms;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.model.vms.VirtualManagementSystem;
import com.selvirio.stratusphere.model.vms.VirtualManagementSystemType;

import java.util.List;

import org.springframework.dao.DataAccessException;

/**
 * Each method declares Spring's unchecked DataAccessException, which can only arise when the call
 * is made, not from the returned future.
 */
public interface VirtualManagementSystemDao {
    ListenableFuture<List<VirtualManagementSystem>> getAll() throws DataAccessException;

    ListenableFuture<List<VirtualManagementSystem>> getAll(VirtualManagementSystemType systemType) throws DataAccessException;

    ListenableFuture<VirtualManagementSystem> getById(Integer vmsId) throws DataAccessException;
}
