package com.raltatia.ui.backend;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Header;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.NoCache;
import com.raltatia.ui.R;
import com.raltatia.ui.listener.OnCurrentEventListener;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.Event;
import com.raltatia.ui.notify.DeviceNotifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the service's REST backend. One instance per process: reads are GETs with query
 * parameters, writes are form-encoded POSTs, removals are DELETEs, all under the api_url resource.
 * Every request is tagged "Api:" + method name (a few with the name their screens cancel by), and
 * carries the stored auth key and the device id as the X-Api-Key and X-Device-Id headers. Every
 * answer body, whatever its HTTP status, reaches the success listener; the screens branch on its
 * "status".
 */
public class Api {
    private static final String TAG = Api.class.getName();

    /**
     * Preferences written by Utils.login/logout; the user name is also read directly by screens.
     */
    public static final String PREFERENCES_FILE = "ApiPreferences";
    public static final String PREFERENCES_API_AUTH_KEY = "api_auth_key";
    public static final String PREFERENCES_USERNAME = "username";

    /**
     * This applies separately to connecting and to reading, so one request can take up to about 30
     * s.
     */
    private static final int TIMEOUT_MS = 15000;

    private static Api mInstance;

    private Context mContext;
    private RequestQueue mRequestQueue;
    /**
     * Volatile, so a key set by login or logout on one thread is seen by the next send on another.
     */
    private volatile String mApiAuthKey;
    /**
     * Cached after the first lookup, and reset whenever a new application context is taken.
     */
    private String mDeviceId;

    private Api() {
    }

    /**
     * Returns the one instance whatever it is given. Only the application context is kept, taken
     * from the first usable context (the application creates the instance first); a null context,
     * or an activity not yet attached (field initializers), is simply ignored. The stored key is
     * read when the application context is taken.
     */
    public static synchronized Api getInstance(@Nullable Context context) {
        if (mInstance == null) {
            mInstance = new Api();
        }
        if (context != null) {
            Context applicationContext = null;
            try {
                applicationContext = context.getApplicationContext();
            } catch (RuntimeException e) {
                // An activity asked from a field initializer has no base context yet
            }
            // Within a process the application never changes; a new one (a new test run in the
            // same JVM) replaces the old one with its own stored key.
            if (applicationContext != null && applicationContext != mInstance.mContext) {
                mInstance.mContext = applicationContext;
                // The device id is looked up again with the new context on the next send.
                mInstance.mDeviceId = null;
                mInstance.mApiAuthKey = applicationContext.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                        .getString(PREFERENCES_API_AUTH_KEY, null);
            }
        }
        return mInstance;
    }

    public boolean isLoggedIn() {
        // Both null and "" mean guest.
        return !TextUtils.isEmpty(mApiAuthKey);
    }

    /**
     * @return true when the given key differs from the one requests are sent with.
     */
    public boolean apiAuthKeyChanged(String apiAuthKey) {
        // Two nulls count as equal, but null and "" differ.
        return !TextUtils.equals(apiAuthKey, mApiAuthKey);
    }

    /**
     * Sets the key sent with every request; null or empty means guest. Called by Utils.login and
     * Utils.logout, which keep the stored copy.
     */
    public void setApiAuthKey(@Nullable String apiAuthKey) {
        mApiAuthKey = apiAuthKey;
    }

