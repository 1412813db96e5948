package com.raltatia.ui.model;

import java.io.Serializable;

/**
 * Serializable model of a video library category or network; counts stay zero and the image null
 * when the response leaves them out.
 */
public class VideoCategory implements Serializable {
    private int id;
    private String name;
    private String imageUrl;
    private int videoCount;
    private int categoryCount;

    /**
     * Id and name are fixed here; the image and both counts come later through setters.
     */
    public VideoCategory(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    public int getCategoryCount() {
        return categoryCount;
    }

    public void setCategoryCount(int categoryCount) {
        this.categoryCount = categoryCount;
    }
}
