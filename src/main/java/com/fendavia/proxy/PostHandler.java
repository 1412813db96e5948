/*
 * Answers a POST, which carries a result for a pending GET, on the worker pool: run writes a fixed
 * status line and a blank line, then closes the socket.
 */
package com.fendavia.proxy;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * answers POST requests with an empty 200 response
 */
public final class PostHandler extends ResponseTask implements Closeable{
  public PostHandler(Socket socket) {
    this.socket = socket;
  }

  private Socket socket;

  @Override
  public final void run() {
    try {
      PrintWriter out = new PrintWriter(socket.getOutputStream());
      String response = "HTTP/1.0 200 OK Content-Type: text/html \r\n";
      out.write(response);
      out.write("\r\n");
      out.flush();
      socket.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Never registered in RequestRouter, so nothing calls this.
   */
  @Override
  public final void respond(byte[] body, Integer statusCode) {

  }

  @Override
  public final void close() {
    System.out.print("post close");
  }
}
