/*
 * Base connector posting events to the superclass's event bus; with no bus, events are logged as
 * warnings and dropped.
 */
package com.selvirio.stratusphere.dao.vms.connector;

import com.selvirio.common.scheduler.AbstractSchedulerUser;

public abstract class AbstractVirtualManagementSystemConnector extends AbstractSchedulerUser implements VirtualManagementSystemConnector {

	protected void fireVirtualManagementSystemEvent(AbstractVirtualManagementSystemEvent event) {
		if (getEventBus() != null) {
			// Checked first so the concatenated message is built only when tracing is on.
			if (getLog().isTraceEnabled()) {
				getLog().trace("Passing " + event + " to eventbus");
			}
			getEventBus().post(event);
		} else {
			getLog().warn("No EventBus, event " + event +" discarded");
		}
	}

}
