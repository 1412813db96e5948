package com.fendavia.proxy;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Reads one HTTP/1.x request from a socket stream: the request line, the headers and, for POST,
 * the body given by Content-Length. Query-string params (and, for a form-urlencoded POST, the
 * body's params) go into the params table, decoded.
 */
public final class HttpRequestParser {

  public HttpRequestParser(InputStream in) {
    this.in = new BufferedInputStream(in);
  }

  private final InputStream in;

  /**
   * The method is null for a method other than GET or POST, or when the stream ends at once.
   */
  public final HttpRequest parse() throws IOException {
    String requestLine = readLine();
    // a client may send empty lines before the request line
    while (requestLine != null && requestLine.isEmpty()) {
      requestLine = readLine();
    }
    // A stream that ends before any request line gives no parts, so the method stays null and the
    // target becomes "/".
    String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
    HttpMethod method = null;
    // The match is exact and case-sensitive against the enum names, so "get" gives a null method.
    for (HttpMethod m : HttpMethod.values()) {
      if (parts.length > 0 && m.toString().equals(parts[0])) {
        method = m;
      }
    }
    String target = parts.length > 1 ? parts[1] : "/";
    // Splits at the first '?' only: "/a?b=1?c=2" gives path "/a" and query "b=1?c=2".
    int q = target.indexOf('?');
    String path = q >= 0 ? target.substring(0, q) : target;
    String query = q >= 0 ? target.substring(q + 1) : "";
    Hashtable<String, String> params = new Hashtable<>();
    addParams(query, params);

    // header names are kept in lower case, since HTTP header names are case-insensitive
    Hashtable<String, String> headers = new Hashtable<>();
    String line;
    while ((line = readLine()) != null && !line.isEmpty()) {
      int colon = line.indexOf(':');
      if (colon > 0) {
        headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
      }
    }

    byte[] body = new byte[0];
    if (method == HttpMethod.POST) {
      int length = 0;
      try {
        // A missing or unparsable Content-Length reads no body, and a negative one is read as 0 by
        // readBody.
        length = Integer.parseInt(headers.containsKey("content-length") ? headers.get("content-length") : "0");
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
      body = readBody(length);
      String contentType = headers.containsKey("content-type") ? headers.get("content-type") : "";
      if (contentType.toLowerCase(Locale.US).startsWith("application/x-www-form-urlencoded")) {
        // The body is decoded as UTF-8. A form field with the same name as a query parameter
        // replaces it in the table.
        addParams(new String(body, "UTF-8"), params);
      }
    }

    // address and port are those the client addressed, from the Host header ("127.0.0.1:8886")
    String host = headers.containsKey("host") ? headers.get("host") : "";
    // A Host without a colon keeps the proxy's own port. An unparsable port is logged and also
    // keeps it.
    int colon = host.lastIndexOf(':');
    int port = ProxyServer.port;
    try {
      if (colon >= 0) {
        port = Integer.parseInt(host.substring(colon + 1));
      }
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
    String[] octets = (colon >= 0 ? host.substring(0, colon) : host).split("\\.");
    int[] address = null;
    // Only four dot-separated integers become an address; anything else leaves it null.
    if (octets.length == 4) {
      try {
        address = new int[4];
        for (int i = 0; i < 4; i++) {
          address[i] = Integer.parseInt(octets[i]);
        }
      } catch (NumberFormatException e) {
        address = null; // a host name, not an IPv4 address
      }
    }

    return new HttpRequest(address, path, port, params, method, headers, body, query);
  }

  /*
      reads up to the next LF; CR before it is dropped. null at the end of the stream
   */
  private String readLine() throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) != -1 && c != '\n') {
      line.write(c);
    }
    // A last line without LF is still returned; null comes only when no byte was read.
    if (c == -1 && line.size() == 0) {
      return null;
    }
    // ISO-8859-1 maps every byte to one char, so no byte can fail to decode or be lost.
    String out = line.toString("ISO-8859-1");
    return out.endsWith("\r") ? out.substring(0, out.length() - 1) : out;
  }

  /*
      reads length bytes, or fewer if the stream ends first
   */
  private byte[] readBody(int length) throws IOException {
    // A negative length reads nothing.
    byte[] body = new byte[Math.max(length, 0)];
    int read = 0;
    while (read < body.length) {
      int n = in.read(body, read, body.length - read);
      if (n == -1) {
        byte[] shorter = new byte[read];
        System.arraycopy(body, 0, shorter, 0, read);
        return shorter;
      }
      read += n;
    }
    return body;
  }

  /*
      adds the decoded name=value pairs of a query string or form body; a name without value maps to ""
   */
  private static void addParams(String encoded, Hashtable<String, String> params) {
    // Empty pairs are skipped: "a=1&&b" gives a="1" and b="".
    for (String pair : encoded.split("&")) {
      if (pair.isEmpty()) {
        continue;
      }
      int eq = pair.indexOf('=');
      String name = eq >= 0 ? pair.substring(0, eq) : pair;
      String value = eq >= 0 ? pair.substring(eq + 1) : "";
      params.put(decode(name), decode(value));
    }
  }

  private static String decode(String value) {
    try {
      // Besides %XX escapes, this also turns '+' into a space.
      return URLDecoder.decode(value, "UTF-8");
    } catch (Exception e) {
      return value; // malformed escapes are kept as they came
    }
  }
}
