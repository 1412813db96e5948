/*
 * Tests RegisterActivity against a reset backend. Small helpers fill the fields and click
 * register, and the test then waits for the next started activity or a toast. A successful
 * registration starts Welcome and is confirmed by logging in with the same credentials on a new
 * LoginActivity. The refusal cases check the local empty-field errors and the server's field error
 * for a name that is already taken.
 */
package com.raltatia.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.raltatia.ui.R;
import com.raltatia.ui.Wait;
import com.raltatia.ui.welcome.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @Before
    public void setUp() {
        Wait.freshBackend();
    }

    private static void fill(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private static void register(Activity register, String username, String email, String password) {
        fill(register, R.id.username, username);
        fill(register, R.id.email, email);
        fill(register, R.id.password, password);
        register.findViewById(R.id.action_button_register).performClick();
    }

    /**
     * Waits for the next intent started from this activity and consumes it, so each call observes
     * a fresh start.
     */
    private static String nextStarted(Activity activity) {
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The server stores the new account, Welcome opens, and the next login with it works. */
    @Test
    public void newAccountIsStoredAndSignsIn() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fill(register, R.id.affiliateId, "AFF-100");
        register(register, "newbie", "newbie@example.com", "newbie123");
        assertEquals(WelcomeActivity.class.getName(), nextStarted(register));
        assertEquals("Registration successful.", ShadowToast.getTextOfLatestToast());

        // A successful login with the new credentials shows the server stored the account with
        // this password, not just that the registration screen moved on.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(login, R.id.username, "newbie");
        fill(login, R.id.password, "newbie123");
        login.findViewById(R.id.action_button_login).performClick();
        assertEquals(WelcomeActivity.class.getName(), nextStarted(login));
        assertEquals("newbie", login.getSharedPreferences("ApiPreferences", 0).getString("username", null));
    }

    /** Refusals: empty fields ask nothing; a taken user name gets the server's field error. */
    @Test
    public void emptyFieldsAndTakenNameAreRefused() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        EditText username = register.findViewById(R.id.username);
        EditText email = register.findViewById(R.id.email);
        EditText password = register.findViewById(R.id.password);
        // Each call leaves exactly one field empty and overwrites the values from the call before.
        // These checks run before any request, so each error can be read at once.
        register(register, "", "zed@example.com", "zed12345");
        assertEquals("Please enter your user name.", String.valueOf(username.getError()));
        register(register, "zed", "", "zed12345");
        assertEquals("Please enter your e-mail address.", String.valueOf(email.getError()));
        register(register, "zed", "zed@example.com", "");
        assertEquals("Please enter your password.", String.valueOf(password.getError()));

        register(register, "alice", "alice2@example.com", "alice2123");
        // The field error and the toast both come from the one server reply, so the wait needs
        // both. A toast count of exactly one then shows that the local refusals above raised no
        // toast.
        Wait.until(() -> username.getError() != null && ShadowToast.shownToastCount() > 0);
        assertEquals("The username is already taken", username.getError().toString());
        assertEquals("The registration data is not valid", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
