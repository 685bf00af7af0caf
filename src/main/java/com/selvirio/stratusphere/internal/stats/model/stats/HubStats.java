/*
 * Adds the hub's platform to the shared appliance figures; StatsResponse.setHubStats copies it
 * into its own Platform field.
 */
package com.selvirio.stratusphere.internal.stats.model.stats;

import com.selvirio.stratusphere.internal.stats.model.appliance.AppliancePlatform;

public class HubStats extends AbstractApplianceStats {
	private AppliancePlatform platform;

	public AppliancePlatform getPlatform() {
		return platform;
	}

	public void setPlatform(AppliancePlatform platform) {
		this.platform = platform;
	}
	
}
