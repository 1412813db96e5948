/*
 * Tests MyApplication's settings fetch: processSettings asks the server for settings and calls its
 * listener when done, and the main menu, search permission, player timeout and dictionary strings
 * are then read from the application. The private helper waits for the first listener call and
 * returns the count. The second test shows a refused login key still ending in one listener call
 * with the settings left unretrieved.
 */
package com.raltatia.ui.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.raltatia.ui.Wait;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.security.TLS12SocketFactory;
import com.raltatia.ui.welcome.MainMenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    private MyApplication mApp;

    @Before
    public void setUp() {
        Wait.freshBackend();
        mApp = (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs processSettings and returns how often its listener was called. */
    private int processSettings() {
        // The listener is called later, while Wait.until polls, so the count lives in an
        // AtomicInteger the lambda can change.
        AtomicInteger calls = new AtomicInteger();
        mApp.processSettings(application -> calls.incrementAndGet());
        Wait.until(() -> calls.get() > 0);
        // Read after the wait, so a second call already made by then shows up as a value above 1
        // in the callers' assertions.
        return calls.get();
    }

    @Test
    public void startsWithTls12AndTakesTheServersSettings() throws Exception {
        // Checked before any request in the test body, so the factory must be installed while the
        // application starts.
        assertTrue(HttpsURLConnection.getDefaultSSLSocketFactory() instanceof TLS12SocketFactory);

        assertEquals(1, processSettings());
        List<String> names = new ArrayList<>();
        for (MainMenuItem item : mApp.getMainMenuItems()) {
            // Each item is flattened to name/icon/target/targetId, so the checks at index 0 and
            // index 8 pin both the order and every field of two of the ten items.
            names.add(item.getName() + "/" + item.getIcon() + "/" + item.getTarget() + "/" + item.getTargetId());
        }
        assertEquals(10, names.size());
        assertEquals("Sign in/main_menu_login/login/0", names.get(0));
        assertEquals("Drama/main_menu_ondemand/video_library_category/21", names.get(8));
        assertFalse(mApp.hasPermissionUseSearch());
        // 240 minutes in milliseconds: 240 * 60 * 1000 = 14,400,000, the timeout taken from the
        // server's settings.
        assertEquals(240 * 60 * 1000, mApp.getPlayerTimeout());
        assertEquals("Are you still watching?", mApp.getSharedPreferences(MyApplication.DICTIONARY_PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getString("player_timeout_message", null));

        // a signed-in user may search once the settings are fetched again, as after a login
        Wait.login("alice");
        // Clearing the held settings first makes the next processSettings fetch them again under
        // alice's login.
        mApp.resetSettings();
        processSettings();
        assertTrue(mApp.hasPermissionUseSearch());
    }

    @Test
    public void aRefusedKeyLeavesTheSettingsUnretrievedButStillAnswers() throws Exception {
        // Stores a key the server does not recognise, so the settings request made next is
        // refused.
        Utils.login(mApp, "key-the-server-never-gave", "alice");

        assertEquals(1, processSettings());
        // The refused request leaves the menu empty and the player timeout at 90 minutes
        // (5,400,000 ms) instead of the server's 240.
        assertTrue(mApp.getMainMenuItems().isEmpty());
        assertEquals(90 * 60 * 1000, mApp.getPlayerTimeout());

        // unretrieved settings are asked for again: the listener is not called at once
        AtomicInteger calls = new AtomicInteger();
        mApp.processSettings(application -> calls.incrementAndGet());
        // Checked straight after the call: with settings still unretrieved, the listener waits for
        // a new server answer instead of running synchronously.
        assertEquals(0, calls.get());
        Wait.until(() -> calls.get() == 1);
    }
}
