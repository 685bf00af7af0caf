/*
 * Base class for Guava cache loaders. Each subclass gets a logger named after its runtime class,
 * because getClass() in the constructor returns the concrete subclass.
 */
package com.selvirio.stratusphere.api.reporting.impl.cache;

import com.google.common.cache.CacheLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLoggingCacheLoader<K, V>
  extends CacheLoader<K, V>
{
  private Logger log = null;
  
  protected AbstractLoggingCacheLoader()
  {
    this.log = LoggerFactory.getLogger(getClass());
  }
  
  protected Logger getLog()
  {
    return this.log;
  }
}
