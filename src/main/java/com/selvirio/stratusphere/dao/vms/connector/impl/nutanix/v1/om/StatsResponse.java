/*
 * Wraps a list of StatsSpecificResponse items; the setter stores and the getter returns that same
 * list instance, which is null until set.
 */
package com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om;

import java.util.List;

public class StatsResponse {
    private List<StatsSpecificResponse> statsSpecificResponses;


    public List<StatsSpecificResponse> getStatsSpecificResponses() {
        return this.statsSpecificResponses;
    }

    public void setStatsSpecificResponses(List<StatsSpecificResponse> statsSpecificResponses) {
        this.statsSpecificResponses = statsSpecificResponses;
    }
}
