// Stand-in for the snowdream updater's UpdateManager (not served): fetches the check URL, reads its JSON into UpdateInfo and offers it when its versionCode is above the installed one.
package com.github.snowdream.android.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class UpdateManager {
    private static final String TAG = "UpdateManager";
    private static final String PREFERENCES_FILE = "UpdateManagerPreferences";
    private static final String KEY_LAST_CHECK = "last_check";

    public UpdateManager(Context context) {
    }

    public void check(final Context context, final UpdateOptions options, final AbstractUpdateListener listener) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        if (now - preferences.getLong(KEY_LAST_CHECK, 0) < options.updatePeriod.periodMs) {
            return;
        }
        preferences.edit().putLong(KEY_LAST_CHECK, now).apply();
        listener.setContext(context);
        listener.onStart();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                UpdateInfo fetched = null;
                try {
                    fetched = new UpdateInfo(new JSONObject(fetch(options.checkUrl)));
                } catch (IOException | JSONException e) {
                    Log.w(TAG, "Update check failed: " + e);
                }
                final UpdateInfo info = fetched;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (info != null && isUpdate(context, options, info)) {
                            listener.onShowUpdateUI(info);
                            return;
                        }
                        if (info != null) {
                            listener.onShowNoUpdateUI();
                        }
                        listener.onFinish();
                    }
                });
            }
        }, "UpdateManager:check").start();
    }

    private static boolean isUpdate(Context context, UpdateOptions options, UpdateInfo info) {
        if (options.checkPackageName && info.packageName != null && !info.packageName.equals(context.getPackageName())) {
            return false;
        }
        try {
            return info.versionCode > context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() >= 400) {
                throw new IOException("Response code: " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
