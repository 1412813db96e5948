package com.raltatia.ui.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable model of one programme (guide event or radio song). Start and duration are in
 * seconds, start being a Unix timestamp.
 */
public class Event implements Serializable {
    private int id;
    private String name;
    private String description;
    private int start;
    private int duration;
    private String imageUrl;
    private String purchaseUrl;
    /**
     * Defaults apply until setters overwrite them: not pay-per-view, ticket held, no DVR request.
     */
    private boolean ppv = false;
    private boolean ticket = true;
    private EventDvrStatus dvrStatus = EventDvrStatus.NONE;

    /**
     * Id and name are fixed at construction; every other field has a setter.
     */
    public Event(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPurchaseUrl() {
        return purchaseUrl;
    }

    public void setPurchaseUrl(String purchaseUrl) {
        this.purchaseUrl = purchaseUrl;
    }

    public boolean isPpv() {
        return ppv;
    }

    public void setPpv(boolean ppv) {
        this.ppv = ppv;
    }

    public boolean hasTicket() {
        return ticket;
    }

    public void setTicket(boolean ticket) {
        this.ticket = ticket;
    }

    public EventDvrStatus getDvrStatus() {
        return dvrStatus;
    }

    public void setDvrStatus(EventDvrStatus dvrStatus) {
        this.dvrStatus = dvrStatus;
    }

    /**
     * True while the event is airing; both ends count as inside, as in Channel.hasCurrentEvent.
     */
    public boolean isCurrent() {
        long now = new Date().getTime();
        // The long factor turns seconds into milliseconds without int overflow, e.g. start
        // 1,700,000,000 gives 1,700,000,000,000 ms. At the exact end instant the event is still
        // current and not yet expired.
        return start * 1000L <= now && now <= (start + duration) * 1000L;
    }

    /**
     * True once the event's end lies in the past.
     */
    public boolean hasExpired() {
        // Strictly before now, so before its start an event is neither current nor expired.
        return (start + duration) * 1000L < new Date().getTime();
    }
}
