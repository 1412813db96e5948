/*
 * Singleton registry of Dvr requests, keyed by the id of each request's event. The map is static
 * and insertion-ordered, so it iterates in the order requests were first added.
 */
package com.raltatia.ui.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class DvrProvider {
    private static DvrProvider mInstance;
    private static Map<Integer, Dvr> mDvrRequests = new LinkedHashMap<>();

    private DvrProvider() {
    }

    public synchronized static DvrProvider getInstance() {
        if (mInstance == null) {
            mInstance = new DvrProvider();
        }
        return mInstance;
    }

    public Map<Integer, Dvr> getRequests() {
        return mDvrRequests;
    }

    public void setRequest(Dvr request) {
        // Re-adding a request for the same event id replaces the value but keeps its original
        // iteration position.
        mDvrRequests.put(request.getEvent().getId(), request);
    }

    public Dvr getRequestById(int id) {
        return mDvrRequests.get(id);
    }

    public void removeRequestById(int id) {
        if (getRequestById(id) != null) {
            mDvrRequests.remove(id);
        }
    }

    public void clear() {
        mDvrRequests.clear();
    }

    public int getRequestsCount() {
        return mDvrRequests.size();
    }
}
