/*
 * Checks how the device check that Welcome runs routes the server's answers. A locked account, a
 * disabled or disconnected device and a forced logout each open DeviceNotifiedActivity with their
 * TYPE and texts. Another account on a serial that is already known goes to ReplaceDeviceActivity,
 * and an auto-login serial signs the guest in. The serial is faked by writing Build.SERIAL through
 * reflection, so tearDown puts it back. Each check resets the backend and signs in afresh, so the
 * cases inside one test do not share a login.
 */
package com.raltatia.ui.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.raltatia.ui.R;
import com.raltatia.ui.Wait;
import com.raltatia.ui.account.ReplaceDeviceActivity;
import com.raltatia.ui.activity.DeviceNotifiedActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.channel.ChannelActivity;
import com.raltatia.ui.welcome.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceNotifierTest {

    @Before
    public void setUp() {
        Wait.freshBackend();
    }

    @After
    public void tearDown() {
        // Build.SERIAL is static and shared by every test in the process; without this reset a
        // later test would present the last faked serial.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", Build.UNKNOWN);
    }

    /** Signs the user in, gives the device its serial and opens Welcome, which checks the device. */
    private static Intent check(String username, String serial) throws Exception {
        Wait.freshBackend();
        // Set before Welcome is built, so the check Welcome runs at start sees this serial.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
        Wait.login(username);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Peeking does not consume the Intent, so the wait leaves it in place for
        // getNextStartedActivity below to return.
        Wait.until(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        return shadowOf(welcome).getNextStartedActivity();
    }

    /** The server's refusals lead to their notices, whose Logout works, or to the replace-device screen. */
    @Test
    public void refusalsOpenTheirNoticesWhereLogoutWorks() throws Exception {
        // carol on SN-OTHER is refused with an account lock, and the server's reason is appended
        // to the notice's message.
        Intent locked = check("carol", "SN-OTHER");
        assertEquals(DeviceNotifiedActivity.class.getName(), locked.getComponent().getClassName());
        assertEquals(DeviceNotifiedActivity.TYPE_ACCOUNT_LOCKED, locked.getIntExtra("TYPE", 0));
        assertEquals("Your account has been locked by the operator: The account is locked for an unpaid invoice.", locked.getStringExtra("MESSAGE"));
        // From the notice: Logout clears the key and opens Welcome
        DeviceNotifiedActivity notice = Robolectric.buildActivity(DeviceNotifiedActivity.class, locked).setup().get();
        notice.findViewById(R.id.action_button_logout).performClick();
        Wait.until(() -> shadowOf(notice).peekNextStartedActivity() != null);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(notice).getNextStartedActivity().getComponent().getClassName());
        // Logout has cleared the stored login as well as moving to Welcome.
        assertFalse(Api.getInstance(notice).isLoggedIn());

        Intent disabled = check("frank", "SN-DISABLED");
        assertEquals(DeviceNotifiedActivity.TYPE_DEVICE_LOCKED, disabled.getIntExtra("TYPE", 0));
        assertEquals("Device disabled", disabled.getStringExtra("TITLE"));

        Intent disconnected = check("frank", "SN-DISCONNECTED");
        assertEquals(DeviceNotifiedActivity.TYPE_DEVICE_DISCONNECTED, disconnected.getIntExtra("TYPE", 0));
        assertEquals("The operator disconnected this device for maintenance.", disconnected.getStringExtra("MESSAGE"));

        // erin on the same SN-OTHER serial is sent to replace the device instead, so the answer
        // depends on the account and not on the serial alone.
        assertEquals(ReplaceDeviceActivity.class.getName(), check("erin", "SN-OTHER").getComponent().getClassName());
    }

    /** A device linked for auto-login signs the guest in; an unlinked one is logged out. */
    @Test
    public void autoLoginAndForcedLogout() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN-AUTOLOGIN");
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // No login is done in this test, so the signed-in state can only come from the serial's
        // auto-login; the username stored in ApiPreferences shows which account was used.
        Wait.until(() -> Api.getInstance(context).isLoggedIn());
        assertEquals("frank", context.getSharedPreferences("ApiPreferences", 0).getString("username", null));

        Intent unlinked = check("frank", "SN-UNLINKED");
        assertEquals(DeviceNotifiedActivity.TYPE_FORCED_LOGOUT, unlinked.getIntExtra("TYPE", 0));
        // The forced logout opens its notice and also leaves the API signed out.
        assertFalse(Api.getInstance(context).isLoggedIn());
    }

    /** A guest on a logged-in screen goes back to Welcome, also on the first screen of a process. */
    @Test
    public void aGuestOnTheFirstScreenOfAProcessGoesBackToWelcome() {
        // Nothing signs in here, so the channel screen runs for a guest and must start Welcome
        // even though it is the first screen built.
        ActivityController<ChannelActivity> controller = Robolectric.buildActivity(ChannelActivity.class).setup();
        ChannelActivity channels = controller.get();
        Wait.until(() -> shadowOf(channels).peekNextStartedActivity() != null);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(channels).getNextStartedActivity().getComponent().getClassName());
        // stopped, so that its channel requests don't answer into the next test
        controller.pause().stop();
    }
}
