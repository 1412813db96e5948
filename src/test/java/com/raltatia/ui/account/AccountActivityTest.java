/*
 * Exercises the account screen against a freshly reset backend. Each test signs a user in through
 * Wait, opens AccountActivity and pumps the main looper until the asynchronously filled views
 * exist before checking them. One test reads the profile, the empty subscriptions list and the
 * devices tab. The other confirms logout and then replays the old key to show that the server no
 * longer accepts it.
 */
package com.raltatia.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.Wait;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.welcome.WelcomeActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h720dp-land")
public class AccountActivityTest {

    @Before
    public void setUp() {
        // freshBackend has to run first: it drops the PlaybackTimer singleton, and
        // checkedAtWelcome then works on the new instance, so activities opened afterwards skip
        // their own device check.
        Wait.freshBackend();
        Wait.checkedAtWelcome();
    }

    /** The texts shown under a view, each followed by '|'. */
    static String texts(View view) {
        // The walk is depth first, so texts follow tree order, not screen order. Unlike the
        // collector in Start, empty texts are kept as a bare '|'. A hidden group is still
        // descended, but its text views fail isShown, so they add nothing.
        StringBuilder result = new StringBuilder();
        if (view.isShown() && view instanceof TextView) {
            result.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result.toString();
    }

    @Test
    public void showsTheProfileNoSubscriptionsAndTheDevicesWithTheLimit() throws Exception {
        Wait.login("alice");
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The subscriptions list exists only once the account reply has been handled, so the test
        // waits for it. A child count of zero means no subscription rows.
        Wait.until(() -> activity.findViewById(R.id.recyclerview_subscriptions) != null);
        assertEquals("Alice Archer (alice)", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals("alice@example.com", ((TextView) activity.findViewById(R.id.email)).getText().toString());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recyclerview_subscriptions)).getChildCount());

        activity.findViewById(R.id.tab_devices).performClick();
        Wait.until(() -> activity.findViewById(R.id.current_devices_linked) != null);
        String shown = texts(activity.findViewById(R.id.container));
        // Only the prefix and suffix are fixed, so the middle of the device list may vary. The
        // first text counts the devices in use against the account's limit.
        assertTrue(shown, shown.startsWith("1 of 3 devices in use|Devices linked to your account|Living room box|stb|Serial number:|SN-ALICE-1|"));
        assertTrue(shown, shown.endsWith("|In use|"));
    }

    /** Confirming the logout tells the server, clears the key and opens Welcome in a new task. */
    @Test
    public void logoutTellsTheServerClearsTheKeyAndOpensWelcome() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Wait.login("alice");
        // The key is captured before logout so it can be replayed against the server afterwards.
        String key = context.getSharedPreferences("ApiPreferences", 0).getString("api_auth_key", null);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        View logout = account.findViewById(R.id.logout);
        Wait.until(() -> logout.getVisibility() == View.VISIBLE);

        logout.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> shadowOf(account).peekNextStartedActivity() != null);
        Intent welcome = shadowOf(account).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, welcome.getFlags());
        assertEquals("You have been logged out.", ShadowToast.getTextOfLatestToast());
        assertFalse(Api.getInstance(context).isLoggedIn());
        assertNull(context.getSharedPreferences("ApiPreferences", 0).getString("api_auth_key", null));

        // the server has forgotten the key
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        // Putting the old key back on the Api singleton sends the request with it. A 401 status in
        // the reply shows that the server revoked the key rather than the app merely forgetting
        // it.
        Api.getInstance(context).setApiAuthKey(key);
        Api.getInstance(context).getAccountDetails(answer::set, null);
        Wait.until(() -> answer.get() != null);
        assertEquals(401, answer.get().getInt("status"));
    }
}
