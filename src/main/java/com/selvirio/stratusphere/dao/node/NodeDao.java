/*
 * Declares an asynchronous data-access contract for machine records: every operation returns a
 * Guava ListenableFuture, so callers either attach a callback or block on the result, and each
 * declares Spring's DataAccessException. Most lookups are deprecated. The undeprecated path is
 * save, virtual disk listing, and the get, getAll and getCount methods driven by a
 * NodeQueryParameters object instead of positional flags.
 */
package com.selvirio.stratusphere.dao.node;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.model.node.Machine;
import com.selvirio.stratusphere.model.vms.VirtualDisk;
import com.selvirio.stratusphere.model.vms.VirtualManagementSystem;

import java.util.List;

import org.springframework.dao.DataAccessException;

public interface NodeDao
{

	/**
	 * Returns the number of managable machines
	 */
	@Deprecated
	ListenableFuture<Integer> getActivatedNodeCount ( ) throws DataAccessException;

	/**
	 * Returns the number of managable machines
	 */
	@Deprecated
	ListenableFuture<Integer> getActivatedNodeCount ( Integer vmsId ) throws DataAccessException;
	
	/**
	 * The four-argument overload adds recursive and withinVms flags; what they change is left to
	 * the implementation.
	 */
	@Deprecated
	ListenableFuture<Machine> getByVirtualManagementSystemId ( VirtualManagementSystem vms, String systemId ) throws DataAccessException;
	
	@Deprecated
	ListenableFuture<Machine> getByVirtualManagementSystemId ( VirtualManagementSystem vms, String systemId, boolean recursive, boolean withinVms ) throws DataAccessException;
	
	/**
	 * The saved machine comes back inside a future, so a caller that must know the save finished
	 * has to wait on or listen to it.
	 */
	ListenableFuture<Machine> save ( Machine node ) throws DataAccessException;
	
	
	/**
	 * Fetches a machine by unique ID
	 */
	@Deprecated
	ListenableFuture<Machine> getById ( Integer id ) throws DataAccessException;
	
	/**
	 * Fetches a machine by unique ID
	 */
	@Deprecated
	ListenableFuture<Machine> getBySystemId ( Integer sysId ) throws DataAccessException;

	
	@Deprecated
	ListenableFuture<Machine> getById ( Integer id, boolean recursive ) throws DataAccessException;
	
	/**
	 * Fetches a machine by unique ID
	 */
	@Deprecated
	ListenableFuture<Machine> getBySystemId ( Integer sysId, boolean recursive ) throws DataAccessException;
	
	
	/**
	 * Takes the machine's Integer id rather than a Machine, so a caller holding only an id needs
	 * no lookup first.
	 */
	ListenableFuture<List<VirtualDisk>> getVirtualDisks ( Integer machineId ) throws DataAccessException;
	
	
	/**
	 * @deprecated Do not use!!!
	 */
	@Deprecated
	ListenableFuture<List<Machine>> getByName ( String name ) throws DataAccessException;
	
	/**
	 * @deprecated Do not use!!!
	 */
	@Deprecated
	ListenableFuture<List<Machine>> getByName ( String name, VirtualManagementSystem vms ) throws DataAccessException;
	
	@Deprecated
	ListenableFuture<List<Machine>> getByName ( String name, VirtualManagementSystem vms, boolean like ) throws DataAccessException;

	@Deprecated
	ListenableFuture<List<Machine>> getByFqhn ( String fqhn ) throws DataAccessException;

	@Deprecated
	ListenableFuture<Integer> getCount (boolean safe) throws DataAccessException;	
	
	

	@Deprecated
	ListenableFuture<List<Machine>> getAll(String name, boolean safe, int offset, int limit) throws DataAccessException;
	
	/**
	 * The same NodeQueryParameters type drives getAll, get and getCount, so one parameter object
	 * can serve a count and its matching results.
	 */
	ListenableFuture<List<Machine>> getAll(NodeQueryParameters queryParams) throws DataAccessException;

	ListenableFuture<Machine> get(NodeQueryParameters queryParams) throws DataAccessException;

	ListenableFuture<Integer> getCount(NodeQueryParameters queryParams) throws DataAccessException;
}
