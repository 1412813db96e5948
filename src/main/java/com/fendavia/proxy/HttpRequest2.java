package com.fendavia.proxy;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;

public final class HttpRequest2 {

  public HttpRequest2(int[] address, String path, int port, Hashtable qsTable, HttpMethod method, Hashtable headers, byte[] body, String queryString) {
    this.address = address;
    this.rawPath = path;
    this.query = queryString;
    this.port = port;
    this.params = qsTable;
    this.method = method;
    this.headers = headers;
    this.body= body;
    Date nowDate = new Date();
    timestamp = new Timestamp(nowDate.getTime()).getTime();
  }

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

  public final String getUrlWithQuery() {
    String out = url;
    if(query.length()>0) {
      out += "?" + query;
    }
    return out;
  }

}
