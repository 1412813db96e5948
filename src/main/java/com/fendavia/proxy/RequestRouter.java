/*
 * Pairs each pending GET with its answer: both maps are keyed by request timestamp and written
 * from the proxy thread, then read by complete from fetch threads or the proxy thread.
 */
package com.fendavia.proxy;

import com.fendavia.PlaylistRewriter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RequestRouter {

  Map<Long, ResponseTask> responders = Collections.synchronizedMap(new HashMap<>());
  Map<Long, HttpRequest> requests = Collections.synchronizedMap(new HashMap<>());

  public RequestRouter() {
  }

  /*
      answers the pending request; m3u8 playlists are rewritten
      so that their urls go through the proxy
   */
  final void complete(byte[] body, long timestamp, Integer statusCode) {
    HttpRequest request = requests.get(timestamp);
    String url = request != null ? request.getUrlWithQuery() : "";
    // Any URL containing m3u8, even in its query, is treated as a playlist; an unknown timestamp
    // gives an empty URL, so no rewrite and no response.
    boolean isManifest = url.indexOf("m3u8") != -1;
    if (isManifest) {
      body = PlaylistRewriter.rewritePlaylist(url, body);
    }
    ResponseTask responder = responders.get(timestamp);
    if (null != responder) {
      responder.respond(body, statusCode);

    }
    responders.remove(timestamp);
    requests.remove(timestamp);

  }
}
