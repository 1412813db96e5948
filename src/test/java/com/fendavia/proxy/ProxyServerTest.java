package com.fendavia.proxy;

import static org.junit.Assert.assertEquals;

import com.fendavia.Peer5Sdk;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ProxyServerTest {

  @Test
  public void aPlaylistIsFetchedFromItsOriginWithItsUrlsPointedAtTheProxy() throws Exception {
    HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    final String host = "127.0.0.1:" + origin.getAddress().getPort();
    origin.createContext("/live/index.m3u8", exchange -> {
      byte[] body = ("#EXTM3U\n#EXTINF:10,\nhttp://" + host + "/live/1.ts?t=5\n/live/2.ts\n3.ts\n").getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    origin.start();
    new ProxyServer().start();
    try {
      HttpURLConnection connection = null;
      for (int i = 0; connection == null; i++) {
        try {
          connection = (HttpURLConnection) new URL(Peer5Sdk.getPeer5Url("http://" + host + "/live/index.m3u8")).openConnection();
          connection.getResponseCode();
        } catch (java.net.ConnectException e) {
          connection = null;
          if (i > 50) throw e;
          Thread.sleep(100);
        }
      }
      assertEquals(200, connection.getResponseCode());
      try (InputStream in = connection.getInputStream()) {
        assertEquals("#EXTM3U\r\n#EXTINF:10,\r\nhttp://127.0.0.1:8886/" + host + "/live/1.ts?t=5\r\nhttp://" + host + "/live/2.ts\r\n3.ts\r\n",
            IOUtils.toString(in, "UTF-8"));
      }
    } finally {
      origin.stop(0);
    }
  }
}
