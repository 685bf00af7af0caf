/*
 * Declares nothing of its own beyond extending AbstractTypeCountOverview.
 */
package com.selvirio.stratusphere.api.overview.om;

public class EventLogOverview extends AbstractTypeCountOverview {
}
