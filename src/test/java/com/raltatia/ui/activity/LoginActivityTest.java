/*
 * Tests LoginActivity against a reset backend. Each case opens the activity, fills the fields or
 * taps a social button, and waits for the next started activity or a toast. Success shows in three
 * places: the username and key stored in ApiPreferences, the Api singleton reporting logged in,
 * and Welcome starting. tearDown clears the static Twitter session so it does not carry into later
 * tests.
 */
package com.raltatia.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.Wait;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.welcome.WelcomeActivity;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        Wait.freshBackend();
    }

    @After
    public void tearDown() {
        TwitterAuthClient.setSession(null);
    }

    private static LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Both fields are always set, even to empty text, so each call overwrites whatever an earlier
     * call typed.
     */
    private static void login(Activity login, String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.action_button_login).performClick();
    }

    /**
     * Waits for the next intent started from this activity and then consumes it, so a second call
     * waits for a new start instead of returning the same one.
     */
    private static String nextStarted(Activity activity) {
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The right password stores the key and opens Welcome; Login then goes straight there. */
    @Test
    public void rightPasswordStoresTheKeyAndOpensWelcome() {
        LoginActivity login = open();
        login(login, "alice", "alice123");

        assertEquals(WelcomeActivity.class.getName(), nextStarted(login));
        assertEquals("Signed in successfully.", ShadowToast.getTextOfLatestToast());
        SharedPreferences preferences = login.getSharedPreferences("ApiPreferences", 0);
        assertEquals("alice", preferences.getString("username", null));
        assertNotNull(preferences.getString("api_auth_key", null));
        assertTrue(Api.getInstance(login).isLoggedIn());

        // With a key already stored, a new LoginActivity finishes during setup and forwards to
        // Welcome without waiting for input.
        LoginActivity again = open();
        assertTrue(again.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), nextStarted(again));
    }

    /** Refusals: empty fields ask nothing, an inactive account offers the resend screen, a wrong password shows the server's reason. */
    @Test
    public void emptyFieldsInactiveAccountAndWrongPasswordAreRefused() {
        LoginActivity login = open();
        EditText username = login.findViewById(R.id.username);
        EditText password = login.findViewById(R.id.password);
        // Empty fields are rejected before any request is sent, so the errors are set
        // synchronously and no wait is needed.
        login(login, "", "alice123");
        assertEquals("Please enter your user name.", String.valueOf(username.getError()));
        login(login, "alice", "");
        assertEquals("Please enter your password.", String.valueOf(password.getError()));

        login(login, "bob", "bob123");
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your account has not been activated yet. Send the activation e-mail again?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The inactive-account reply is shown as a dialog, not a toast, which the zero toast count
        // confirms before the dialog's button opens the resend screen.
        assertEquals(0, ShadowToast.shownToastCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ResendActivationEmailActivity.class.getName(), nextStarted(login));

        // The message asserted here is the text of the server's refusal, which the activity shows
        // as a toast.
        login(login, "alice", "wrong");
        Wait.until(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
    }

    /** The Twitter session signs in as its account; without one the failure is shown. */
    @Test
    public void twitterSessionSignsInAndNoSessionIsShown() {
        LoginActivity login = open();
        login.findViewById(R.id.twitter_login_button).performClick();
        // Without a session the click fails synchronously, so the toast can be read without
        // waiting.
        assertEquals("not signed in", ShadowToast.getTextOfLatestToast());

        // The backend maps this session's token to an account whose name differs from the
        // session's screen name, as the stored username below shows.
        TwitterAuthClient.setSession(new TwitterSession(new TwitterAuthToken("tw-token-gina", "tw-secret-gina"), 7L, "gina_tw"));
        login.findViewById(R.id.twitter_login_button).performClick();
        assertEquals(WelcomeActivity.class.getName(), nextStarted(login));
        assertEquals("gina", login.getSharedPreferences("ApiPreferences", 0).getString("username", null));
        assertTrue(Api.getInstance(login).isLoggedIn());
    }

    /** The Facebook button starts the real SDK's login screen. */
    @Test
    public void facebookButtonStartsTheSdkLogin() {
        LoginActivity login = open();
        login.findViewById(R.id.facebook_login_button).performClick();
        // Only the class name of the started activity is checked; the SDK's screen is never
        // actually run.
        assertEquals("com.facebook.FacebookActivity", nextStarted(login));
    }
}
