/*
 * Holds a GET client's socket until RequestRouter.complete calls respond, which writes the whole
 * answer and closes it.
 */
package com.fendavia.proxy;

import org.apache.commons.io.IOUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public final class SocketResponder extends ResponseTask implements Closeable{

  Socket socket;
  public SocketResponder(Socket socket){
    this.socket = socket;
  }



  @Override
  public final void respond(byte[] body, Integer statusCode) {
    try {
      OutputStream out = socket.getOutputStream();
      // Status code varies but the reason phrase is always OK; Content-Length counts the body
      // after any playlist rewrite.
      String header = "HTTP/1.0 "+statusCode+" OK\r\n" +
              "Content-Length: "+body.length+"\r\n";
      out.write(header.getBytes("UTF-8"));
      out.write("\r\n".getBytes("UTF-8"));
      out.write(body);
      out.flush();
      socket.close();
    } catch (IOException e) {
      e.printStackTrace();
      // On a write failure the socket is still closed, quietly.
      IOUtils.closeQuietly(socket);
    }
  }


  @Override
  public final void run() {

  }

  @Override
  public final void close() {
    System.out.print("get close");
  }
}
