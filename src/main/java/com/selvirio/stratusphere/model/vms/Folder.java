/*
 * Groups virtual machines as members and nests further folders as subgroups.
 */
package com.selvirio.stratusphere.model.vms;

public class Folder extends AbstractGroupingVirtualObject<VirtualMachine, Folder> {

}
