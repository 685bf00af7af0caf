package com.selvirio.stratusphere.dao.vms.connnector.eventprocessor.inventorymonitor;

import com.google.common.eventbus.Subscribe;
import com.selvirio.common.eventbus.AbstractEventBusUser;
import com.selvirio.stratusphere.dao.vms.connector.VirtualManagementSystemEvent;
import com.selvirio.stratusphere.dao.vms.connector.VirtualManagementSystemEventType;
import com.selvirio.stratusphere.dao.vms.util.VirtualManagementSystemDaoUtil;
import com.selvirio.stratusphere.model.vms.Datastore;
import com.selvirio.stratusphere.model.vms.Host;
import com.selvirio.stratusphere.model.vms.VirtualMachine;

import java.util.concurrent.ExecutionException;

/**
 * Inventory Monitor
 * <p>
 * This class is used to listen for events from either the vCenter Events listener
 * or the polling inventory listener. When a set of events come in, we are going to 
 * verify that the information associated (or the information referenced) to the 
 * event is verified to exist in the database. If it doesn't a CREATED event will
 * be asynchronously fired to do a full inventory of the given object.
 */
public class InventoryMonitorVirtualMangementSystemEventProcessorImpl extends AbstractEventBusUser {
	
	/**
	 * This is how we utilize the Virtual Management System connectors
	 * in read/write
	 */
	private VirtualManagementSystemDaoUtil virtualManagementSystemDaoUtil = null;
	
	/**
	 * Constructor
	 */
	public InventoryMonitorVirtualMangementSystemEventProcessorImpl() {
		super();
	}

	/**
	 * @return the virtualManagementSystemDaoUtil
	 */
	public VirtualManagementSystemDaoUtil getVirtualManagementSystemDaoUtil() {
		return virtualManagementSystemDaoUtil;
	}

	/**
	 * @param virtualManagementSystemProviderUtil the virtualManagementSystemDaoUtil to set
	 */
	public void setVirtualManagementSystemDaoUtil(VirtualManagementSystemDaoUtil virtualManagementSystemProviderUtil) {
		this.virtualManagementSystemDaoUtil = virtualManagementSystemProviderUtil;
	}

	/**
	 * This method is used to process the VirtualManagementSystemEvent 
	 * for purposes of getting it into the database if we don't already
	 * have it recorded so we can stop referencing (might be null) and
	 * reference (is never null) objects.
	 * 
	 * @param evt The event to process
	 */
	@Subscribe
	public void processVirtualManagementSystemEvent(VirtualManagementSystemEvent evt) {		
		if (getLog().isTraceEnabled()) {
			// The guard avoids building the message string when trace is off.
			getLog().trace("Processing event: " + evt);
		}
		try {
			
			// validate data
			if (getVirtualManagementSystemDaoUtil() != null) {
								
				// determine event type
				String className = evt.getObject() != null ? evt.getObject().getClass().getSimpleName() : null;
				if (className != null) {
					// Dispatch is by simple class name, so only objects whose runtime class is
					// named exactly Host, VirtualMachine or Datastore are verified; any other
					// type, including a subclass with another name, falls to default and is
					// ignored.
					switch (className) {
					case "Host":
						if (evt.getType() != VirtualManagementSystemEventType.DELETED) {
							// DELETED events are skipped, and get() blocks this subscriber until
							// verification finishes, so a slow lookup holds up the event.
							getVirtualManagementSystemDaoUtil().verifyHost((Host)evt.getObject(), evt.getVirtualManagementSystem()).get();
						}
						break;
					case "VirtualMachine":
						if (evt.getType() != VirtualManagementSystemEventType.DELETED) {
							getVirtualManagementSystemDaoUtil().verifyVirtualMachine((VirtualMachine)evt.getObject(), evt.getVirtualManagementSystem()).get();
						}
						break;
					case "Datastore":
						if (evt.getType() != VirtualManagementSystemEventType.DELETED) {
							getVirtualManagementSystemDaoUtil().verifyDatastore((Datastore)evt.getObject(), evt.getVirtualManagementSystem()).get();
						}
						break;
					default:
						break;
					};
				} else {
					// A null event object leaves no type to dispatch on, so it is logged and
					// skipped.
					getLog().warn("Could not determine associated object type: " + evt.getObject());
				}
			} else {
				// Without a util the event is dropped with only a log entry; nothing is thrown.
				getLog().error("Cannot verify objects, no util class available");
			}
		} catch (InterruptedException | ExecutionException e) {
			// Interrupted or failed verification is rethrown unchecked, because a subscriber
			// method cannot declare checked exceptions.
			throw new RuntimeException("Failed to process event", e);
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return this.getClass().toString();
	}
}
