/*
 * Empty class with no fields, no methods and no declared supertype.
 */
package com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om;

public class HealthSummary {

}
