/*
 * Responds to each InstanceID token refresh by starting RegistrationIntentService with a plain
 * intent, so the registration work runs in that service.
 */
package com.raltatia.ui.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class RadioInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
