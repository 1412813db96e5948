// Stand-in for Twitter Kit's TwitterAuthClient (not served): authorize() fails ("not signed in") unless a test has set the session it returns with setSession().
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    private static TwitterSession sSession;

    /**
     * Test hook: the session the next authorize() calls return, or null for none.
     */
    public static void setSession(TwitterSession session) {
        sSession = session;
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        TwitterSession session = sSession;
        if (session != null) {
            callback.success(new Result<>(session));
        } else {
            callback.failure(new TwitterException("not signed in"));
        }
    }

    /**
     * authorize() answers at once, so no activity result is waited for.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
