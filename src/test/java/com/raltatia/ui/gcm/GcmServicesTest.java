/*
 * Checks that the manifest routes the two GCM entry points of Play services to the app's services:
 * an InstanceID token refresh and an incoming c2dm RECEIVE broadcast. Each test finds the Intent
 * the app started in Robolectric's list of started services, then runs that service with the same
 * Intent, so an exception in its start fails the test.
 */
package com.raltatia.ui.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmServicesTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** The Intent the app started on the service (Facebook's SDK starts others of its own). */
    private Intent started(Class<?> service) {
        // Matches by component class name; implicit intents have no component and are skipped.
        for (Intent intent : shadowOf(mApp).getAllStartedServices()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        // Throws rather than returning null, so a missing start fails the test with the service's
        // name.
        throw new AssertionError(service.getSimpleName() + " not started");
    }

    @Test
    public void aTokenRefreshStartsTheRegistration() {
        // Play services hands the refresh to the service the manifest names for its action
        Intent refresh = new Intent("com.google.android.gms.iid.InstanceID").setPackage(mApp.getPackageName());
        // Resolves the refresh action against this package's manifest and takes the first matching
        // service.
        ResolveInfo service = mApp.getPackageManager().queryIntentServices(refresh, 0).get(0);
        assertEquals(RadioInstanceIDListenerService.class.getName(), service.serviceInfo.name);
        // Running the listener service is expected to start RegistrationIntentService, which
        // started() finds below.
        Robolectric.buildService(RadioInstanceIDListenerService.class, refresh).create().startCommand(0, 1);

        Robolectric.buildService(RegistrationIntentService.class, started(RegistrationIntentService.class)).create().startCommand(0, 1);
    }

    @Test
    public void anIncomingMessageReachesTheListenerService() {
        // The app's package as category and a topic sender make the broadcast match the receiver
        // declared for c2dm messages.
        mApp.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(mApp.getPackageName())
                .putExtra("from", "/topics/radio").putExtra("title", "So What"));
        // Idling the main looper delivers the broadcast, so the receiver has started the listener
        // service before the lookup.
        shadowOf(Looper.getMainLooper()).idle();

        Intent received = started(RadioGcmListenerService.class);
        // The message's title extra reaches the service unchanged.
        assertEquals("So What", received.getStringExtra("title"));
        Robolectric.buildService(RadioGcmListenerService.class, received).create().startCommand(0, 1);
    }
}
