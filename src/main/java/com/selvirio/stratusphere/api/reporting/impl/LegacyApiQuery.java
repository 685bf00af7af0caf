/*
 * Value object pairing an "api" map, kept in key-sorted order by TreeMap, with an Integer pretty
 * flag. equals and hashCode both use exactly these two fields, so equal queries hash alike. Both
 * fields are mutable, so changing either after the object is used as a hash key makes it
 * unfindable.
 */
package com.selvirio.stratusphere.api.reporting.impl;

import java.util.Objects;
import java.util.TreeMap;

public class LegacyApiQuery
{
  private TreeMap<String, Object> api;
  private Integer pretty;
  
  public TreeMap<String, Object> getApi()
  {
    return this.api;
  }
  
  public void setApi(TreeMap<String, Object> api)
  {
    this.api = api;
  }
  
  public Integer getPretty()
  {
    return this.pretty;
  }
  
  public void setPretty(Integer pretty)
  {
    this.pretty = pretty;
  }
  
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if ((o == null) || (getClass() != o.getClass())) {
      return false;
    }
    LegacyApiQuery that = (LegacyApiQuery)o;
    return (Objects.equals(this.api, that.api)) && (Objects.equals(this.pretty, that.pretty));
  }
  
  public int hashCode()
  {
    return Objects.hash(new Object[] { this.api, this.pretty });
  }
}
