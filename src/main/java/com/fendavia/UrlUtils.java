/*
 * String helpers shared by the SDK and the proxy: reading an asset, joining lines, and the two-way
 * mapping between an original URL and its path on the local proxy.
 */
package com.fendavia;

import android.content.Context;
import android.content.res.AssetManager;

import com.fendavia.proxy.ProxyServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public final class UrlUtils {

  public static String readAsset(Context context, String name) throws IOException {
    AssetManager am = context.getAssets();
    InputStream is = am.open(name);
    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
    StringBuilder stringBuilder = new StringBuilder();
    String line;
    while ((line = bufferedReader.readLine()) != null) {
      // Line terminators are dropped, so the lines are concatenated with nothing between them.
      stringBuilder.append(line);
    }
    bufferedReader.close();
    return stringBuilder.toString();
  }

  public static String join(String parts[], String separator) {
    StringBuilder sb = new StringBuilder();

    for (String part:parts) {
      // The separator also follows the last part: {a, b} with CRLF gives a CRLF b CRLF.
      sb.append(part); sb.append(separator);
    }
    return sb.toString();
  }

  public static String toHttpScheme(String rawUrl) {
    String url = rawUrl;
    try {
      url = rawUrl.startsWith("/https://") ? rawUrl.substring(1) : "http:/" + rawUrl;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return url;
  }

  public static String toLocalProxyUrl(String originalUrl) {
    URL url;
    try {
      url = new URL(originalUrl);
    } catch (Exception e) {
      e.printStackTrace();
      return originalUrl;
    }
    String query = url.getQuery();
    String peer5Url = "http://127.0.0.1:" + ProxyServer.port + "/" + ("https".equals(url.getProtocol()) ? "https://" : "") + url.getAuthority() + url.getPath();
    if(query!=null) {
      peer5Url += "?" + query;
    }
    return peer5Url;
  }
}
