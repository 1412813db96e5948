/*
 * Launches the app the way the launcher would and reports what its first screen shows. After Wait
 * resets the backend data and the app singletons, the package's launch intent is resolved to its
 * activity class, and that activity is driven through setup. The main looper is then pumped for
 * five seconds. Finally the decor view tree is walked for visible text, the texts are printed in
 * screen order, and the root is drawn into a PNG under target.
 */
package com.raltatia.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (see README): starts the backend stand-in, lets Robolectric create the
 * application and open the launcher activity as a tap on the app icon would, then prints the
 * visible texts of the screen, top to bottom, and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class Start {

    @Test
    public void start() throws Exception {
        Wait.freshBackend();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Unlike a normal Wait.until, this loop runs for a fixed five seconds, because its
        // condition is always true. Each pass is one looper idle followed by a 100 ms sleep, so
        // replies posted from other threads are handled before the screen is read.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Wait.until(() -> true);
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        List<int[]> places = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        collect(root, places, texts);
        Integer[] order = new Integer[texts.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Indices are sorted instead of the texts, so places and texts stay paired. The order is
        // by y, then by x. For example, texts at (300, 40) and (20, 40) share a row, so the one at
        // x 20 prints first.
        java.util.Arrays.sort(order, (a, b) -> places.get(a)[1] != places.get(b)[1]
                ? places.get(a)[1] - places.get(b)[1] : places.get(a)[0] - places.get(b)[0]);
        System.out.println("== " + activity.getClass().getSimpleName());
        for (int i : order) {
            System.out.println(texts.get(i));
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/start.png");
    }

    /**
     * Walks the tree depth first and adds one entry to both lists for each shown TextView with
     * non-empty text, so index i of each list describes the same view. A view that is not shown
     * returns before its children are visited, so a hidden subtree is skipped whole. Buttons and
     * edit fields are included, since they extend TextView.
     */
    private static void collect(View view, List<int[]> places, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            int[] place = new int[2];
            view.getLocationOnScreen(place);
            places.add(place);
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), places, texts);
            }
        }
    }
}
