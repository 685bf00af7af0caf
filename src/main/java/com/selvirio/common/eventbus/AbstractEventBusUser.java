package com.selvirio.common.eventbus;

import com.selvirio.objectbase.AbstractObject;

/**
 * Base of the objects that post to the event bus or subscribe to it: setting the bus registers the
 * object's {@code @Subscribe} methods.
 */
public abstract class AbstractEventBusUser extends AbstractObject {

	private EventBus eventBus;

	public EventBus getEventBus() {
		return eventBus;
	}

	/**
	 * @param eventBus The bus this object registers with.
	 */
	public void setEventBus(EventBus eventBus) {
		if (this.eventBus != null) {
			this.eventBus.unregister(this);
		}
		this.eventBus = eventBus;
		if (eventBus != null) {
			eventBus.register(this);
		}
	}

	/**
	 * Leaves the event bus.
	 */
	public void destroy() {
		if (eventBus != null) {
			eventBus.unregister(this);
		}
	}
}
