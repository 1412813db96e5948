package com.raltatia.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    @Before
    public void setUp() {
        Wait.freshBackend();
    }

    /** J9: confirming the logout tells the server, clears the key and opens Welcome in a new task. */
    @Test
    public void logoutTellsTheServerClearsTheKeyAndOpensWelcome() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Wait.login("alice");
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
        Api.getInstance(context).setApiAuthKey(key);
        Api.getInstance(context).getAccountDetails(answer::set, null);
        Wait.until(() -> answer.get() != null);
        assertEquals(401, answer.get().getInt("status"));
    }
}
