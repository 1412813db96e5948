/*
 * Base for proxy responders: workers call run, RequestRouter calls respond.
 */
package com.fendavia.proxy;

public abstract class ResponseTask implements Runnable {


  public abstract void respond(byte[] body, Integer statusCode);

}
