/*
 * Builds, once per process, what routes media URLs through a local proxy. initialize reads the API
 * key from manifest meta-data, the private constructor starts a ProxyServer thread, and a hidden
 * WebView loads the peer5.html asset with the key filled in. When that page finishes loading,
 * WebViewHolder is marked ready and the page learns the proxy port; from then on ProxyServer hands
 * GET requests to the page's scripts. The instance is registered in instances under a fixed key
 * that getInstance reads, throwing until initialize succeeds.
 */
package com.fendavia;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fendavia.proxy.ProxyServer;
import com.fendavia.webview.WebViewHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;

public class Peer5Sdk {

  /**
   * The creation branch runs only while this is null, so initialize never builds a second
   * ProxyServer or WebView.
   */
  static Peer5Sdk instance;

  static final Object lock = new Object();
  static final Map<String, Peer5Sdk> instances = new ArrayMap<>();
  final String logTag = Peer5Sdk.class.getSimpleName();

  @Keep
  static boolean isDebuggable;
  @Keep
  static boolean appDebugConfig;



  static WeakReference<Application> applicationRef;

  static Peer5Sdk initialize(Context context) {
    synchronized (lock) {
      // Already registered: later calls, from any context, return the existing instance without
      // rereading the manifest.
      if (instances.containsKey('[' + "Peer5SdkDefault" + ']')) {
        return getInstance();
      }

      // This flag bit decides whether a missing key throws or makes initialize return null, and
      // whether WebView content debugging is enabled.
      isDebuggable = (context.getApplicationInfo().flags & 2) != 0;
      appDebugConfig = (boolean) readBuildConfigField(context, "DEBUG");

      String apiKey;

      try {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        Bundle data = info.metaData;
        apiKey = data.getString("com.peer5.ApiKey");
        // A missing or empty key creates no instance, so getInstance keeps throwing until a later
        // call succeeds.
        if (TextUtils.isEmpty(apiKey)) {
          if (isDebuggable) {
            throw new IllegalArgumentException("Default Peer5 is not initialized. apiKey is null!");
          } else {
            return null;
          }
        }
      } catch (PackageManager.NameNotFoundException e) {
        if (isDebuggable) {
          throw new IllegalStateException("Default Peer5 is not initialized in this process. Make sure to add ApiKey to Your manifest");
        } else {
          return null;
        }
      }

      Application app = (Application) context.getApplicationContext();
      if (instance == null) {
        instance = new Peer5Sdk();
        // A key placed in ApiKeyStore before initialization wins over the manifest value.
        if (TextUtils.isEmpty(ApiKeyStore.apiKey))
          ApiKeyStore.apiKey = apiKey;
        if (applicationRef == null) applicationRef = new WeakReference(app);

        final WebViewHolder holder = WebViewHolder.getInstance();

        holder.context = app;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          WebView.setWebContentsDebuggingEnabled(isDebuggable);
        }

        holder.webView = new WebView(app);
        holder.webView.setWebChromeClient(new WebChromeClient() {


          // Returning true marks each page console message as handled, so WebView does not log it.
          @Override
          public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return true;
          }

        });
        holder.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        holder.webView.getSettings().setAppCacheEnabled(false);
        // The page runs under a file: base URL; universal access from file URLs lets its scripts
        // send requests to other origins, such as the local proxy.
        holder.webView.getSettings().setAllowFileAccessFromFileURLs(true);
        holder.webView.getSettings().setAllowFileAccess(true);
        holder.webView.getSettings().setAllowContentAccess(true);
        holder.webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        holder.webView.clearHistory();
        holder.webView.clearCache(true);
        holder.webView.getSettings().setJavaScriptEnabled(true);
        try {
            String storedApiKey = ApiKeyStore.apiKey;
            String peer5Html = UrlUtils.readAsset(holder.context, "peer5.html");
            // Each <apikey> placeholder in the asset becomes the stored key.
            peer5Html = peer5Html.replace("<apikey>", storedApiKey);

            holder.webView.loadDataWithBaseURL("file:///android_asset/", peer5Html, "text/html", "UTF-8", null);

          // Set only after the asset was read; if reading fails, ready stays false and ProxyServer
          // fetches every URL itself.
          holder.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
              super.onPageFinished(view, url);
              holder.ready=true;
              holder.webView.loadUrl("javascript:initialParams('"+ ProxyServer.port+"','http://127.0.0.1:"+ ProxyServer.port+"/')");
            }
          });
        } catch (IOException e) {
          e.printStackTrace();
        }

        // Registered last, so a failure above leaves getInstance throwing.
        instances.put('[' + "Peer5SdkDefault" + ']', instance);
      }

      return getInstance();
    }
  }

  /**
   * Reads a public static field of the app's BuildConfig by reflection; any failure gives false,
   * which keeps the boolean cast in initialize working.
   */
  private static Object readBuildConfigField(Context context, String fieldName) {
    try {
      Class buildConfig = Class.forName(context.getPackageName() + ".BuildConfig");
      Field field = buildConfig.getField(fieldName);
      return field.get(null);
    } catch (Exception e) {
    }
    return false;
  }

  @Nullable
  public static Peer5Sdk getInstance() {
    synchronized (lock) {
      Peer5Sdk instance = instances.get('[' + "Peer5SdkDefault" + ']');
      if (instance == null) {
        throw new IllegalStateException("Default Peer5 is not initialized. Make sure to call Peer5Sdk.initializeApp(Context) first.");
      }

      return instance;
    }
  }

  private Peer5Sdk() {

    new ProxyServer().start();

  }


  public static String getPeer5Url(String originalUrl) {
    return UrlUtils.toLocalProxyUrl(originalUrl);
  }
}
