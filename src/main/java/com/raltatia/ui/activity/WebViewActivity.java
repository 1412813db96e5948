/*
 * Displays a WebView that fills the whole activity and loads the page whose URL the launching
 * Intent carries under ARG_URL.
 */
package com.raltatia.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Callers must put the page URL as a string extra under this key.
     */
    public static final String ARG_URL = "arg_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView myWebView = new WebView(this);
        setContentView(myWebView);
        // keep navigation inside this WebView
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the link itself.
                return false;
            }
        });
        String url = getIntent().getStringExtra(ARG_URL);
        myWebView.loadUrl(url);
    }
}
