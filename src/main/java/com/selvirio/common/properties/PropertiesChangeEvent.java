/*
 * Carries a properties file, whether it changed or was deleted, and the properties that go with
 * the change, all in final fields.
 */
package com.selvirio.common.properties;

import java.io.File;
import java.util.Properties;

/**
 * Tells that a properties file has changed.
 */
public class PropertiesChangeEvent {

	/**
	 * The kinds of change.
	 */
	public enum PropertiesChange {
		CHANGED, DELETED
	}

	private final File propertiesFile;
	private final PropertiesChange change;
	private final Properties properties;

	/**
	 * Keeps the given Properties object itself, without copying it.
	 */
	public PropertiesChangeEvent(File propertiesFile, PropertiesChange change, Properties properties) {
		this.propertiesFile = propertiesFile;
		this.change = change;
		this.properties = properties;
	}

	public File getPropertiesFile() {
		return propertiesFile;
	}

	public PropertiesChange getChange() {
		return change;
	}

	public Properties getProperties() {
		return properties;
	}
}
