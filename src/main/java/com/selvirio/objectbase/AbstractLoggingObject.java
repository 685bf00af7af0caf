package com.selvirio.objectbase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the objects that log: the logger is named after the concrete class and is held in no field,
 * so serialisers that walk the fields never see it.
 */
public abstract class AbstractLoggingObject {

	/**
	 * @return The logger of the concrete class.
	 */
	protected Logger getLog() {
		return LoggerFactory.getLogger(getClass());
	}
}
