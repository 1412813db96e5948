package com.raltatia.ui.dvr;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the dvr plan limit and usage for the current user.
 */

public class DvrUsage {

    private static final String PREFERENCES_FILE = "DvrUsagePreferences";
    private static final String PREFERENCES_KEY_USED = "used";
    private static final String PREFERENCES_KEY_TOTAL = "total";

    /**
     * A total of -1 means the plan has no limit; it is also the value used when nothing has been
     * stored yet.
     */
    public static final int UNLIMITED = -1;

    private Context mContext;
    private int mUsed;
    private int mTotal = UNLIMITED;

    /**
     * One shared instance per process; the context passed on the first call is the one kept for
     * all later preference writes.
     */
    private static DvrUsage mInstance = null;

    private DvrUsage(Context context) {
        mContext = context;

        SharedPreferences settings = mContext.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        mUsed = settings.getInt(PREFERENCES_KEY_USED, 0);
        // Values are read once at construction; later changes made to the preferences file by
        // other code are not picked up.
        mTotal = settings.getInt(PREFERENCES_KEY_TOTAL, UNLIMITED);
    }

    public static synchronized DvrUsage getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DvrUsage(context);
        }

        return mInstance;
    }

    /**
     * Returns the total number of dvr items for this plan.
     * @return the total number of dvr items, or UNLIMITED.
     */
    public int getTotal() {
        return mTotal;
    }

    /**
     * Sets the total number of dvr items.
     * @param total reserved for a given plan.
     */
    public void setTotal(int total) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PREFERENCES_KEY_TOTAL, total);
        // apply writes asynchronously, but the in-memory value is updated right away so getters
        // reflect it immediately.
        editor.apply();
        mTotal = total;
    }

    /**
     * Returns the total number of dvr items that are used by the current user.
     * @return the total number of used dvr items.
     */
    public int getUsed() {
        return mUsed;
    }

    /**
     * Sets the total number of dvr items that has been used by the current user.
     * @param used reserved for a given plan.
     */
    public void setUsed(int used) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PREFERENCES_KEY_USED, used);
        editor.apply();
        mUsed = used;
    }

    /**
     * Returns the total number of dvr items that are still available for the current user.
     * @return the total number of dvr items that are still available.
     */
    public int getAvailable() {
        if (getTotal() == UNLIMITED) {
            return UNLIMITED;
        }
        // Clamped at zero so usage above the total never yields a negative count.
        return getTotal() > getUsed() ? getTotal() - getUsed() : 0;
    }

    /**
     * Checks if the total number of left dvr items is higher than zero or is UNLIMITED for the current user.
     * @return true if number of dvr that are still available is greater than zero or UNLIMITED.
     */
    public boolean hasDvrLeft() {
        // Equivalent to getAvailable() being UNLIMITED or greater than zero.
        return getTotal() == UNLIMITED || getTotal() > getUsed();
    }
}
