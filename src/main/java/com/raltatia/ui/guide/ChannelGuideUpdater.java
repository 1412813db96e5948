/*
 * A process-wide singleton that throttles guide syncs. shouldSync is true before the first sync
 * and again once an hour of SystemClock.elapsedRealtime has passed, and sync records the time and
 * starts ChannelGuideUpdaterService.
 */
package com.raltatia.ui.guide;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class ChannelGuideUpdater {

    private static ChannelGuideUpdater mInstance;

    private static final int TIMEOUT = 1000 * 60 * 60;

    private long mLastSynced = -1L;

    public static synchronized ChannelGuideUpdater getInstance() {
        if (mInstance == null) {
            mInstance = new ChannelGuideUpdater();
        }
        return mInstance;
    }

    public boolean shouldSync() {
        long now = SystemClock.elapsedRealtime();
        // Example: a last sync at 1,000,000 ms and now at 4,600,000 ms gives 4,600,000 - 3,600,000
        // = 1,000,000, so exactly one hour already counts as due.
        return (mLastSynced == -1L) || (mLastSynced <= now - TIMEOUT);
    }

    public void sync(Context context) {
        mLastSynced = SystemClock.elapsedRealtime();
        Intent intent = new Intent(context, ChannelGuideUpdaterService.class);
        context.startService(intent);
    }

}
