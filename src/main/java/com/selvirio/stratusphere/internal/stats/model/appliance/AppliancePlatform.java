package com.selvirio.stratusphere.internal.stats.model.appliance;

/**
 * Platforms an appliance reports. UNKNOWN is used when the status map has no platform.
 */
public enum AppliancePlatform {
	UNKNOWN,
	VMWARE,
	AWS,
	HYPERV,
	AZURE,
	GCP,
	XEN,
	KVM,
	AHV;
	/**
	 * String is expected to contain "PLATFORM_" followed by the constant name
	*/
	static AppliancePlatform fromStatus(String status) {
		// Takes the text after the first "PLATFORM_", e.g. "PLATFORM_AWS" gives AWS. With no
		// marker, index 1 throws; a non-matching name makes valueOf throw.
		return valueOf(status.split("PLATFORM_")[1]);
	}
}
