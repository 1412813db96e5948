// Stand-in for Twitter Kit's Twitter kit (not served): registered with Fabric.with() from the app's key and secret.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {
    /**
     * The config is dropped here; Twitter Kit keeps it.
     */
    public Twitter(TwitterAuthConfig authConfig) {
    }
}
