/*
 * Declares asynchronous checks that take a host, virtual machine or datastore as reported by a
 * virtual management system, together with the registered system, and yield a future of the
 * matching model object.
 */
package com.selvirio.stratusphere.dao.vms.util;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.model.node.Machine;
import com.selvirio.stratusphere.model.vms.Datastore;
import com.selvirio.stratusphere.model.vms.Host;
import com.selvirio.stratusphere.model.vms.VirtualMachine;
import com.selvirio.stratusphere.model.vms.VirtualManagementSystem;

import org.springframework.dao.DataAccessException;

public interface VirtualManagementSystemDaoUtil {

	/**
	 * The argument is the vms Host, while the future holds the separate host-package Host, so one
	 * must be written fully qualified.
	 */
	ListenableFuture<com.selvirio.stratusphere.model.host.Host> verifyHost(Host host, VirtualManagementSystem registeredVmm)
			throws DataAccessException;

	ListenableFuture<Machine> verifyVirtualMachine(VirtualMachine vm, VirtualManagementSystem registeredVmm)
			throws DataAccessException;

	ListenableFuture<Machine> verifyVirtualMachine(VirtualMachine vm, VirtualManagementSystem registeredVmm,
			boolean strict) throws DataAccessException;

	/**
	 * As in verifyHost, the argument and the result are two different Datastore classes.
	 */
	ListenableFuture<com.selvirio.stratusphere.model.datastore.Datastore> verifyDatastore(Datastore datastore,
			VirtualManagementSystem registeredVmm) throws DataAccessException;

}
