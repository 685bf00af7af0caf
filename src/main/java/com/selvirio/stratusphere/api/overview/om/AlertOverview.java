/*
 * Empty subclass of AbstractTypeCountOverview that inherits everything unchanged.
 */
package com.selvirio.stratusphere.api.overview.om;

public class AlertOverview extends AbstractTypeCountOverview {

}
