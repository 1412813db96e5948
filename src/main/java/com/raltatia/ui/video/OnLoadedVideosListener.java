/*
 * Callback that receives one parsed page of videos after loading succeeds.
 */
package com.raltatia.ui.video;

import com.raltatia.ui.model.Video;

import java.util.List;

public interface OnLoadedVideosListener {
    void onLoaded(List<Video> videos);
}
