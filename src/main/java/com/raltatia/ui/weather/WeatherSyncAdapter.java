package com.raltatia.ui.weather;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.weather.WeatherContract.WeatherEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the daily weather of the cached location from the weather service (weather_url, asked
 * with q=City,CC) and stores it in the weather provider, then broadcasts WEATHER_SYNCED locally.
 * The service answers {"status":200, "city":{"name","country"}, "list":[{"dt" (start of the UTC
 * day, Unix seconds), "max", "min" (Celsius), "weather_id", "description"}]}.
 */
public class WeatherSyncAdapter {
    private static final String TAG = WeatherSyncAdapter.class.getName();

    public static final String ACTION_WEATHER_SYNCED = "com.raltatia.ui.service.WEATHER_SYNCED";

    private static final int TIMEOUT_MS = 15000;

    private WeatherSyncAdapter() {
    }

    /**
     * Starts a sync of the cached location's weather; nothing happens while no location is cached.
     * The answer is stored on the main thread (a week of rows).
     */
    public static void initializeSyncAdapter(Context context) {
        final Context appContext = context.getApplicationContext();
        // In "City,CC" form; the same string becomes every stored row's location setting.
        final String location = Utils.getCachedLocation(appContext);
        if (TextUtils.isEmpty(location)) {
            return;
        }
        // appendQueryParameter encodes the comma and any spaces of the location.
        String url = Uri.parse(appContext.getString(R.string.weather_url)).buildUpon()
                .appendQueryParameter("q", location).build().toString();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getInt throws when status is missing or not a number, which lands in the
                    // catch below.
                    if (response.getInt("status") == 200) {
                        store(appContext, location, response);
                    } else {
                        // Error answers must carry title and reason; if either is missing, the
                        // catch logs the exception instead.
                        Log.e(TAG, response.getString("status") + ". " + response.getString("title") + " => " + response.getString("reason"));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Weather not synced: " + error.toString());
            }
        });
        // The tag lets the queue cancel pending weather requests as a group.
        request.setTag(TAG);
        // No HTTP caching, so every sync asks the service again.
        request.setShouldCache(false);
        // 15 s timeout, no retries; the backoff multiplier has no effect without retries.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
        Api.getInstance(appContext).getRequestQueue().add(request);
    }

    /**
     * Replaces the location's days with the answer's, drops the days before today and tells the
     * listeners.
     */
    private static void store(Context context, String location, JSONObject response) throws JSONException {
        JSONObject city = response.getJSONObject("city");
        JSONArray days = response.getJSONArray("list");
        ContentValues[] values = new ContentValues[days.length()];
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            values[i] = new ContentValues();
            values[i].put(WeatherEntry.COLUMN_LOCATION_SETTING, location);
            // dt is in seconds. E.g. 1,700,006,400 becomes 1,700,006,400,000 ms, already a day
            // start, so normalizing keeps it; a mid-day dt is cut back to its day.
            values[i].put(WeatherEntry.COLUMN_DATE, WeatherContract.normalizeDate(day.getLong("dt") * 1000L));
            values[i].put(WeatherEntry.COLUMN_WEATHER_ID, day.getInt("weather_id"));
            // Only the description may be missing. Any other missing field throws before
            // bulkInsert, so nothing is written.
            values[i].put(WeatherEntry.COLUMN_SHORT_DESC, day.optString("description", ""));
            values[i].put(WeatherEntry.COLUMN_MIN_TEMP, day.getDouble("min"));
            values[i].put(WeatherEntry.COLUMN_MAX_TEMP, day.getDouble("max"));
            values[i].put(WeatherEntry.COLUMN_CITY_NAME, city.getString("name"));
            values[i].put(WeatherEntry.COLUMN_COUNTRY_CODE, city.getString("country"));
        }
        // Days already stored for this location are replaced through the table's UNIQUE ...
        // REPLACE rule.
        context.getContentResolver().bulkInsert(WeatherEntry.CONTENT_URI, values);
        // Runs after the insert, so past days in the answer are stored and then dropped. This
        // removes past days of every location, not only this one.
        context.getContentResolver().delete(WeatherEntry.CONTENT_URI, WeatherEntry.COLUMN_DATE + " < ?",
                new String[]{String.valueOf(WeatherContract.normalizeDate(System.currentTimeMillis()))});

        // Sent only after both writes.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_WEATHER_SYNCED));
    }
}
