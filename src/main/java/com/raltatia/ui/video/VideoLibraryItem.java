/*
 * Pairs an object with an integer view type, one of the three constants, which the adapter reads
 * to pick a holder layout and cast the object.
 */
package com.raltatia.ui.video;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class VideoLibraryItem<T> {

    public static final int CATEGORY = 1;
    public static final int NETWORK = 2;
    public static final int VIDEO = 3;

    T object;
    int viewType;

    public VideoLibraryItem(T object, @ViewType int viewType) {
        this.object = object;
        this.viewType = viewType;
    }

    @Retention(
            RetentionPolicy.SOURCE)
    public @interface ViewType {

    }
}
