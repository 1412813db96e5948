/*
 * One parsed proxy request; its timestamp doubles as the key under which RequestRouter keeps the
 * request and its responder.
 */
package com.fendavia.proxy;

import java.util.Date;
import java.util.Hashtable;

public final class HttpRequest {

  public HttpRequest(int[] address, String path, int port, Hashtable params, HttpMethod method, Hashtable headers, byte[] body, String queryString) {
    this.address = address;
    this.rawPath = path;
    this.query = queryString;
    this.port = port;
    this.params = params;
    this.method = method;
    this.headers = headers;
    this.body= body;
    Date nowDate = new Date();
    // the timestamp is the request's key, so one that shares a millisecond with the last takes the next
    synchronized (HttpRequest.class) {
      // Two requests in millisecond 1000 get 1000 and 1001; a clock that steps back still yields
      // lastTimestamp plus one.
      timestamp = lastTimestamp = Math.max(nowDate.getTime(), lastTimestamp + 1);
    }
  }

  private static long lastTimestamp;

  long timestamp;
  byte[] body;
  private int[] address;
  String rawPath;
  String url;
  private String query;
  private Hashtable headers;
  private int port;
  HttpMethod method;
  Hashtable params;

  /**
   * url must already be set and query non-null; an empty query returns url alone.
   */
  public final String getUrlWithQuery() {
    String out = url;
    if(query.length()>0) {
      out += "?" + query;
    }
    return out;
  }

}
