package com.selvirio.stratusphere.api.overview.om;

/**
 * Inspection report counts of a date range in the system overview.
 */
public class InspectionReportOverview {
}
