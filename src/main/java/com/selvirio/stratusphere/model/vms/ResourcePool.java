/*
 * Groups virtual machines as members and nests other resource pools as subgroups.
 */
package com.selvirio.stratusphere.model.vms;

public class ResourcePool extends AbstractGroupingVirtualObject<VirtualMachine, ResourcePool> {

}
