package com.selvirio.stratusphere.api.overview.om;

import java.util.List;
import java.util.Map;

/**
 * Wrapper to represent an an HTTP instance JSON response for instance options.
 *
 */
public class OptionResponse extends AbstractResponse<Map<String, List<PageOption>>> {

}
