package com.selvirio.stratusphere.api.overview.om;

/**
 * Abstract bean used to contain and define optional information returned to the client via the REST API call.
 * @param <T> Generic to represent the data being returned.
 */
public abstract class AbstractResponse<T> {
  private T data;
  /**
   * Optional caching details. CachingDefinition leaves its null fields out when Jackson serializes
   * it.
   */
  private CachingDefinition caching;

  /**
   * Get the actual data being returned in the response.
   * @return Data.
   */
  public T getData() {
    return data;
  }

  /**
   * Set the data being returned in the response.
   * @param data Data.
   */
  public void setData(T data) {
    this.data = data;
  }

  /**
   * Get caching information for the data being returned.
   * @return Caching details.
   */
  public CachingDefinition getCaching() {
    return caching;
  }

  /**
   * Set caching information for the data being returned.
   * @param caching Caching details.
   */
  public void setCaching(CachingDefinition caching) {
    this.caching = caching;
  }

}
