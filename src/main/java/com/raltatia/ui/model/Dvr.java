package com.raltatia.ui.model;

import java.io.Serializable;

/**
 * Serializable model of one DVR request: the recorded event, its channel, its status and, once
 * recorded, the playable video. Built field by field (see ApiHelper.getDvrFromJson).
 */
public class Dvr implements Serializable {
    /**
     * Event, channel, video and image stay null until set, so readers have to handle a DVR without
     * a video.
     */
    private Event event;
    private Channel channel;
    private Video video;
    private String imageUrl;
    /**
     * A new request starts as pending until the setter gives the server's status.
     */
    private DvrStatus status = DvrStatus.PENDING;

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public Video getVideo() {
        return video;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public DvrStatus getStatus() {
        return status;
    }

    public void setStatus(DvrStatus status) {
        this.status = status;
    }
}
