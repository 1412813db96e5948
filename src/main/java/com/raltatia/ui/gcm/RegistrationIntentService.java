/*
 * Handles each registration intent by only logging that registration with the GCM servers is
 * skipped; it requests no token and subscribes to nothing.
 */
package com.raltatia.ui.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getSimpleName();

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Skipping registration with GCM servers because radio module is disabled");
    }

    /**
     * Subscribes the given token to the /topics/radio topic through GcmPubSub and passes any
     * IOException to the caller.
     */
    private void subscribeRadioTopic(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        pubSub.subscribe(token, "/topics/radio", null);
    }

}
