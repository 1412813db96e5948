/*
 * Checks that WebViewActivity, started with a URL in its ARG_URL extra, loads that URL into the
 * WebView it places first under the content root. It also checks that the activity's WebViewClient
 * lets later links load in the same view.
 */
package com.raltatia.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void opensTheGivenPageAndKeepsItsLinksInside() {
        String url = "http://127.0.0.1:8990/web/packages/3";
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra(WebViewActivity.ARG_URL, url)).setup().get();
        // The cast assumes the WebView is the first child of android.R.id.content; a different
        // layout makes this line fail rather than the assertions.
        WebView page = (WebView) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shown = shadowOf(page);
        assertEquals(url, shown.getLastLoadedUrl());
        // A false answer from shouldOverrideUrlLoading means the WebView handles the link itself,
        // so navigation stays inside the activity.
        assertFalse(shown.getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1:8990/web/other"));
    }
}
