/*
 * Adds nothing to AbstractVirtualObject; it is only a distinct model type.
 */
package com.selvirio.stratusphere.model.vms;

public class Datacenter extends com.selvirio.stratusphere.model.vms.AbstractVirtualObject {
}
