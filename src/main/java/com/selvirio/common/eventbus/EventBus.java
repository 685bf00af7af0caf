package com.selvirio.common.eventbus;

/**
 * The application's event bus: objects register for their {@code @Subscribe} methods and events are
 * posted to them, as Guava's {@link com.google.common.eventbus.EventBus} does.
 */
public class EventBus {

	private final com.google.common.eventbus.EventBus delegate;

	public EventBus() {
		this("default");
	}

	public EventBus(String identifier) {
		delegate = new com.google.common.eventbus.EventBus(identifier);
	}

	/**
	 * Registers the {@code @Subscribe} methods of an object.
	 *
	 * @param object The subscriber.
	 */
	public void register(Object object) {
		delegate.register(object);
	}

	/**
	 * Unregisters an object registered before.
	 *
	 * @param object The subscriber.
	 */
	public void unregister(Object object) {
		delegate.unregister(object);
	}

	/**
	 * Posts an event to every subscriber of its type.
	 *
	 * @param event The event.
	 */
	public void post(Object event) {
		delegate.post(event);
	}
}
