/*
 * Lazily created holder shared by Peer5Sdk and ProxyServer for the WebView, its context, the
 * page-loaded ready flag, and a main-looper Handler for posting WebView calls.
 */
package com.fendavia.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

public final class WebViewHolder {

  private static WebViewHolder instance = null;
  public WebView webView;
  public Context context;
  public boolean ready = false;
  public Handler handler;

  private WebViewHolder() {
    handler = new Handler(Looper.getMainLooper());
  }

  public static WebViewHolder getInstance() {
    if(instance!=null){
      return instance;
    }
    instance=new WebViewHolder();
    return instance;
  }


}
