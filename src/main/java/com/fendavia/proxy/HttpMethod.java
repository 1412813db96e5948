package com.fendavia.proxy;

/**
 * Simple enumerator to handle HTTP methods.
 */
public enum HttpMethod {
  /**
   * ProxyServer only creates a responder for these two methods.
   */
  GET("GET"),
  POST("POST");

  private final String value;

  HttpMethod(String value) {
    this.value = value;
  }


  @Override
  public final String toString() {
    return value;
  }

}
