/*
 * Lists the four browser kinds: IE, Edge, Chrome and Firefox.
 */
package com.selvirio.stratusphere.model.cid;

public enum BrowserType {
    IE,
    EDGE,
    CHROME,
    FIREFOX
}
