package com.raltatia.ui.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.Recommendations;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.listener.OnApplicationSettingsRetrieved;
import com.raltatia.ui.security.CompositeX509TrustManager;
import com.raltatia.ui.security.TLS12SocketFactory;
import com.raltatia.ui.welcome.MainMenuItem;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 ***********************************************************************************************************************
 *
 * @class:    MyApplication
 *
 ***********************************************************************************************************************
 *
 * MyApplication is the main Application class used by the application for setting up commonly used objects.  These
 * objects can then be easily retrieved by each Activity and fragment without recreating the object.
 *
 ***********************************************************************************************************************
 */
public class MyApplication extends MultiDexApplication {
    /**
     * These are compile-time flags; code guarded by a false flag can be removed by the compiler.
     */
    public static final boolean MODULE_CAST = true;
    public static final boolean MODULE_AFFILIATES = false;
    public static final boolean MODULE_RADIO = false;
    public static final boolean MODULE_STB = false;
    public static final boolean MODULE_PEER5 = false;
    public static final boolean MODULE_ANNOTATIONS = false;
    public static final boolean MODULE_AMAZON = false;
    public static final boolean MODULE_DVR = true;
    public static final boolean MODULE_APPS_LISTING = false;
    public static final boolean MODULE_DEALER_REFERRAL = false;
    private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
    private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";
    private Recommendations recommendations;
    public static final String TAG_HLS_ADAPTIVE_STREAMING = "HLS-Adaptive-Streaming";

    /**
     * The expired preview channels keeps a history of channels that have a preview and the user watched that
     * preview until the end.
     */
    private ArrayList<Integer> expiredPreviewChannels = new ArrayList<>();
    /**
     * Like the preview list, this lives only in memory, so it is emptied whenever the process
     * restarts.
     */
    private ArrayList<Integer> expiredRequiredMembershipTimeouts = new ArrayList<>();

    private boolean settingsRetrieved = false;
    private List<MainMenuItem> mainMenuItems = new ArrayList<>();
    private boolean permissionUseSearch = false;
    public static final String DICTIONARY_PREFERENCES_FILE = "DictionaryPreferences";
    public static final String VIDEO_LIBRARY_NETWORKS_PREFERENCES_FILE = "VideoLibraryNetworksPreferences";
    /**
     * Default of 90 minutes in milliseconds: 90 * 60 * 1000 = 5,400,000. resetSettings restores
     * this same value, so the two must be kept in step.
     */
    private int playerTimeout = 90 * 60 * 1000;

    /**
     * Called when the application is starting, before any other application objects have been created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Enable TLS v1.2 with an additional trusted CA for HttpsURLConnection
        try {
            // Load CAs from an InputStream
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The certificate is bundled in the app assets; if it is missing, the IOException is
            // logged and the platform default socket factory stays in place.
            InputStream caInput = new BufferedInputStream(getResources().getAssets().open("certs/DigiCertGlobalRootG2.crt"));
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null creates an empty keystore, which then holds only this one
            // certificate.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create trust managers combining our KeyStore with the default CAs
            TrustManager[] trustManagers = CompositeX509TrustManager.getTrustManagers(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            context.init(null, trustManagers, null);

            // This is process-wide, so every HttpsURLConnection created after this point uses TLS
            // 1.2 and the combined trust. It must run before any network use.
            HttpsURLConnection.setDefaultSSLSocketFactory(new TLS12SocketFactory(context.getSocketFactory()));

        } catch (NoSuchAlgorithmException | KeyManagementException ex) {
            Log.e(GraphRequest.TAG, "Error while setting TLS v1.2 for HttpsURLConnection", ex);
        } catch (CertificateException | KeyStoreException | IOException ex) {
            Log.e(GraphRequest.TAG, "Error while setting custom key store for HttpsURLConnection", ex);
        }

        // Configure Twitter
        TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);

        // Configure and initialize the third party libraries
        Fabric.with(this, new Twitter(authConfig));

        FacebookSdk.sdkInitialize(getApplicationContext());

        // initialize recommendations
        recommendations = new Recommendations(getApplicationContext());

        // initialize cast manager so the ui can be shown from any activity
        Utils.initVideoCastManager(this, getString(R.string.media_receiver_application_id));
    }

    /**
     * Get the list of expired preview channel ids
     *
     * @return the expired preview channel ids
     */
    public ArrayList<Integer> getExpiredPreviewChannels() {
        return expiredPreviewChannels;
    }

    public ArrayList<Integer> getExpiredRequiredMembershipTimeouts() {
        return expiredRequiredMembershipTimeouts;
    }

