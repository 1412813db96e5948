/*
 * Remembers the last screen the user opened, together with the ids that screen needs, in a private
 * SharedPreferences file, and later reopens that screen. Each setHistory method writes the type
 * key and that screen's ids in one editor and applies the change asynchronously. redirectHistory
 * reads the type back, then starts the matching activity with extras taken from the stored keys. A
 * single shared instance comes from getInstance, and its redirect runs at most once. Keys not
 * written by the latest setter keep their older values, and only the type decides which of them
 * are read.
 */
package com.raltatia.ui.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.IntDef;

import com.raltatia.ui.channel.ChannelActivity;
import com.raltatia.ui.dvr.DvrLibraryActivity;
import com.raltatia.ui.dvr.DvrPlaybackActivity;
import com.raltatia.ui.model.DvrStatus;
import com.raltatia.ui.video.CategoryListingActivity;
import com.raltatia.ui.video.LatestEpisodesActivity;
import com.raltatia.ui.video.NetworkListingActivity;
import com.raltatia.ui.video.NetworksActivity;
import com.raltatia.ui.video.PopularContentActivity;
import com.raltatia.ui.video.TopLevelCategoriesActivity;
import com.raltatia.ui.video.VideoDetailsActivity;
import com.raltatia.ui.video.VideoPlaybackActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class History {
    /**
     * Name of the private preferences file that holds every key below.
     */
    public static final String HISTORY_PREFERENCES_FILE = "HistoryPreferences";
    /**
     * Holds one of the HISTORY_TYPE values. When it is absent, redirectHistory reads 0, which
     * matches no type, so nothing is restored.
     */
    public static final String HISTORY_PREFERENCES_TYPE = "history_type";
    public static final String HISTORY_PREFERENCES_CHANNEL_ID = "history_channel_id";
    /**
     * Shared by categories and networks. The network and episode setters store a network id under
     * this same key, and redirectHistory reads it back as a network id for those types.
     */
    public static final String HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID = "history_video_library_category_id";
    public static final String HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID = "history_video_library_video_id";
    public static final String HISTORY_PREFERENCES_VIDEO_LIBRARY_SEARCH_QUERY = "history_video_library_search_query";
    /**
     * Holds a string that redirectHistory passes to DvrStatus.valueOf, so it must be a name that
     * method accepts.
     */
    public static final String HISTORY_PREFERENCES_DVR_SELECTED_TAB = "history_dvr_selected_tab";
    public static final String HISTORY_PREFERENCES_DVR_SELECTED_ITEM_ID = "history_dvr_selected_item_id";

    /**
     * These values are compared only in redirectHistory and skip some numbers, so each one just
     * has to stay distinct. If a value is changed, a history already saved under the old number
     * falls to the default branch and is not restored.
     */
    public static final int HISTORY_TYPE_CHANNEL_GUIDE      = 257;
    public static final int HISTORY_TYPE_CHANNEL_LIST       = 258;
    public static final int HISTORY_TYPE_CHANNEL_PLAYER     = 259;
    public static final int HISTORY_TYPE_DVR                = 260;
    public static final int HISTORY_TYPE_DVR_ITEM_DETAILS   = 261;
    public static final int HISTORY_TYPE_DVR_ITEM_PLAYER    = 262;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_TOP_LEVEL_CATEGORIES = 263;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_SPECIFIC_CATEGORY = 264;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_NETWORKS = 265;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_SPECIFIC_NETWORK = 272;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_POPULAR_CONTENT = 273;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_LATEST_EPISODES = 274;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_ALL_VIDEOS = 276;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_ALL_EPISODES = 277;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_TAB_VIDEOS = 278;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_TAB_EPISODES = 279;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_EPISODES = 280;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_LATEST_EPISODES = 281;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_SEARCH_RESULTS = 288;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_PLAYER = 289;

    /**
     * Source-only annotation that lets lint check that an int marked with it is one of these
     * constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({HISTORY_TYPE_CHANNEL_GUIDE, HISTORY_TYPE_CHANNEL_LIST, HISTORY_TYPE_CHANNEL_PLAYER, HISTORY_TYPE_DVR, HISTORY_TYPE_DVR_ITEM_DETAILS, HISTORY_TYPE_DVR_ITEM_PLAYER, HISTORY_TYPE_VIDEO_LIBRARY_TOP_LEVEL_CATEGORIES, HISTORY_TYPE_VIDEO_LIBRARY_SPECIFIC_CATEGORY, HISTORY_TYPE_VIDEO_LIBRARY_NETWORKS, HISTORY_TYPE_VIDEO_LIBRARY_SPECIFIC_NETWORK, HISTORY_TYPE_VIDEO_LIBRARY_POPULAR_CONTENT, HISTORY_TYPE_VIDEO_LIBRARY_LATEST_EPISODES, HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_ALL_VIDEOS, HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_ALL_EPISODES, HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_TAB_VIDEOS, HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_TAB_EPISODES, HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_SEARCH_RESULTS, HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_PLAYER, HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_EPISODES, HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_LATEST_EPISODES})
    public @interface HistoryType {}

    /**
     * Created by the first getInstance call and reused after that.
     */
    private static History mInstance = null;
    /**
     * Context from the first getInstance call, used both to open the preferences and to start
     * activities. Later calls with another context do not replace it.
     */
    private Context mContext;
    /**
     * Loaded lazily by getPreferences and reused afterwards.
     */
    private SharedPreferences mSettings;
    /**
     * Makes redirectHistory act once for the life of the shared instance.
     */
    private boolean hasExecuted = false;

    private History(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so concurrent first calls create only one instance. The context argument is
     * ignored once an instance exists.
     */
    public static synchronized History getInstance(Context context) {
        if (mInstance == null)
            mInstance = new History(context);

        return mInstance;
    }

    /**
     * Writes only the type. The channel id and other keys keep their stored values.
     */
    public void setHistoryChannelGuide() {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_CHANNEL_GUIDE);
        editor.apply();
    }

    /**
     * Same as the guide setter; redirectHistory opens the list fragment of the same activity for
     * this type.
     */
    public void setHistoryChannelList() {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_CHANNEL_LIST);
        editor.apply();
    }

    /**
     * Only the type changes here. The channel id is stored separately through setHistoryChannelId.
     */
    public void setHistoryChannelPlayer() {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_CHANNEL_PLAYER);
        editor.apply();
    }

    /**
     * Kept apart from the type, so no type setter overwrites it and it survives a change of
     * screen.
     */
    public void setHistoryChannelId(int channelId) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_CHANNEL_ID, channelId);
        editor.apply();
    }

    /**
     * Returns 0 when no channel id has been saved.
     */
    public int getHistoryChannelId() {
        return getPreferences().getInt(HISTORY_PREFERENCES_CHANNEL_ID, 0);
    }

    /**
     * Needs no ids, so only the type is written.
     */
    public void setHistoryVideoLibraryTopLevelCategories() {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_TOP_LEVEL_CATEGORIES);
        editor.apply();
    }

    /**
     * Type and category id go through one editor and one apply, so a reader never sees the new
     * type paired with an old id.
     */
    public void setHistoryVideoLibrarySpecificCategory(int categoryId) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_SPECIFIC_CATEGORY);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, categoryId);
        editor.apply();
    }

    /**
     * Needs no ids, so only the type is written.
     */
    public void setHistoryVideoLibraryNetworks() {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_NETWORKS);
        editor.apply();
    }

    /**
     * The parameter is stored under the category key. redirectHistory reads that value back as a
     * network id and passes it to NetworkListingActivity as "category_id".
     */
    public void setHistoryVideoLibrarySpecificNetwork(int categoryId) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_SPECIFIC_NETWORK);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, categoryId);
        editor.apply();
    }

    /**
     * Needs no ids, so only the type is written.
     */
    public void setHistoryVideoLibraryPopularContent() {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_POPULAR_CONTENT);
        editor.apply();
    }

    /**
     * Needs no ids, so only the type is written.
     */
    public void setHistoryVideoLibraryLatestEpisodes() {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_LATEST_EPISODES);
        editor.apply();
    }

    /**
     * Both ids are written with the type. redirectHistory sends them to VideoDetailsActivity as
     * "video_id" and "category_id".
     */
    public void setHistoryVideoLibraryVideoDetailsAllVideos(int videoId, int categoryId) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_ALL_VIDEOS);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, videoId);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, categoryId);
        editor.apply();
    }

    /**
     * The network id is stored under the category key, and redirectHistory sends it as
     * "network_id" rather than "category_id".
     */
    public void setHistoryVideoLibraryVideoDetailsAllEpisodes(int videoId, int networkId) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_ALL_EPISODES);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, videoId);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, networkId);
        editor.apply();
    }

    /**
     * Same keys as the all-videos setter. Only the type differs, which makes redirectHistory add
     * "popular_tab".
     */
    public void setHistoryVideoLibraryVideoDetailsPopularTabVideos(int videoId, int categoryId) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_TAB_VIDEOS);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, videoId);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, categoryId);
        editor.apply();
    }

    /**
     * Same keys as the all-episodes setter. Only the type differs, which makes redirectHistory add
     * "popular_tab".
     */
    public void setHistoryVideoLibraryVideoDetailsPopularTabEpisodes(int videoId, int networkId) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_TAB_EPISODES);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, videoId);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, networkId);
        editor.apply();
    }

    /**
     * Writes only the video id. The category key keeps any earlier value, and this type never
     * reads it.
     */
    public void setHistoryVideoLibraryVideoDetailsPopularEpisodes(int videoId) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_EPISODES);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, videoId);
        editor.apply();
    }

    /**
     * Writes only the video id. redirectHistory marks the intent with "latest_episodes" for this
     * type.
     */
    public void setHistoryVideoLibraryVideoDetailsLatestEpisodes(int videoId) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_LATEST_EPISODES);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, videoId);
        editor.apply();
    }

    /**
     * The query is stored as a string. When the key is missing, redirectHistory falls back to "".
     */
    public void setHistoryVideoLibraryVideoDetailsSearchResults(int videoId, String searchQuery) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_SEARCH_RESULTS);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, videoId);
        editor.putString(HISTORY_PREFERENCES_VIDEO_LIBRARY_SEARCH_QUERY, searchQuery);
        editor.apply();
    }

    /**
     * Only the video id is needed to reopen the player.
     */
    public void setHistoryVideoLibraryPlayer(int videoId) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_PLAYER);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, videoId);
        editor.apply();
    }

    /**
     * The tab string is later passed to DvrStatus.valueOf, so it must be a name that method
     * accepts. The selected item id is left as it was.
     */
    public void setHistoryDvrLibrary(String tab) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_DVR);
        editor.putString(HISTORY_PREFERENCES_DVR_SELECTED_TAB, tab);
        editor.apply();
    }

    /**
     * Stores the item id. The tab key is left as it was and serves as the fallback when the stored
     * id is 0 or less.
     */
    public void setHistoryDvrLibraryItemDetails(int itemId) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_DVR_ITEM_DETAILS);
        editor.putInt(HISTORY_PREFERENCES_DVR_SELECTED_ITEM_ID, itemId);
        editor.apply();
    }

    /**
     * Shares the item id key with the details setter, so going from details to player keeps the
     * same id.
     */
    public void setHistoryDvrLibraryPlayer(int itemId) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_DVR_ITEM_PLAYER);
        editor.putInt(HISTORY_PREFERENCES_DVR_SELECTED_ITEM_ID, itemId);
        editor.apply();
    }

    /**
     * Removes only the type. The stored ids, query and tab remain, but without a type
     * redirectHistory reads 0 and returns false.
     */
    public void clearHistory() {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.remove(HISTORY_PREFERENCES_TYPE);
        editor.apply();
    }

    /**
     * Returns true when it has started an activity for the saved type. It returns false when it
     * has already run or when no known type is stored.
     */
    public boolean redirectHistory() {
        /* Don't try to redirect more than once per history instance */
        if (hasExecuted)
            return false;

        // Set before anything is read, so a second call returns false whatever the first one did.
        hasExecuted = true;

        // Reads 0 when nothing is stored, which reaches the default branch.
        int type = getPreferences().getInt(HISTORY_PREFERENCES_TYPE, 0);

        switch (type) {
            case HISTORY_TYPE_CHANNEL_GUIDE:
            case HISTORY_TYPE_CHANNEL_LIST: {
                // A saved guide opens the guide fragment, and a saved list opens the list.
                int redirectTo = type == HISTORY_TYPE_CHANNEL_GUIDE ? ChannelActivity.INITIAL_FRAGMENT_CHANNEL_GUIDE : ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST;
                Intent intent = new Intent(this.mContext, ChannelActivity.class);
                // ChannelActivity uses the "INITIAL_FRAGMENT" extra to choose which fragment it
                // opens first.
                intent.putExtra("INITIAL_FRAGMENT", redirectTo);
                this.mContext.startActivity(intent);
                return true;
            }

            case HISTORY_TYPE_CHANNEL_PLAYER: {
                // Opens the channel player fragment. The stored channel id is not added to this
                // intent and is read through getHistoryChannelId instead.
                Intent intent = new Intent(this.mContext, ChannelActivity.class);
                intent.putExtra("INITIAL_FRAGMENT", ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER);
                this.mContext.startActivity(intent);
                return true;
            }

            case HISTORY_TYPE_VIDEO_LIBRARY_TOP_LEVEL_CATEGORIES: {
                Intent intent = new Intent(this.mContext, TopLevelCategoriesActivity.class);
                this.mContext.startActivity(intent);
                return true;
            }

            case HISTORY_TYPE_VIDEO_LIBRARY_SPECIFIC_CATEGORY: {
                // Reads 0 when no category id was saved; that 0 is still sent as the extra.
                int categoryId = getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, 0);
                Intent intent = new Intent(this.mContext, CategoryListingActivity.class);
                intent.putExtra("category_id", categoryId);
                this.mContext.startActivity(intent);
                return true;
            }

            case HISTORY_TYPE_VIDEO_LIBRARY_NETWORKS: {
                Intent intent = new Intent(this.mContext, NetworksActivity.class);
                this.mContext.startActivity(intent);
                return true;
            }

            case HISTORY_TYPE_VIDEO_LIBRARY_SPECIFIC_NETWORK: {
                // Reads the value that setHistoryVideoLibrarySpecificNetwork stored under the
                // category key and sends it under "category_id".
                int networkId = getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, 0);
                Intent intent = new Intent(this.mContext, NetworkListingActivity.class);
                intent.putExtra("category_id", networkId);
                this.mContext.startActivity(intent);
                return true;
            }

            case HISTORY_TYPE_VIDEO_LIBRARY_POPULAR_CONTENT: {
                Intent intent = new Intent(this.mContext, PopularContentActivity.class);
                this.mContext.startActivity(intent);
                return true;
            }

            case HISTORY_TYPE_VIDEO_LIBRARY_LATEST_EPISODES: {
                Intent intent = new Intent(this.mContext, LatestEpisodesActivity.class);
                this.mContext.startActivity(intent);
                return true;
            }

            case HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_ALL_VIDEOS: {
                // Both ids come from keys written together by the matching setter, so they belong
                // to the same saved screen.
                int videoId = getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, 0);
                int categoryId = getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, 0);

                Intent intent = new Intent(this.mContext, VideoDetailsActivity.class);
                intent.putExtra("video_id", videoId);
                intent.putExtra("category_id", categoryId);
                this.mContext.startActivity(intent);
                return true;
            }

            case HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_ALL_EPISODES: {
                int videoId = getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, 0);
                int networkId = getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, 0);

                Intent intent = new Intent(this.mContext, VideoDetailsActivity.class);
                intent.putExtra("video_id", videoId);
                // Same activity as the all-videos case, but the stored id is sent as "network_id".
                intent.putExtra("network_id", networkId);
                this.mContext.startActivity(intent);
                return true;
            }

            case HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_TAB_VIDEOS: {
                int videoId = getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, 0);
                int categoryId = getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, 0);

                Intent intent = new Intent(this.mContext, VideoDetailsActivity.class);
                intent.putExtra("video_id", videoId);
                intent.putExtra("category_id", categoryId);
                // The "popular_tab" flag is the only thing that separates this intent from the
                // all-videos one.
                intent.putExtra("popular_tab", true);
                this.mContext.startActivity(intent);
                return true;
            }

            case HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_TAB_EPISODES: {
                int videoId = getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, 0);
                int networkId = getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, 0);

                Intent intent = new Intent(this.mContext, VideoDetailsActivity.class);
                intent.putExtra("video_id", videoId);
                intent.putExtra("network_id", networkId);
                // Like the all-episodes case, with "popular_tab" added.
                intent.putExtra("popular_tab", true);
                this.mContext.startActivity(intent);
                return true;
            }

            case HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_EPISODES: {
                int videoId = getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, 0);

                Intent intent = new Intent(this.mContext, VideoDetailsActivity.class);
                intent.putExtra("video_id", videoId);
                // Only the video id and the "popular_episodes" flag are sent; no category or
                // network extra is added.
                intent.putExtra("popular_episodes", true);
                this.mContext.startActivity(intent);
                return true;
            }

            case HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_LATEST_EPISODES: {
                int videoId = getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, 0);

                Intent intent = new Intent(this.mContext, VideoDetailsActivity.class);
                intent.putExtra("video_id", videoId);
                // Only the video id and the "latest_episodes" flag are sent.
                intent.putExtra("latest_episodes", true);
                this.mContext.startActivity(intent);
                return true;
            }

            case HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_SEARCH_RESULTS: {
                int videoId = getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, 0);
                // Falls back to "" when no query is stored.
                String searchQuery = getPreferences().getString(HISTORY_PREFERENCES_VIDEO_LIBRARY_SEARCH_QUERY, "");

                Intent intent = new Intent(this.mContext, VideoDetailsActivity.class);
                intent.putExtra("video_id", videoId);
                intent.putExtra("search_query", searchQuery);
                this.mContext.startActivity(intent);
                return true;
            }

            case HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_PLAYER: {
                // Reads 0 when no video id was saved; the player still starts with that id.
                int videoId = getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, 0);

                Intent intent = new Intent(this.mContext, VideoPlaybackActivity.class);
                intent.putExtra("video_id", videoId);
                this.mContext.startActivity(intent);
                return true;
            }

            case HISTORY_TYPE_DVR: {
                Intent intent = new Intent(this.mContext, DvrLibraryActivity.class);
                // Falls back to the name of DvrStatus.READY when no tab is stored.
                DvrStatus status = DvrStatus.valueOf(getPreferences().getString(HISTORY_PREFERENCES_DVR_SELECTED_TAB, DvrStatus.READY.toString()));
                intent.putExtra("selected_tab", status);

                this.mContext.startActivity(intent);
                return true;
            }

            case HISTORY_TYPE_DVR_ITEM_DETAILS: {
                Intent intent = new Intent(this.mContext, DvrLibraryActivity.class);
                int itemId = getPreferences().getInt(HISTORY_PREFERENCES_DVR_SELECTED_ITEM_ID, 0);
                // A positive stored id opens the library with that item selected. A missing id
                // reads 0 and falls back to opening the saved tab, as in the HISTORY_TYPE_DVR
                // case.
                if (itemId > 0) {
                    intent.putExtra("selected_dvr_item_id", itemId);
                    this.mContext.startActivity(intent);
                } else {
                    DvrStatus status = DvrStatus.valueOf(getPreferences().getString(HISTORY_PREFERENCES_DVR_SELECTED_TAB, DvrStatus.READY.toString()));
                    intent = new Intent(this.mContext, DvrLibraryActivity.class);
                    intent.putExtra("selected_tab", status);
                    this.mContext.startActivity(intent);
                }

                return true;
            }

            case HISTORY_TYPE_DVR_ITEM_PLAYER: {
                // Reads 0 when no item id was saved; that 0 is still passed as "dvr_item_id".
                int itemId = getPreferences().getInt(HISTORY_PREFERENCES_DVR_SELECTED_ITEM_ID, 0);
                Intent intent = new Intent(this.mContext, DvrPlaybackActivity.class);
                intent.putExtra("dvr_item_id", itemId);
                this.mContext.startActivity(intent);
                return true;
            }

            // Reached by 0, meaning no saved type, and by any number that is not one of the
            // constants above.
            default:
                return false;
        }
    }

    /**
     * Opens the private file on first use and caches it in mSettings for later calls.
     */
    private SharedPreferences getPreferences() {
        if (mSettings == null)
            mSettings = mContext.getSharedPreferences(HISTORY_PREFERENCES_FILE, Context.MODE_PRIVATE);

        return mSettings;
    }

    /**
     * Each call returns a fresh editor, and changes take effect only when the caller applies them.
     */
    private SharedPreferences.Editor getPreferencesEditor() {
        return getPreferences().edit();
    }
}
