/*
 * Holds a list of recommendations fetched from the server through Api and lets callers step
 * forward and backward through it in a circle. refreshIfNeeded either answers at once from the
 * cached list or starts an asynchronous request. A successful response replaces items, resets the
 * cursor and the rotation interval, and then calls the listener. getNext and getPrevious move the
 * same currentIndex cursor.
 */
package com.raltatia.ui.backend;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.model.Recommendation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recommendations {
    private static final String TAG = Recommendations.class.getName();

    public interface RefreshedListener {
        void onRefresh(Recommendations recommendations);
    }

    private Api api;
    /**
     * Default used until a response supplies rotation_interval; this class only stores and returns
     * it.
     */
    private int rotationInterval = 30;
    private List<Recommendation> items;
    /**
     * Time in milliseconds of the last successful parse; -1 makes the first refreshIfNeeded always
     * fetch.
     */
    private long mLastRetrieved = -1;
    /**
     * -1 means nothing has been shown yet, so the first getNext lands on 0 and the first
     * getPrevious lands on the last item.
     */
    private int currentIndex = -1;

    public Recommendations(Context context) {
        api = Api.getInstance(context);
        items = new ArrayList<>();
    }

    public List<Recommendation> getItems() {
        return items;
    }

    public int getRotationInterval() {
        return rotationInterval;
    }

    /**
     * Advances the cursor and wraps past the end, so with 3 items index 2 becomes 0. With one item
     * already shown the index does not change, so null is returned unless sameAllowed is true. An
     * empty list also returns null.
     */
    public Recommendation getNext(boolean sameAllowed) {
        if (items.size() == 0) return null;
        int lastIndex = currentIndex;
        currentIndex++;
        if (currentIndex > items.size() - 1) currentIndex = 0;
        if (lastIndex == currentIndex && !sameAllowed) return null;
        return items.get(currentIndex);
    }

    public Recommendation getNext() {
        return getNext(false);
    }

    public Recommendation getPrevious(boolean sameAllowed) {
        if (items.size() == 0) return null;
        int lastIndex = currentIndex;
        currentIndex--;
        // Wraps below zero: from the initial -1 this gives -2, which becomes the last index.
        if (currentIndex < 0) currentIndex = items.size() - 1;
        if (lastIndex == currentIndex && !sameAllowed) return null;
        return items.get(currentIndex);
    }

    public Recommendation getPrevious() {
        return getPrevious(false);
    }

    public void refreshIfNeeded(RefreshedListener listener) {
        long currentTime = System.currentTimeMillis();
        // Cached data is reused if it was fetched within the last hour (1000*60*60 = 3,600,000
        // ms); in that case the listener runs synchronously on the caller's thread.
        if (mLastRetrieved > currentTime - 1000 * 60 * 60) {
            listener.onRefresh(this);
        } else {
            retrieveFromServer(listener);
        }
    }

    private void retrieveFromServer(final RefreshedListener listener) {
        // Items are collected in a separate list and swapped in only after every entry has parsed,
        // so a JSONException midway leaves the old items, index and timestamp untouched.
        final List<Recommendation> newItems = new ArrayList<>();
        api.getRecommendations(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("status") == 200) {
                        JSONArray array = response.getJSONArray("recommendations");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonRecommendation = array.getJSONObject(i);
                            Recommendation recommendation = new Recommendation();
                            recommendation.setCoverImage(jsonRecommendation.getString("cover_image"));
                            recommendation.setTextLarge(jsonRecommendation.getString("text_large"));
                            recommendation.setTextSmall(jsonRecommendation.getString("text_small"));
                            recommendation.setTextIcon(jsonRecommendation.getString("text_icon"));
                            recommendation.setActionTarget(jsonRecommendation.getString("action_target"));
                            recommendation.setActionId(jsonRecommendation.getInt("action_id"));
                            newItems.add(recommendation);
                        }
                        items = newItems;
                        mLastRetrieved = System.currentTimeMillis();
                        currentIndex = -1;
                        rotationInterval = response.getInt("rotation_interval");
                        listener.onRefresh(Recommendations.this);
                    } else {
                        // A non-200 status, a parse error or a network error is only logged. The
                        // listener is not called and the cached state stays as it was.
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
