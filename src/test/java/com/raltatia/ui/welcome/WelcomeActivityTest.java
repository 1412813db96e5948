package com.raltatia.ui.welcome;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.Wait;
import com.raltatia.ui.application.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class WelcomeActivityTest {

    /** Opens the launcher activity as a tap on the app icon does; returns the first menu titles. */
    private static String mainMenu() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        List<String> titles = new ArrayList<>();
        Wait.until(() -> {
            RecyclerView menu = activity.findViewById(R.id.main_menu);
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
        Wait.freshBackend();
        assertEquals("Sign in, TV guide, On demand", mainMenu());

        Wait.login("alice");
        ((MyApplication) RuntimeEnvironment.getApplication()).resetSettings(); // as LoginActivity does
        assertEquals("My account, TV guide, On demand", mainMenu());
    }
}
