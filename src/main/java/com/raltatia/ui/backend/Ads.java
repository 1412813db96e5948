package com.raltatia.ui.backend;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad settings of the service, fetched once per process from the backend (ads/settings) and handed
 * to the players that show ads before a video.
 */
public class Ads {
    private static final String TAG = Ads.class.getName();

    public interface OnAdsSettingsAvailable {
        void onAdsSettingsAvailable(Ads settings);
    }

    private static Ads mInstance;

    private final Api mApi;
    /**
     * The "settings" object of the last successful answer; null until one arrived.
     */
    private JSONObject mSettings;

    private Ads(@Nullable Context context) {
        mApi = Api.getInstance(context);
    }

    /**
     * The context matters only on the first call, which passes it to Api.getInstance; later
     * contexts are not forwarded.
     */
    public static synchronized Ads getInstance(@Nullable Context context) {
        if (mInstance == null) {
            mInstance = new Ads(context);
        }
        return mInstance;
    }

    /**
     * Calls the listener at once when the settings are known, otherwise once they arrive. A failed
     * fetch is only logged and the listener is not called; the next call tries again.
     */
    public void getSettings(final OnAdsSettingsAvailable listener) {
        // Two calls before the first answer send two fetches, and each listener is called from its
        // own answer.
        if (mSettings != null) {
            listener.onAdsSettingsAvailable(this);
            return;
        }
        mApi.send(Request.Method.GET, "Ads:getSettings", "ads/settings", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("status") == 200) {
                        // A 200 without "settings" throws, which leaves the settings unknown and
                        // the listener uncalled.
                        mSettings = response.getJSONObject("settings");
                        listener.onAdsSettingsAvailable(Ads.this);
                    } else {
                        Log.e(TAG, response.getString("status") + ". " + response.getString("title") + " => " + response.getString("reason"));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
            }
        });
    }
}
