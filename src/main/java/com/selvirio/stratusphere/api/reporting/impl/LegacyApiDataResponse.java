/*
 * Holds tabular query results as a list of rows, each row mapping a column name to its string
 * value.
 */
package com.selvirio.stratusphere.api.reporting.impl;

import java.util.List;
import java.util.Map;

public class LegacyApiDataResponse
{
  public List<Map<String, String>> table;
}
