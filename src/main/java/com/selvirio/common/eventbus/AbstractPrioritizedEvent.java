package com.selvirio.common.eventbus;

import java.util.EventObject;

/**
 * An event with a priority; the higher the number, the sooner it matters.
 */
public abstract class AbstractPrioritizedEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private final int priority;

	/**
	 * @param source The poster.
	 * @param priority The priority.
	 */
	protected AbstractPrioritizedEvent(Object source, int priority) {
		super(source);
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}
}
