/*
 * Caching settings carrying an optional expiry value; null fields are left out of JSON, and
 * override fills only fields that are still unset here from another definition.
 */
package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * MetricDataCaching configuration.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CachingDefinition implements MetricObject<CachingDefinition> {
  private Integer expiresIn;


  public Integer getExpiresIn() {
    return expiresIn;
  }

  public void setExpiresIn(Integer expiresIn) {
    this.expiresIn = expiresIn;
  }

  @Override
  public void override(CachingDefinition src) {
    // A null source throws IllegalArgumentException; a value already set here wins, so an expiry
    // of 60 stays 60 against a source holding 300.
    if (src != null) {
      if (this.getExpiresIn() == null)
        this.setExpiresIn(src.getExpiresIn());
    } else throw new IllegalArgumentException("Source cannot be null");
  }

  @Override
  public String toString() {
    return "MetricDataCaching{" +
            "expiresIn=" + expiresIn +
            '}';
  }
}
