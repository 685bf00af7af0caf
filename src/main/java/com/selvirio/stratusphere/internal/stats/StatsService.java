/*
 * Declares just the init, destroy and initialized-check lifecycle for a statistics service.
 */
package com.selvirio.stratusphere.internal.stats;

public interface StatsService {

	void init();

	void destroy();

	boolean isInitialized();

}
