/*
 * Two modes: continuous, or only while users are logged in.
 */
package com.selvirio.stratusphere.model.cid;

public enum InspectionProfile
{
    CONTINUOUS,
    ONLY_WHEN_USERS_LOGGED_IN
}
