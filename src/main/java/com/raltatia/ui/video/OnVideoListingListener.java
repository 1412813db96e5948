/*
 * Contract for a video listing host: it exposes categories keyed by string, loaded and popular
 * videos and a total, and it loads video pages by offset and limit.
 */
package com.raltatia.ui.video;

import com.raltatia.ui.model.Video;
import com.raltatia.ui.model.VideoCategory;

import java.util.List;
import java.util.Map;

public interface OnVideoListingListener {
    Map<String, VideoCategory> getCategories();

    List<Video> getVideos();

    List<Video> getPopularVideos();

    int getTotalVideos();

    void loadVideos(final int offset, final int limit, final OnLoadedVideosListener listener);
}
