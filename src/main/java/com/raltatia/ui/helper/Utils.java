package com.raltatia.ui.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.Event;
import com.raltatia.ui.model.Video;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the screens: the login session, device and network facts, cast media,
 * external players, and the cached location and weather units.
 */
public class Utils {
    private static final String TAG = Utils.class.getName();

    /**
     * Keys in the default preferences; the weather sync reads the location through
     * getCachedLocation and stores temperatures in Celsius, converted by formatTemperature.
     */
    private static final String PREFERENCES_LOCATION = "location";
    private static final String PREFERENCES_LOCATION_IP = "location_ip";
    private static final String PREFERENCES_TIMEZONE = "timezone";
    private static final String PREFERENCES_UNITS = "units";

    /**
     * This package is used both for the launch intent and for the store link.
     */
    private static final String SLING_PACKAGE = "com.sling";

    /**
     * Told once the server has answered a logout (any answer) or could not be reached.
     */
    public interface OnLogoutNotified {
        void onSuccess(JSONObject response);

        void onFailure(VolleyError error);
    }

    private Utils() {
    }

    /* Session */

    /**
     * Stores the key and the user name in "ApiPreferences" and makes Api send that key.
     */
    public static void login(Context context, String apiAuthKey, String username) {
        context.getSharedPreferences(Api.PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .putString(Api.PREFERENCES_API_AUTH_KEY, apiAuthKey)
                .putString(Api.PREFERENCES_USERNAME, username)
                .apply();
        Api.getInstance(context).setApiAuthKey(apiAuthKey);
    }

    public static void logout(Context context, boolean notifyServer) {
        logout(context, notifyServer, null);
    }

    /**
     * Forgets the key and the user name at once. With notifyServer the server is told first (the
     * request already carries the key); the callback then hears its answer, otherwise it is called
     * at once with an empty answer.
     */
    public static void logout(Context context, boolean notifyServer, @Nullable final OnLogoutNotified callback) {
        Api api = Api.getInstance(context);
        // Without a stored key there is nothing to tell the server, so the callback is answered at
        // once below.
        boolean notify = notifyServer && api.isLoggedIn();
        if (notify) {
            // The callback hears the answer later, after the key and user name below are already
            // gone.
            api.logout(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Logout not sent: " + error.toString());
                    if (callback != null) {
                        callback.onFailure(error);
                    }
                }
            });
        }

        context.getSharedPreferences(Api.PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .remove(Api.PREFERENCES_API_AUTH_KEY)
                .remove(Api.PREFERENCES_USERNAME)
                .apply();
        api.setApiAuthKey(null);

        // Called synchronously, before logout returns.
        if (!notify && callback != null) {
            callback.onSuccess(new JSONObject());
        }
    }

    /* Google Play services and cast */

