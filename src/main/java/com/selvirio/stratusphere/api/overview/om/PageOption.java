package com.selvirio.stratusphere.api.overview.om;

import java.util.HashMap;

/**
 * One choice of a page option, passed on as the page's JSON gives it.
 */
public class PageOption extends HashMap<String, Object> {
}
