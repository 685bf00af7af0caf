/*
 * Event that carries one parsed inspection report, as a map keyed by string, to subscribers; it is
 * posted by the queue worker job, and its constructor passes the fixed value 1 to its base.
 */
package com.selvirio.stratusphere.data.inspection.reader;

import com.selvirio.common.eventbus.AbstractPrioritizedEvent;

import java.util.Map;

public class InspectionReportReadEvent extends AbstractPrioritizedEvent {

    private final Map<String, ?> inspectionDataMap;

    public InspectionReportReadEvent(Object src, Map<String, ?> inspectionDataMap) {
        super(src, 1);
        this.inspectionDataMap = inspectionDataMap;
    }

    public Map<String, ?> getInspectionDataMap() {
        return inspectionDataMap;
    }
}
