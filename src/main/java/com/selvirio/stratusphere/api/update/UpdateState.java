/*
 * Lists seven update stages; declaration order fixes each constant's ordinal.
 */
package com.selvirio.stratusphere.api.update;

public enum UpdateState {
    RECEIVED, INSTALLING, ERROR, CHECKSUMMING, CHECKING, RUNNING, COMPLETE;
}
