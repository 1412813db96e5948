/*
 * Runs a single accept loop on loopback port 8886 that serves requests for proxied URLs. Each GET
 * is registered in RequestRouter under its request timestamp with a SocketResponder, then either
 * handed to the WebView page's get function or, before the page is ready, downloaded directly
 * here. A POST carrying requestId (that timestamp), statusCode and a body completes the pending
 * GET through RequestRouter.complete. Responders run on a pool of NUM_WORKERS threads.
 */
package com.fendavia.proxy;

import com.fendavia.UrlUtils;
import com.fendavia.webview.WebViewHolder;

import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ProxyServer extends Thread {

  /**
   * Also used by UrlUtils and Peer5Sdk to build proxy URLs, so all three agree on it.
   */
  public final static int port = 8886;

  private ServerSocket serverSocket;

  private RequestStore requestStore;

  private ExecutorService workers;

  private RequestRouter router;

  public ProxyServer() {
    requestStore = new RequestStore();
    router = new RequestRouter();
    workers = Executors.newFixedThreadPool(NUM_WORKERS);
  }

  @Override
  public final void run() {
    try {
      // Bound to loopback only, with a backlog of 50; if binding or accept fails, the loop ends
      // and nothing more is served.
      serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
      while (true) {
        final Socket socket = serverSocket.accept();
        final HttpRequest request;
        try {
          request = new HttpRequestParser(socket.getInputStream()).parse();
        } catch (IOException e) {
          // this client's request is lost, the next ones are still served
          e.printStackTrace();
          IOUtils.closeQuietly(socket);
          continue;
        }

        ResponseTask responder = null;
        if (request.method == HttpMethod.GET) {
          responder = new SocketResponder(socket);
        } else if (request.method == HttpMethod.POST) {
          responder = new PostHandler(socket);
        }

        if (HttpMethod.GET == request.method) {
          request.url = UrlUtils.toHttpScheme(request.rawPath);
          final RequestRouter router = this.router;
          final String fullUrl = request.getUrlWithQuery();
          final long timestamp = request.timestamp;
          final WebViewHolder holder = WebViewHolder.getInstance();
          // remember the request until it is answered
          router.requests.put(timestamp, request);
          // Both entries are in place before either dispatch path starts, so a fast answer from
          // the page or the fetch thread already finds them.
          router.responders.put(timestamp, responder);
          // ready means that the page was loaded and webview is ready to run javascript
          if (holder.ready) {
            // Escaping keeps the URL inside the single-quoted string; the timestamp later comes
            // back as requestId.
            final String script = "get('" + toJsStringContent(fullUrl) + "'," + timestamp + ")";
           // WebView must be driven from the main thread, hence the main-looper handler.
           holder.handler.post( new Runnable() {
              @Override
              public void run() {
                holder.webView.loadUrl("javascript:" + script);
              }
            });
          }
          else {
            /*
            the webview is still loading and not ready,
            so the proxy downloads this url itself and answers the request
             */
            new Thread(new Runnable() {
              @Override
              public void run() {
                HttpURLConnection connection = null;
                try {
                  URL httpUrl = new URL(fullUrl);
                  connection = (HttpURLConnection) httpUrl.openConnection();
                  connection.setRequestMethod("GET");
                  Integer statusCode = connection.getResponseCode();
                  // Codes outside 200 to 399 are passed through with an empty body.
                  if (statusCode >= 200 && statusCode <= 399) {
                    InputStream is = new BufferedInputStream(connection.getInputStream());
                    byte[] body = IOUtils.toByteArray(is);
                    is.close();
                    router.complete(body, timestamp, statusCode);
                  } else {
                    byte[] body = "".getBytes("UTF-8");
                    router.complete(body, timestamp, statusCode);
                  }
                } catch (MalformedURLException e) {
                  e.printStackTrace();
                } catch (ProtocolException e) {
                  e.printStackTrace();
                } catch (IOException e) {
                  e.printStackTrace();
                  // Read failures answer 502 with an empty body.
                  router.complete(new byte[0], timestamp, HttpURLConnection.HTTP_BAD_GATEWAY);
                }finally {
                  if(connection!=null)connection.disconnect();
                }


              }
            }).start();
          }

        } else if (HttpMethod.POST == request.method) {
          try {
            // requestId and statusCode arrive as string params; a non-numeric value only logs and
            // drops the completion.
            router.complete(request.body,Long.valueOf((String)request.params.get("requestId")), Integer.valueOf((String)request.params.get("statusCode")));
          } catch (NumberFormatException e) {
            e.printStackTrace();
          }
        }
        // A SocketResponder's run does nothing, so its socket stays open until complete answers
        // it; a PostHandler replies at once.
        if (responder != null)
          workers.submit(responder);


      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static String toJsStringContent(String value) {
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || "/:.?&=_-~,;+@!*()$[]".indexOf(c) != -1) {
        sb.append(c);
      } else {
        sb.append(String.format("\\u%04x", (int) c));
      }
    }
    return sb.toString();
  }

  private final static int NUM_WORKERS = 4;
}
