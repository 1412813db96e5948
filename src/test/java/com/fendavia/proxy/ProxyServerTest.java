/*
 * Runs ProxyServer against loopback origins and checks what clients get through it: rewritten
 * playlists, separate answers to concurrent requests, service after a reset client, TLS toward
 * https origins and 502 for an unreachable origin. Each test waits for the proxy by retrying
 * connections to ProxyServer.port and uses HTTP/1.0, so answers end when the proxy closes.
 */
package com.fendavia.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendavia.Peer5Sdk;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
      // Retries refused connections every 100 ms until the proxy listens, giving up after 52
      // failures, about five seconds.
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

  @Test
  public void segmentsFetchedTogetherEachGetTheirOwnAnswer() throws Exception {
    HttpServer origin = echoOrigin();
    final String host = "127.0.0.1:" + origin.getAddress().getPort();
    new ProxyServer().start();
    try {
      // This first request, which retries until the proxy accepts, is what lets the eight sockets
      // below connect without retrying.
      assertTrue(answer(get("http://" + host + "/live/0.ts")).endsWith("\r\n\r\n/live/0.ts"));
      // all connect, then all send, so the requests come within a millisecond or so
      Socket[] clients = new Socket[8];
      for (int i = 0; i < clients.length; i++) {
        clients[i] = new Socket("127.0.0.1", ProxyServer.port);
        clients[i].setSoTimeout(5000);
      }
      for (int i = 0; i < clients.length; i++) {
        // Requests are written by hand in the /HOST/PATH form; the echoed path proves each answer
        // went back on its own socket.
        clients[i].getOutputStream().write(("GET /" + host + "/live/" + i + ".ts HTTP/1.0\r\n\r\n").getBytes("UTF-8"));
      }
      for (int i = 0; i < clients.length; i++) {
        assertTrue(answer(clients[i]).endsWith("\r\n\r\n/live/" + i + ".ts"));
      }
    } finally {
      origin.stop(0);
    }
  }

  @Test
  public void aClientThatResetsItsRequestLeavesTheProxyServingTheNext() throws Exception {
    HttpServer origin = echoOrigin();
    final String host = "127.0.0.1:" + origin.getAddress().getPort();
    new ProxyServer().start();
    try {
      answer(get("http://" + host + "/live/0.ts")); // the proxy has started
      Socket gone = new Socket("127.0.0.1", ProxyServer.port);
      // The request line lacks its closing blank line, so the proxy is left waiting on an
      // unfinished request.
      gone.getOutputStream().write("GET /live/1.ts HTTP/1.0\r\n".getBytes("UTF-8"));
      Thread.sleep(200);
      // A zero linger time makes close send a TCP reset instead of a normal close.
      gone.setSoLinger(true, 0);
      gone.close();
      assertTrue(answer(get("http://" + host + "/live/2.ts")).endsWith("\r\n\r\n/live/2.ts"));
    } finally {
      origin.stop(0);
    }
  }

  @Test
  public void anHttpsStreamIsFetchedFromItsOriginOverHttps() throws Exception {
    try (ServerSocket origin = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      origin.setSoTimeout(5000);
      new ProxyServer().start();
      // A bare ServerSocket plays the origin so the first byte the proxy sends can be read
      // directly.
      Socket client = get("https://127.0.0.1:" + origin.getLocalPort() + "/live/index.m3u8");
      try (Socket fetch = origin.accept()) {
        fetch.setSoTimeout(5000);
        assertEquals(0x16, fetch.getInputStream().read()); // a TLS handshake record, not "GET"
      }
      client.close();
    }
  }

  @Test
  public void anUnreachableOriginIsAnsweredWithAnError() throws Exception {
    int port;
    // Binding then closing a socket yields a port that was just free and now has no listener, so
    // the proxy's connection is refused.
    try (ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      port = closed.getLocalPort();
    }
    new ProxyServer().start();
    assertTrue(answer(get("http://127.0.0.1:" + port + "/live/index.m3u8")).startsWith("HTTP/1.0 502 "));
  }

  /* a distant origin whose answer to any path under /live/ is the path */
  private static HttpServer echoOrigin() throws Exception {
    HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    origin.createContext("/live/", exchange -> {
      byte[] body = exchange.getRequestURI().getPath().getBytes("UTF-8");
      try {
        // Each answer is held back 50 ms so concurrent requests overlap inside the proxy.
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new java.io.IOException(e);
      }
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    origin.start();
    return origin;
  }

  /* sends a GET of url through the proxy once it accepts, and returns the client's socket */
  private static Socket get(String url) throws Exception {
    for (int i = 0; ; i++) {
      try {
        Socket socket = new Socket("127.0.0.1", ProxyServer.port);
        socket.setSoTimeout(5000);
        // Only the file part (path and query) of the proxied URL is sent, as an HTTP/1.0 request
        // line.
        socket.getOutputStream().write(("GET " + new URL(Peer5Sdk.getPeer5Url(url)).getFile() + " HTTP/1.0\r\n\r\n").getBytes("UTF-8"));
        return socket;
      } catch (java.net.ConnectException e) {
        if (i > 50) throw e;
        Thread.sleep(100);
      }
    }
  }

  /* the proxy's whole answer, read until it closes the connection */
  private static String answer(Socket socket) throws Exception {
    try (InputStream in = socket.getInputStream()) {
      // Reads until the proxy closes the socket; closing the stream here also closes the socket
      // itself.
      return IOUtils.toString(in, "UTF-8");
    }
  }
}