    public void processSettings(final OnApplicationSettingsRetrieved onApplicationSettingsRetrieved) {
        // Settings are fetched once per process until resetSettings is called; later callers get
        // the cached values synchronously.
        if (settingsRetrieved) {
            onApplicationSettingsRetrieved.onApplicationSettingsRetrieved(this);
            return;
        }

        // retrieve the settings from the API
        Api.getInstance(getApplicationContext()).getSettings(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Every outcome, including a non-200 status, a parse error or a network error,
                    // still calls the listener. Only success sets settingsRetrieved, so a failure
                    // is retried on the next call.
                    if (response.getInt("status") == HttpURLConnection.HTTP_OK) {
                        // clear the menu items since a new list was returned from the server
                        mainMenuItems.clear();

                        // get settings object for processing
                        JSONObject settings = response.getJSONObject("settings");

                        // "main_menu" and "permissions" are required; if either is absent,
                        // getJSONObject throws and the rest of the settings are skipped.
                        JSONObject mainMenu = settings.getJSONObject("main_menu");

                        // process the menu items
                        if (mainMenu.has("items")) {
                            JSONArray itemsArray = mainMenu.getJSONArray("items");
                            // The menu list is cleared before parsing. If an item fails halfway
                            // through, the list keeps the items already added and
                            // settingsRetrieved stays false.
                            for (int i = 0; i < itemsArray.length(); i++) {
                                // create a menu item by deserializing json
                                JSONObject jsonObject = itemsArray.getJSONObject(i);
                                MainMenuItem mainMenuItem = new MainMenuItem(jsonObject.getString("name"));

                                // the icon contains a complete url, as a workaround split the url to extract icon name and store that
                                String icon = Uri.parse(jsonObject.getString("icon")).getLastPathSegment();
                                // strip the file extension from all icons
                                if (icon.indexOf(".") > 0) {
                                    // Only the last extension is removed, for example
                                    // "tv.live.png" becomes "tv.live". A leading dot, as in
                                    // ".png", fails the > 0 test and is kept unchanged.
                                    icon = icon.substring(0, icon.lastIndexOf("."));
                                }
                                mainMenuItem.setIcon(icon);
                                mainMenuItem.setTarget(jsonObject.getString("action_target"));
                                mainMenuItem.setTargetId(jsonObject.getInt("action_id"));
                                mainMenuItems.add(mainMenuItem);
                            }
                        }

                        // process permissions information and store the permission settings in the client
                        JSONObject permissions = settings.getJSONObject("permissions");
                        if (permissions.has("use_search")) {
                            setPermissionUseSearch(permissions.getBoolean("use_search"));
                        } else {
                            setPermissionUseSearch(false);
                        }

                        // process dictionary information and store the error settings in the client
                        if (settings.has("dictionary")) {
                            // Both sub-objects are required once "dictionary" exists; a missing
                            // one throws before anything is written, because the editor is never
                            // applied.
                            JSONObject dictionaryPlaybackErrors = settings.getJSONObject("dictionary").getJSONObject("playback_errors");
                            JSONObject dictionaryPlayerTimeout = settings.getJSONObject("dictionary").getJSONObject("playerTimeout");
                            SharedPreferences sharedPref = getSharedPreferences(DICTIONARY_PREFERENCES_FILE, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("channel_playback_error", dictionaryPlaybackErrors.getString("channel_playback_error"));
                            editor.putString("video_playback_error", dictionaryPlaybackErrors.getString("video_playback_error"));

                            // The timeout strings are optional; a missing key stops the rest of
                            // this block, but keys already put are still saved, along with the
                            // playback errors.
                            try {
                                editor.putString("player_timeout_message", dictionaryPlayerTimeout.getString("player_timeout_message"));
                                editor.putString("player_paused_message", dictionaryPlayerTimeout.getString("player_paused_message"));
                                editor.putString("player_timeout_option", dictionaryPlayerTimeout.getString("player_timeout_option"));
                                editor.putString("player_paused_option", dictionaryPlayerTimeout.getString("player_paused_option"));
                            } catch (JSONException e) {
                            }
                            editor.apply();
                        }

                        // process player timeout
                        if (settings.has("playerTimeout")) {
                            // The server sends minutes, stored here as milliseconds; for example,
                            // 30 becomes 1,800,000. An int overflows above about 35,791 minutes.
                            setPlayerTimeout((settings.getInt("playerTimeout") * 60 * 1000));
                        }

                        // indicate that settings were retrieved already
                        settingsRetrieved = true;

                        // notify listener that application settings were retrieved
                        onApplicationSettingsRetrieved.onApplicationSettingsRetrieved(MyApplication.this);

                    } else {
                        // notify listener that application settings were retrieved
                        onApplicationSettingsRetrieved.onApplicationSettingsRetrieved(MyApplication.this);
                    }

                } catch (JSONException e) {
                    // log the error and notify the listener
                    Log.e(GraphRequest.TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    // GraphRequest.TAG is used only as the log tag here.
                    onApplicationSettingsRetrieved.onApplicationSettingsRetrieved(MyApplication.this);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network error has occurred contacting the server such as network timeout or server not running
                Log.e(GraphRequest.TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                onApplicationSettingsRetrieved.onApplicationSettingsRetrieved(MyApplication.this);
            }
        });
    }

    public Recommendations getRecommendations() {
        return recommendations;
    }

    /**
     * @return The menu items for the main menu.
     */
    public List<MainMenuItem> getMainMenuItems() {
        return mainMenuItems;
    }

    /**
     * @return True if the user is allowed to search.
     */
    public boolean hasPermissionUseSearch() {
        return permissionUseSearch;
    }

    /**
     * Store the user's "use search" permission
     *
     * @param permissionUseSearch 'true' if the user is set to have this permission.
     */
    public void setPermissionUseSearch(boolean permissionUseSearch) {
        this.permissionUseSearch = permissionUseSearch;
    }

    public int getPlayerTimeout() {
        return playerTimeout;
    }

    public void setPlayerTimeout(int playerTimeout) {
        this.playerTimeout = playerTimeout;
    }

    /**
     * This will reset all the changes made by application when it retrieve settings data from API.
     */
    public void resetSettings() {
        settingsRetrieved = false;
        // This assigns a new list instead of clearing the old one, so callers that already hold
        // the previous list from getMainMenuItems keep the stale items.
        mainMenuItems = new ArrayList<>();
        permissionUseSearch = false;
        playerTimeout = 90 * 60 * 1000;
    }
}
