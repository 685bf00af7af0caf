package com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om;

import java.util.List;

/**
 * The samples of one metric of a Prism stats answer, one value per interval from the start time.
 */
public class StatsSpecificResponse {

    private String       metric;
    /**
     * Primitive, so it reads 0 when never set; value i of values belongs to interval i counted
     * from this start.
     */
    private long         startTimeInUsecs;
    private List<Double> values;

    public String getMetric() {
        return this.metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public long getStartTimeInUsecs() {
        return this.startTimeInUsecs;
    }

    public void setStartTimeInUsecs(long startTimeInUsecs) {
        this.startTimeInUsecs = startTimeInUsecs;
    }

    public List<Double> getValues() {
        return this.values;
    }

    public void setValues(List<Double> values) {
        this.values = values;
    }
}
