/*
 * Checks the speed-test screen in a landscape configuration. Once its settings have loaded it
 * shows a start button, and a click measures a download and grades it against thresholds sent by
 * the server. The result is stored on the server, and a signed-in user can also send it. The local
 * server's reports endpoint is read back to see what reached it. Further cases pause, resume or
 * recreate the screen while the settings load or while the results show.
 */
package com.raltatia.ui.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.Wait;
import com.raltatia.ui.helper.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class SpeedTestActivityTest {

    @Before
    public void setUp() {
        Wait.freshBackend();
    }

    /** The speed-test reports the stand-in has stored, oldest first. */
    private static JSONArray reports() throws Exception {
        // Reads the whole response as UTF-8 JSON; try-with-resources closes the stream even when
        // parsing throws.
        try (InputStream in = new URL("http://127.0.0.1:8990/standin/reports").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("reports");
        }
    }

    private static String text(SpeedTestActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void measuresTheTestFileGradesStoresAndSendsOnlyForALoggedInUser() throws Exception {
        Wait.login("alice");
        SpeedTestActivity activity = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        // The start button only exists once the settings have loaded, so this wait is also the
        // wait for them.
        Wait.until(() -> activity.findViewById(R.id.start) != null);
        activity.findViewById(R.id.start).performClick();
        Wait.until(() -> activity.findViewById(R.id.speedtest_result_grade) != null);

        // 2 MiB over loopback is far above the server's 25,000,000 bit/s "average" threshold
        assertEquals("A", text(activity, R.id.speedtest_result_grade));
        assertEquals("Your connection is fast", text(activity, R.id.speedtest_result));
        assertEquals("ISP: Loopback Networks", text(activity, R.id.speedtest_result_isp));
        assertTrue(text(activity, R.id.speedtest_result_download), text(activity, R.id.speedtest_result_download).matches("[0-9.]+ [KMG]bps"));
        // Index 0 is the report the screen stored by itself after measuring, before any send was
        // clicked.
        JSONObject stored = reports().getJSONObject(0);
        assertEquals("speedtest/results", stored.getString("report"));
        // The latency shown is the stored value with " ms" appended, so both come from the same
        // measurement.
        assertEquals(text(activity, R.id.speedtest_result_latency), stored.getJSONObject("params").getString("latency") + " ms");
        assertTrue(stored.getJSONObject("params").getLong("download_speed") > 25000000);

        activity.findViewById(R.id.send_results).performClick();
        Wait.until(() -> "Your results were sent.".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject sent = reports().getJSONObject(1);
        // The send is stored as the second report and carries the signed-in user's name, here
        // alice.
        assertEquals("speedtest/send/alice", sent.getString("report") + "/" + sent.getString("user"));

        Context context = RuntimeEnvironment.getApplication();
        Utils.logout(context, true);
        // After logout the click only shows a toast, and the count of two reports confirms that
        // nothing new was stored.
        activity.findViewById(R.id.send_results).performClick();
        assertEquals("Sign in to send your results.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, reports().length());
    }

    @Test
    public void aPauseOrATurnWhileTheSettingsLoadStillLeadsToTheTest() {
        // The screen is resumed without being made visible, then paused and resumed while its
        // settings request is still pending; the start button must still appear.
        ActivityController<SpeedTestActivity> controller = Robolectric.buildActivity(SpeedTestActivity.class).create().start().resume();
        controller.pause().resume().visible();
        Wait.until(() -> controller.get().findViewById(R.id.start) != null);

        ActivityController<SpeedTestActivity> turned = Robolectric.buildActivity(SpeedTestActivity.class).create().start().resume();
        // recreate destroys and rebuilds the activity while the settings request is still in
        // flight.
        turned.recreate();
        Wait.until(() -> turned.get().findViewById(R.id.start) != null);
    }

    @Test
    public void aTurnOnTheResultsKeepsTheServersGrades() {
        ActivityController<SpeedTestActivity> controller = Robolectric.buildActivity(SpeedTestActivity.class).setup();
        Wait.until(() -> controller.get().findViewById(R.id.start) != null);
        controller.get().findViewById(R.id.start).performClick();
        Wait.until(() -> controller.get().findViewById(R.id.speedtest_result_grade) != null);
        // After recreation the grade and the server's thresholds, 5,000,000 and 25,000,000 bit/s,
        // must still be there without measuring again.
        controller.recreate();
        assertEquals("A", text(controller.get(), R.id.speedtest_result_grade));
        assertEquals(5000000, controller.get().getGradeSlow());
        assertEquals(25000000, controller.get().getGradeAverage());
    }
}
