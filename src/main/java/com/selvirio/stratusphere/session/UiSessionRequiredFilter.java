/*
 * Reuses the checks of SessionRequiredFilter unchanged, bound only to UiSessionRequired resources.
 */
package com.selvirio.stratusphere.session;

import javax.ws.rs.ext.Provider;

@Provider
@UiSessionRequired
@Deprecated
public class UiSessionRequiredFilter extends SessionRequiredFilter {
}
