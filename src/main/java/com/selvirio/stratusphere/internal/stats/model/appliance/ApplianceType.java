/*
 * Names the appliance roles; the string passed to each constant is not stored.
 */
package com.selvirio.stratusphere.internal.stats.model.appliance;

public enum ApplianceType {
	UNKNOWN(""),
	HUB("HUB"),
	COLLECTOR("COLLECTOR"),
	DATABASE("DATABASE");
	
	ApplianceType(String value) {}
}
