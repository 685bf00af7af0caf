/*
 * Adds no members; all state and behaviour come from AbstractTypeCountOverview.
 */
package com.selvirio.stratusphere.api.overview.om;

public class ArchivedReportOverview extends AbstractTypeCountOverview {

}
