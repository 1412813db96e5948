package com.raltatia.ui.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Push messages arrive here but are dropped; song updates reach the guide through
 * RadioSongUpdaterService intents instead.
 */
public class RadioGcmListenerService extends GcmListenerService {

    private static final String TAG = RadioGcmListenerService.class.getSimpleName();

    /**
     * Called when message is received. Messages are ignored.
     *
     * @param from   SenderID of the sender.
     * @param bundle Data bundle containing message data as key/value pairs.
     */
    @Override
    public void onMessageReceived(String from, Bundle bundle) {
    }

}