    /**
     * The queue needs no context: answers are never cached.
     */
    public synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // start() launches Volley's dispatcher threads. Listeners are still called on the main
            // thread.
            mRequestQueue = new RequestQueue(new NoCache(), new AnswerNetwork());
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    /**
     * Cancels the requests carrying the tag, compared by value.
     */
    public void cancelAll(final String tag) {
        getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                // A request with a null tag never matches. The given tag must not be null.
                return tag.equals(request.getTag());
            }
        });
    }

    /* Sign-in and account */

    public void authenticate(String username, String password, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Parameters keep the order given, both in the body and in a query string.
        send(Request.Method.POST, "Api:authenticate", "auth/login", params("username", username, "password", password), listener, errorListener);
    }

    public void authenticateTwitter(String token, String secret, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, "Api:authenticateTwitter", "auth/twitter", params("token", token, "secret", secret), listener, errorListener);
    }

    public void authenticateFacebook(String uid, String email, String firstname, String lastname, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, "Api:authenticateFacebook", "auth/facebook",
                params("uid", uid, "email", email, "firstname", firstname, "lastname", lastname), listener, errorListener);
    }

    /**
     * Tells the server the current key is no longer used (Utils.logout).
     */
    public void logout(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // An empty map gives a POST without body, exactly as null would.
        send(Request.Method.POST, "Api:logout", "auth/logout", params(), listener, errorListener);
    }

    public void register(String username, String email, String password, String affiliateId, String dealerId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The dealer id is sent under the name referral_id.
        send(Request.Method.POST, "Api:register", "register", params("username", username, "email", email,
                "password", password, "affiliate_id", affiliateId, "referral_id", dealerId), listener, errorListener);
    }

    public void forgotPassword(String email, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, "Api:forgotPassword", "password/forgot", params("email", email), listener, errorListener);
    }

    public void resendActivationEmail(String email, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, "Api:resendActivationEmail", "activation/resend", params("email", email), listener, errorListener);
    }

    /**
     * @param playtime seconds played since the last report, 0 for a plain check
     */
    public void notifyDevice(String deviceId, String deviceName, String macAddress, String serialNumber, long playtime, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, "Api:notifyDevice", "devices/notify", params("device_id", deviceId, "device_name", deviceName,
                "mac_address", macAddress, "serial_number", serialNumber, "playtime", String.valueOf(playtime)), listener, errorListener);
    }

    public void getAccountDetails(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "Api:getAccountDetails", "account", null, listener, errorListener);
    }

    public void getSubscriptionDetails(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "Api:getSubscriptionDetails", "account/subscriptions", null, listener, errorListener);
    }

    public void getDevices(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "Api:getDevices", "account/devices", null, listener, errorListener);
    }

    /**
     * Tagged "Api:getInUseDevicesCount", the tag the replace-device screen cancels.
     */
    public void getInUseDevices(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "Api:getInUseDevicesCount", "account/devices", params("in_use", "1"), listener, errorListener);
    }

    /**
     * Unlinks the given device of the account and links this device in its place.
     */
    public void replaceDevice(String deviceId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Uri.encode escapes the id, so a '/' or space in it stays within one path segment.
        send(Request.Method.POST, "Api:replaceDevice", "account/devices/" + Uri.encode(deviceId) + "/replace", params(), listener, errorListener);
    }

    /* Application settings and home */

    public void getSettings(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "Api:getSettings", "settings", null, listener, errorListener);
    }

    public void getRecommendations(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "Api:getRecommendations", "recommendations", null, listener, errorListener);
    }

    public void getLocation(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "Api:getLocation", "location", null, listener, errorListener);
    }

    /* Live TV */

    /**
     * Tagged "Api:getSocialBroadcasts" or "Api:getOTTChannels", the tags the channel screen cancels.
     */
    public void getChannels(boolean socialBroadcasts, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The tag depends on the kind asked for, so cancelling one kind leaves a request for the
        // other running.
        send(Request.Method.GET, socialBroadcasts ? "Api:getSocialBroadcasts" : "Api:getOTTChannels", "channels",
                params("social", socialBroadcasts ? "1" : "0"), listener, errorListener);
    }

    public void getRadioChannels(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "Api:getRadioChannels", "radios", null, listener, errorListener);
    }

    public void getChannel(int channelId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "Api:getChannel", "channels/" + channelId, null, listener, errorListener);
    }

    public void getRadioChannel(int channelId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "Api:getRadioChannel", "radios/" + channelId, null, listener, errorListener);
    }

    /**
     * Fetches the programme airing now on the channel and stores it as the channel's current event
     * (none when nothing airs). The listener is always called, also after a failure, which leaves
     * the channel's event as it was. Tagged "Api:getCurrentEvent".
     */
    public void loadCurrentEvent(final Channel channel, final OnCurrentEventListener listener) {
        send(Request.Method.GET, "Api:getCurrentEvent", "channels/" + channel.getId() + "/current_event", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("status") == 200) {
                                Event event = null;
                                // An absent or JSON-null event clears the channel's current event.
                                if (response.has("event") && !response.isNull("event")) {
                                    event = ApiHelper.getEventFromJson(response.getJSONObject("event"));
                                }
                                channel.setCurrentEvent(event);
                            } else {
                                // optString logs "" when reason is missing, so the log line itself
                                // never throws.
                                Log.e(TAG, "Current event of channel " + channel.getId() + ": " + response.optString("reason"));
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Current event of channel " + channel.getId() + ": " + e.toString());
                        }
                        // Reached after success, non-200 status and JSON error alike.
                        listener.onCurrentEvent(channel);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Current event of channel " + channel.getId() + ": " + error.toString());
                        listener.onCurrentEvent(channel);
                    }
                });
    }

    /**
     * @param type "channel" or "video"
     * @param id   the channel or video id
     */
    public void reportPlaybackError(String username, String deviceId, String deviceName, String url, String type, int id, int counter,
                                    String error, String exception, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, "Api:reportPlaybackError", "playback_errors", params("username", username, "device_id", deviceId,
                "device_name", deviceName, "url", url, "type", type, "content_id", String.valueOf(id), "counter", String.valueOf(counter),
                "error", error, "exception", exception), listener, errorListener);
    }

    /**
     * Guide events of all channels overlapping the window from-to (Unix seconds), each with its
     * channel_id, channel_type and modified time; with since > 0 only those modified after it.
     * Used by the guide updater service.
     */
    public void getGuideEvents(int from, int to, long since, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // since = 0 is still sent, as "0".
        send(Request.Method.GET, "Api:getGuideEvents", "guide", params("from", String.valueOf(from), "to", String.valueOf(to),
                "since", String.valueOf(since)), listener, errorListener);
    }

    /* DVR: a recording is addressed by the id of its event */

    public void getDvrFiles(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "Api:getDvrFiles", "dvr", null, listener, errorListener);
    }

    public void getDvr(int eventId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "Api:getDvr", "dvr/" + eventId, null, listener, errorListener);
    }

    public void createDvr(int eventId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, "Api:createDvr", "dvr", params("event_id", String.valueOf(eventId)), listener, errorListener);
    }

    public void deleteDvr(int eventId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.DELETE, "Api:deleteDvr", "dvr/" + eventId, null, listener, errorListener);
    }

    /* Packages */

    public void getPackages(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "Api:getPackages", "packages", null, listener, errorListener);
    }

    /**
     * Tagged "Api:getPackages" like getPackages, as the packages screen cancels either by that tag.
     */
    public void getPackagesFilteredByChannelId(int channelId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "Api:getPackages", "packages", params("channel_id", String.valueOf(channelId)), listener, errorListener);
    }

    public void getPackage(int packageId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "Api:getPackage", "packages/" + packageId, null, listener, errorListener);
    }

    /* Speed test: speeds in bits per second, latency in milliseconds */

    public void getSpeedTestSettings(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "Api:getSpeedTestSettings", "speedtest", null, listener, errorListener);
    }

    public void storeSpeedTestResult(long downloadSpeed, long latency, String deviceName, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, "Api:storeSpeedTestResult", "speedtest/results", params("download_speed", String.valueOf(downloadSpeed),
                "latency", String.valueOf(latency), "device_name", deviceName), listener, errorListener);
    }

    public void sendSpeedTestResult(long downloadSpeed, long latency, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, "Api:sendSpeedTestResult", "speedtest/send", params("download_speed", String.valueOf(downloadSpeed),
                "latency", String.valueOf(latency)), listener, errorListener);
    }

    /* Video library */

    public void getTopLevelVideoCategories(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "Api:getTopLevelVideoCategories", "video/categories", null, listener, errorListener);
    }

    public void getVideoCategoryParents(int categoryId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "Api:getVideoCategoryParents", "video/categories/" + categoryId + "/parents", null, listener, errorListener);
    }

    /**
     * All subcategories of the category plus one page of its videos.
     */
    public void getItemsPerCategory(int categoryId, int offset, int limit, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "Api:getItemsPerCategory", "video/categories/" + categoryId + "/items", page(offset, limit), listener, errorListener);
    }

    public void getVideosPerCategory(int categoryId, int offset, int limit, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "Api:getVideosPerCategory", "video/categories/" + categoryId + "/videos", page(offset, limit), listener, errorListener);
    }

    public void getPopularVideosPerCategory(int categoryId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "Api:getPopularVideosPerCategory", "video/categories/" + categoryId + "/popular", null, listener, errorListener);
    }

    public void getVideoNetworksRoot(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "Api:getVideoNetworksRoot", "video/networks", null, listener, errorListener);
    }

    public void getPopularVideoCategories(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "Api:getPopularVideoCategories", "video/popular/categories", null, listener, errorListener);
    }

    public void getPopularVideoNetworks(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "Api:getPopularVideoNetworks", "video/popular/networks", null, listener, errorListener);
    }

    public void getPopularVideoEpisodes(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "Api:getPopularVideoEpisodes", "video/popular/episodes", null, listener, errorListener);
    }

    public void getLatestVideoEpisodes(int offset, int limit, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "Api:getLatestVideoEpisodes", "video/latest", page(offset, limit), listener, errorListener);
    }

    /**
     * @throws UnsupportedEncodingException when the query can't be encoded as UTF-8
     */
    public void searchVideos(String query, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) throws UnsupportedEncodingException {
        // The query is put in the path already encoded (space becomes '+'). params is null, so the
        // URL is not rebuilt.
        send(Request.Method.GET, "Api:searchVideos", "video/search?q=" + URLEncoder.encode(query, "UTF-8"), null, listener, errorListener);
    }

    public void getVideo(int videoId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "Api:getVideo", "video/videos/" + videoId, null, listener, errorListener);
    }

    /* Requests */

    /**
     * Queues a request for the path under api_url. GET and DELETE carry the parameters in the
     * query string, POST as a form body.
     */
    void send(int method, String tag, String path, @Nullable Map<String, String> params,
              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        if (mContext == null) {
            // Nothing can be addressed before the application has given its context
            errorListener.onErrorResponse(new VolleyError("Api has no context"));
            return;
        }
        // The path is appended as is, so api_url must end with '/': an api_url ending in "/v1/"
        // plus "dvr/12" gives ".../v1/dvr/12".
        String url = mContext.getString(R.string.api_url) + path;
        // DELETE with parameters also sends them in the query string. Clearing params makes sure
        // no GET or DELETE carries a body.
        if (method != Request.Method.POST && params != null) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // appendQueryParameter percent-encodes both name and value.
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
            url = builder.build().toString();
            params = null;
        }

        // Headers are fixed when the request is queued, so a key changed later does not affect
        // requests already waiting.
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        if (!TextUtils.isEmpty(mApiAuthKey)) {
            headers.put("X-Api-Key", mApiAuthKey);
        }
        // When no id can be found, the header is left out.
        String deviceId = getDeviceId();
        if (deviceId != null) {
            headers.put("X-Device-Id", deviceId);
        }

        JsonBodyRequest request = new JsonBodyRequest(method, url, params, headers, listener, errorListener);
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    /**
     * The id the device notifier reports, so that the server sees one device id.
     */
    private String getDeviceId() {
        // A failed lookup leaves the id null and is tried again on the next send.
        if (mDeviceId == null) {
            try {
                mDeviceId = new DeviceNotifier(mContext).getDeviceId();
            } catch (RuntimeException e) {
                Log.e(TAG, "No device id: " + e.toString());
            }
        }
        return mDeviceId;
    }

    /**
     * Builds parameters from name/value pairs; null values are sent empty.
     */
    private static Map<String, String> params(String... namesAndValues) {
        Map<String, String> params = new LinkedHashMap<>();
        // An odd count drops the last name: params("a", "1", "b") gives {a=1}.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            // A repeated name keeps its first position but takes the last value.
            params.put(namesAndValues[i], namesAndValues[i + 1] == null ? "" : namesAndValues[i + 1]);
        }
        return params;
    }

    private static Map<String, String> page(int offset, int limit) {
        return params("offset", String.valueOf(offset), "limit", String.valueOf(limit));
    }

    /**
     * Network over HttpURLConnection that turns every HTTP answer, whatever its status, into a
     * response, so that error bodies reach the screens; only failures to connect or to read become
     * errors. Nothing is retried (a retried POST would be sent twice). Volley's own stacks are not
     * used: they link Apache HTTP classes, which the Robolectric host lacks.
     */
    static class AnswerNetwork implements Network {
        @Override
        public NetworkResponse performRequest(Request<?> request) throws VolleyError {
            // elapsedRealtime is monotonic, so a clock change during the request cannot skew the
            // timing.
            long start = SystemClock.elapsedRealtime();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
                connection.setConnectTimeout(request.getTimeoutMs());
                connection.setReadTimeout(request.getTimeoutMs());
                connection.setUseCaches(false);
                // Any method other than POST or DELETE goes out as GET.
                connection.setRequestMethod(request.getMethod() == Request.Method.POST ? "POST"
                        : request.getMethod() == Request.Method.DELETE ? "DELETE" : "GET");
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                byte[] body = request.getBody();
                // Volley returns no body when the parameters are null or empty, so only POSTs with
                // parameters write one.
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", request.getBodyContentType());
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();
                }

                int status = connection.getResponseCode();
                // Bodies of 4xx and 5xx answers come from the error stream. It is null when there
                // is none, which gives empty data.
                InputStream content = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                if (content != null) {
                    byte[] buffer = new byte[4096];
                    for (int count; (count = content.read(buffer)) != -1; ) {
                        data.write(buffer, 0, count);
                    }
                    content.close();
                }
                List<Header> headers = new ArrayList<>();
                for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                    // HttpURLConnection lists the status line under a null key; it is not a
                    // header.
                    if (field.getKey() != null) {
                        for (String value : field.getValue()) {
                            headers.add(new Header(field.getKey(), value));
                        }
                    }
                }
                return new NetworkResponse(status, data.toByteArray(), false, SystemClock.elapsedRealtime() - start, headers);
            } catch (SocketTimeoutException e) {
                throw new TimeoutError();
            } catch (IOException e) {
                throw new NoConnectionError(e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Request whose answer is the JSON body of any HTTP status, handed to the success listener;
     * only network failures and bodies that are not JSON reach the error listener. Answers are
     * not cached.
     */
    static class JsonBodyRequest extends Request<JSONObject> {
        private final Response.Listener<JSONObject> mListener;
        private final Map<String, String> mParams;
        private final Map<String, String> mHeaders;

        JsonBodyRequest(int method, String url, @Nullable Map<String, String> params, Map<String, String> headers,
                        Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            mListener = listener;
            mParams = params;
            mHeaders = headers;
            // 15 s timeout, no retries and backoff 1: each request is tried exactly once.
            setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
            setShouldCache(false);
        }

        @Override
        public Map<String, String> getHeaders() {
            return mHeaders;
        }

        @Override
        protected Map<String, String> getParams() {
            return mParams;
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                // The charset comes from Content-Type and defaults to UTF-8.
                String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                // A null cache entry, as answers are never cached.
                return Response.success(new JSONObject(body), null);
            } catch (UnsupportedEncodingException | JSONException e) {
                // Any body that is not a JSON object, an empty one included, reaches the error
                // listener as a ParseError.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(JSONObject response) {
            mListener.onResponse(response);
        }
    }
}
