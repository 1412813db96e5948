/*
 * Covers the screen shown when a signed-in account already uses all its device slots. After login,
 * WelcomeActivity is set up, and the ReplaceDeviceActivity intent it starts is captured and used
 * to build that activity, so the activity gets the same extras. The tests check three things. Back
 * logs out and reopens Welcome in a cleared task. Choosing a device and confirming frees that slot
 * and opens Welcome. Back pressed before the account reply arrives still logs out.
 */
package com.raltatia.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.Wait;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.welcome.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h720dp-land")
public class ReplaceDeviceActivityTest {

    @Before
    public void setUp() throws Exception {
        Wait.freshBackend();
    }

    /** Waits for the app to start an activity of this class and returns its intent. */
    private static Intent started(Class<?> type) {
        // Each poll takes one intent off the application's started-activity queue, so intents for
        // other classes are consumed and discarded while waiting. The first matching intent ends
        // the wait; if none arrives, Wait.until's timeout fails the test.
        AtomicReference<Intent> found = new AtomicReference<>();
        Wait.until(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(type.getName())) {
                found.set(next);
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** Erin, whose two device slots are taken, signs in on this device and opens the app. */
    private static ReplaceDeviceActivity openAsErinOnANewDevice() throws Exception {
        Wait.login("erin");
        // Setting up Welcome is what starts ReplaceDeviceActivity for this account. That intent is
        // fetched from the queue and passed to buildActivity unchanged.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        ReplaceDeviceActivity activity = Robolectric.buildActivity(ReplaceDeviceActivity.class, started(ReplaceDeviceActivity.class)).setup().get();
        Wait.until(() -> activity.findViewById(R.id.recyclerview_devices) != null
                && ((RecyclerView) activity.findViewById(R.id.recyclerview_devices)).getChildCount() == 2);
        return activity;
    }

    @Test
    public void theDeviceLimitOffersToReplaceALinkedDeviceAndBackLogsOut() throws Exception {
        ReplaceDeviceActivity activity = openAsErinOnANewDevice();
        String shown = AccountActivityTest.texts(activity.findViewById(R.id.container));
        assertTrue(shown, shown.contains("Your account can be used on up to 2 devices. Choose a device to replace with this one.|2 of 2 devices in use|"));
        assertTrue(shown, shown.contains("|Kitchen box|") && shown.contains("|Erin's phone|"));

        // Back is sent as a down event and then an up event, as a physical key press delivers it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started(WelcomeActivity.class).getFlags());
        assertFalse(Api.getInstance(null).isLoggedIn());
        assertEquals("You have been logged out.", ShadowToast.getTextOfLatestToast());

        activity = openAsErinOnANewDevice();
        ((RecyclerView) activity.findViewById(R.id.recyclerview_devices)).getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(WelcomeActivity.class);
        // The replace screen is still open and now counts one device fewer. The account screen
        // opened next, straight on its devices tab, again counts two in use and no longer lists
        // the removed device.
        assertEquals("1 of 2 devices in use", ((TextView) activity.findViewById(R.id.current_devices_linked)).getText().toString());

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, new Intent(activity, AccountActivity.class)
                .putExtra(AccountActivity.INITIAL_FRAGMENT, AccountActivity.INITIAL_FRAGMENT_DEVICES)).setup().get();
        Wait.until(() -> account.findViewById(R.id.current_devices_linked) != null);
        shown = AccountActivityTest.texts(account.findViewById(R.id.container));
        assertTrue(shown, shown.startsWith("2 of 2 devices in use|") && !shown.contains("Kitchen box"));
    }

    @Test
    public void backBeforeTheAccountDetailsArriveLeavesQuietly() throws Exception {
        Wait.login("erin");
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        ActivityController<ReplaceDeviceActivity> controller = Robolectric.buildActivity(ReplaceDeviceActivity.class,
                started(ReplaceDeviceActivity.class)).create().start().resume();
        // The account details answer is on its way to the main thread when the user presses Back
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(10);
        }
        controller.get().onBackPressed();
        // as the welcome screen's new task clears this one
        controller.get().finish();
        // The posted reply is handled only later, inside started's looper pumping, so it reaches
        // an activity that has already been destroyed.
        controller.pause().stop().destroy();
        started(WelcomeActivity.class);
        assertFalse(Api.getInstance(null).isLoggedIn());
        assertEquals("You have been logged out.", ShadowToast.getTextOfLatestToast());
    }
}
