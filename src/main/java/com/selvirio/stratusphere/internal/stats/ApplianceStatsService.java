/*
 * Exposes hub and database appliance status, loaded from a configurable directory during init.
 */
package com.selvirio.stratusphere.internal.stats;

import com.selvirio.stratusphere.internal.stats.model.appliance.ApplianceStatus;

public interface ApplianceStatsService {

	void setApplianceStatusDirectory(String applianceStatusDirectory);

	/**
	 * Set the directory before calling this; until init runs, the status getters return null.
	 */
	void init();

	void destroy();

	boolean isInitialized();

	/** HUB APPLIANCE DETAILS */
	ApplianceStatus getHubApplianceStatus();

	/** DATABASE APPLIANCE DETAILS */
	ApplianceStatus getDbApplianceStatus();

}
