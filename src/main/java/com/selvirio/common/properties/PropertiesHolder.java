package com.selvirio.common.properties;

import java.util.Properties;

/**
 * Hands out the properties of files, read through a {@link PropertiesUtil}.
 */
public class PropertiesHolder {

	private PropertiesUtil propertiesUtil = new PropertiesUtil();

	public PropertiesUtil getPropertiesUtil() {
		return propertiesUtil;
	}

	public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
		this.propertiesUtil = propertiesUtil;
	}

	/**
	 * @param file The properties file.
	 * @return Its properties; empty when the file cannot be read.
	 */
	public Properties getProperties(String file) {
		return propertiesUtil.getProperties(file);
	}
}
