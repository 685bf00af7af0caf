/*
 * Lists the license kinds, each with a display label held in the public label field.
 */
package com.selvirio.stratusphere.internal.stats.model.license;

public enum LicenseType {
	NAMED("Named"),
	CONCURRENT("Concurrent"),
	AWS("AWS"),
	TRIAL("Trial");
	
	public final String label;
	
	private LicenseType(String label) {
		this.label = label;
	}
}
