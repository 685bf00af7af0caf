/*
 * An EventObject subclass that adds nothing beyond the source passed to its constructor.
 */
package com.selvirio.stratusphere.api.reporting;

import java.util.EventObject;

public class ReportingServiceConfigurationReloadedEvent
  extends EventObject
{
  public ReportingServiceConfigurationReloadedEvent(Object source)
  {
    super(source);
  }
}
