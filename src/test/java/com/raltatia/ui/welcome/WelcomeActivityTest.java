/*
 * Checks WelcomeActivity as started from the package's launch intent. The first three main-menu
 * titles come from the server and change between guest and signed-in sessions. Without a network,
 * the screen shows a connecting message, switches to a no-network message at about 30 seconds, and
 * loads the menu once connectivity is back. No user is signed in unless a test calls Wait.login.
 */
package com.raltatia.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.Wait;
import com.raltatia.ui.application.MyApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class WelcomeActivityTest {

    @Before
    public void setUp() throws Exception {
        Wait.freshBackend();
    }

    /** The first visible text of the screen. */
    private static String title(View view) {
        // The search is depth-first and returns the first non-empty text of a shown TextView, or
        // null if there is none. Because the loop condition checks isShown, a hidden group's
        // children are never searched.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String title = title(((ViewGroup) view).getChildAt(i));
            if (title != null) {
                return title;
            }
        }
        return null;
    }

    /** Opens the launcher activity as a tap on the app icon does; returns the first menu titles. */
    private static String mainMenu() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent supplies the launcher's action and category, while buildActivity still
        // fixes the class to WelcomeActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        List<String> titles = new ArrayList<>();
        Wait.until(() -> {
            RecyclerView menu = activity.findViewById(R.id.main_menu);
            // titles is cleared on every check because the menu may still be filling between
            // checks. The loop stops at 3 titles, or at once while the menu view is not yet laid
            // out.
            titles.clear();
            for (int i = 0; menu != null && i < menu.getChildCount() && titles.size() < 3; i++) {
                titles.add(((TextView) menu.getChildAt(i).findViewById(R.id.title)).getText().toString());
            }
            return titles.size() == 3;
        });
        return String.join(", ", titles);
    }

    @Test
    public void theMenuComesFromTheServerWithLoginForGuestsAndAccountWhenSignedIn() throws Exception {
        assertEquals("Sign in, TV guide, On demand", mainMenu());

        Wait.login("alice");
        ((MyApplication) RuntimeEnvironment.getApplication()).resetSettings(); // as LoginActivity does
        assertEquals("My account, TV guide, On demand", mainMenu());
    }

    /** Without a network the welcome screen waits, gives up after 30 s, and comes back with it. */
    @Test
    public void theConnectingScreenTurnsToNoNetworkAfter30sAndWelcomeComesBackWithTheNetwork() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected NetworkInfo is kept so it can be restored later, after a disconnected
        // Wi-Fi network has been reported.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).create().start().postCreate(null);
        // The resume time is the reference for the 30 s limit.
        long resumed = System.currentTimeMillis();
        WelcomeActivity activity = controller.resume().visible().get();
        View screen = activity.findViewById(R.id.container);
        assertEquals("Connecting to the network…", title(screen));
        // This sleeps in real time rather than advancing the looper clock, up to 28 s after
        // resume. The connecting text must still show at 28 s, and the no-network text must
        // follow.
        Thread.sleep(resumed + 28000 - System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connecting to the network…", title(screen));
        Wait.until(() -> "No network connection".equals(title(screen)));

        // Restoring the kept network and broadcasting CONNECTIVITY_ACTION must bring the menu back
        // without recreating the activity.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Wait.until(() -> activity.findViewById(R.id.main_menu) != null
                && ((RecyclerView) activity.findViewById(R.id.main_menu)).getChildCount() > 0);
    }
}
