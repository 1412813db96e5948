/*
 * Rewrites an m3u8 playlist body so its media URLs go through the local proxy: the body is decoded
 * as UTF-8, split on LF or CRLF, rewritten line by line, and rejoined with CRLF after every line.
 */
package com.fendavia;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

public final class PlaylistRewriter {

  public static byte[] rewritePlaylist(String playlistUrl, byte[] body) {
    String data;
    try {
      data = new String(body, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      return body;
    }
    String lines[] = data.split("\\r?\\n");

    lines = rewriteUrls(playlistUrl, lines);

    String m3u8 = UrlUtils.join(lines, "\r\n");

    try {
      return m3u8.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      return body;
    }
  }


  private static String[] rewriteUrls(String playlistUrl, String[] lines) {
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i];
      // Tag and comment lines stay as they are; empty lines match no branch and are kept too.
      if (line.indexOf("#") == 0) {
        continue;
      }
      if (line.indexOf("http") == 0) {
        lines[i] = UrlUtils.toLocalProxyUrl(line);
      } else if (line.indexOf("/") == 0) {
        URL url;
        try {
          url = new URL(playlistUrl);
          lines[i] = url.getProtocol() + "://" + url.getAuthority() + line;
        } catch (MalformedURLException e) {
          e.printStackTrace();
        }
      }
    }
    return lines;
  }
}
