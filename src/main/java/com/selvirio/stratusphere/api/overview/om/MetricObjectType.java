/*
 * A fixed set of object kinds, named by the four constants below.
 */
package com.selvirio.stratusphere.api.overview.om;

public enum MetricObjectType {
    MACHINE, USER, APPLICATION, TITLE
}