    public static boolean checkGooglePlayServices(Context context) {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            Log.w(TAG, "Google Play services not available: " + result);
        }
        // Any code other than SUCCESS, including one asking for an update, counts as unavailable.
        return result == ConnectionResult.SUCCESS;
    }

    /**
     * Sets up the cast manager for the receiver application, when Play services are there.
     */
    public static void initVideoCastManager(Context context, String applicationId) {
        // Without Play services the cast manager is left uninitialized.
        if (!checkGooglePlayServices(context)) {
            return;
        }
        VideoCastManager.initialize(context, applicationId);
    }

    /**
     * Cast media of a live channel (its custom data holds "channel_id"); null without a stream URL.
     */
    @Nullable
    public static MediaInfo getChannelMediaInfo(Channel channel) {
        if (channel == null || TextUtils.isEmpty(channel.getUrl())) {
            return null;
        }
        // Radio goes out as a music track typed audio/mpeg. Any other channel goes out as a TV
        // show with an HLS playlist type.
        MediaMetadata metadata = new MediaMetadata(channel.isRadio() ? MediaMetadata.MEDIA_TYPE_MUSIC_TRACK : MediaMetadata.MEDIA_TYPE_TV_SHOW);
        metadata.putString(MediaMetadata.KEY_TITLE, channel.getName());
        Event event = channel.getCurrentEvent();
        if (event != null) {
            metadata.putString(MediaMetadata.KEY_SUBTITLE, event.getName());
        }
        JSONObject customData = new JSONObject();
        try {
            customData.put("channel_id", channel.getId());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        // Live stream type, because a channel has no fixed duration, unlike the buffered videos
        // below.
        return new MediaInfo.Builder(channel.getUrl())
                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                .setContentType(channel.isRadio() ? "audio/mpeg" : "application/x-mpegurl")
                .setMetadata(metadata)
                .setCustomData(customData)
                .build();
    }

    /**
     * Cast media of a library video (its custom data holds "video_id"); null without a stream URL.
     */
    @Nullable
    public static MediaInfo getVideoMediaInfo(Video video) {
        if (video == null || TextUtils.isEmpty(video.getUrl())) {
            return null;
        }
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, video.getName());
        if (!TextUtils.isEmpty(video.getDescription())) {
            metadata.putString(MediaMetadata.KEY_SUBTITLE, video.getDescription());
        }
        JSONObject customData = new JSONObject();
        try {
            customData.put("video_id", video.getId());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        return new MediaInfo.Builder(video.getUrl())
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("application/x-mpegurl")
                .setMetadata(metadata)
                .setCustomData(customData)
                .build();
    }

    /* Channels played by other apps */

    /**
     * Opens the channel's TV Everywhere page (tve_url) in whatever app handles it.
     */
    public static void launchTvEverywhereChannel(Context context, Channel channel) {
        // A channel without a page gets the same message as when no app can open it.
        if (TextUtils.isEmpty(channel.getTveUrl())) {
            Toast.makeText(context, R.string.no_application_can_handle_this_request, Toast.LENGTH_LONG).show();
            return;
        }
        startExternal(context, new Intent(Intent.ACTION_VIEW, Uri.parse(channel.getTveUrl())));
    }

    /**
     * Opens the Sling TV app, or its store page when it is not installed.
     */
    public static void launchSlingChannel(Context context, Channel channel) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(SLING_PACKAGE);
        // A null launch intent means the package is not installed. If no store app handles the
        // link either, startExternal shows the message.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SLING_PACKAGE));
        }
        startExternal(context, intent);
    }

    private static void startExternal(Context context, Intent intent) {
        // Needed because the context may not be an activity, and starting an activity from another
        // context without this flag throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_application_can_handle_this_request, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when both URLs are known and equal, i.e. the stream last prepared is the one asked for.
     */
    public static boolean isPreviousUri(@Nullable String previousUrl, @Nullable String url) {
        // A null on either side gives false, so the first play always counts as a new stream.
        return previousUrl != null && url != null && previousUrl.equals(url);
    }

    /* Device and network */

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        // Null when there is no default network.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * @return the Wi-Fi MAC address the system reports (newer systems give 02:00:00:00:00:00), or
     * null
     */
    @Nullable
    public static String getWiFiMacAddress(Context context) {
        // Application context, because a WifiManager taken from an activity context can keep that
        // activity alive on older systems.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        return info != null ? info.getMacAddress() : null;
    }

    /**
     * @param interfaceName e.g. "wlan0" or "eth0"; null takes the first interface having one
     * @return the hardware address as "AA:BB:CC:DD:EE:FF", or null
     */
    @Nullable
    public static String getMACAddress(@Nullable String interfaceName) {
        try {
            // Any failure, including one while listing the interfaces, is logged and ends in null.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Names compare ignoring case. Interfaces without a hardware address are skipped
                // even when named.
                if (interfaceName != null && !networkInterface.getName().equalsIgnoreCase(interfaceName)) {
                    continue;
                }
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder builder = new StringBuilder();
                for (byte b : mac) {
                    if (builder.length() > 0) {
                        builder.append(':');
                    }
                    // Each byte is formatted as unsigned and always as two digits, e.g. -85 gives
                    // "AB" and 10 gives "0A".
                    builder.append(String.format("%02X", b));
                }
                return builder.toString();
            }
        } catch (Exception e) {
            Log.w(TAG, "No MAC address: " + e.toString());
        }
        return null;
    }

    /**
     * @return the first non-loopback IPv4 (or IPv6, without zone) address, or "" when there is none
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Only loopback is skipped, so a link-local address can be returned. The first
                    // address of the asked family wins, in interface order.
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    String host = address.getHostAddress();
                    // IPv6 text always holds a colon, and IPv4 text never does.
                    boolean isIPv4 = host.indexOf(':') < 0;
                    if (useIPv4 && isIPv4) {
                        return host;
                    } else if (!useIPv4 && !isIPv4) {
                        // Drops the zone suffix and uppercases with a fixed locale, e.g.
                        // "fe80::1%wlan0" gives "FE80::1".
                        int zone = host.indexOf('%');
                        return (zone < 0 ? host : host.substring(0, zone)).toUpperCase(Locale.US);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "No IP address: " + e.toString());
        }
        return "";
    }

    /**
     * @return the current Unix time in seconds, floored to the minute (e.g. 12:34:56 gives 12:34:00)
     */
    public static int getMinFromTs() {
        long seconds = System.currentTimeMillis() / 1000L;
        return (int) (seconds - seconds % 60);
    }

    public static float getLogicalDensity(Context context) {
        // Pixels per dp, e.g. 2.0 means 100 dp take 200 px.
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Tells the outcome of a recording request; a refusal stays on screen as long as a success.
     */
    public static void showRecordingToast(Context context, String message, boolean success) {
        if (!success) {
            Log.w(TAG, "Recording: " + message);
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /* Location, timezone and weather units */

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * @return "City,CC" of the last location lookup, or ""
     */
    public static String getCachedLocation(Context context) {
        // Every location value is "" until a lookup stores one.
        return getPreferences(context).getString(PREFERENCES_LOCATION, "");
    }

    /**
     * @return the device IP address at the last location lookup, or ""
     */
    public static String getCachedLocationIp(Context context) {
        return getPreferences(context).getString(PREFERENCES_LOCATION_IP, "");
    }

    /**
     * @return the timezone id the server gave with the location, or ""
     */
    public static String getCachedTimezone(Context context) {
        return getPreferences(context).getString(PREFERENCES_TIMEZONE, "");
    }

    public static void setLocation(Context context, String location) {
        getPreferences(context).edit().putString(PREFERENCES_LOCATION, location).apply();
    }

    public static void setLocationIp(Context context, String ip) {
        getPreferences(context).edit().putString(PREFERENCES_LOCATION_IP, ip).apply();
    }

    public static void setTimezone(Context context, String timezone) {
        getPreferences(context).edit().putString(PREFERENCES_TIMEZONE, timezone).apply();
    }

    /**
     * @param units R.string.pref_units_metric or R.string.pref_units_imperial
     */
    public static void setWeatherUnits(Context context, String units) {
        getPreferences(context).edit().putString(PREFERENCES_UNITS, units).apply();
    }

    /**
     * Formats a temperature given in Celsius in the chosen units (metric unless imperial was set),
     * rounded to a whole degree, e.g. 21.6 gives "22°", or "71°" in imperial units.
     */
    public static String formatTemperature(Context context, double temperature) {
        // Any stored value other than the imperial string, or none at all, means metric.
        String units = getPreferences(context).getString(PREFERENCES_UNITS, context.getString(R.string.pref_units_metric));
        if (units.equals(context.getString(R.string.pref_units_imperial))) {
            temperature = temperature * 9 / 5 + 32;
        }
        // %.0f rounds half up, e.g. 21.5 gives "22". The digits follow the device locale.
        return String.format(Locale.getDefault(), "%.0f\u00B0", temperature);
    }
}
