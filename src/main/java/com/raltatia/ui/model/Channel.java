/*
 * Serializable description of one TV channel. It holds number and name, stream and image URLs,
 * genre, a set of feature flags, membership and preview settings, and the event now airing. Most
 * members are plain accessors. The logic sits in the number formatting, the URI conversion, the
 * check that the stored event covers the present moment, and the validation of the stretching mode
 * against three constants. getCurrentEvent relies on hasCurrentEvent, so an event stored by
 * setCurrentEvent is returned only while it is on air.
 */
package com.raltatia.ui.model;

import android.support.annotation.Nullable;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

public class Channel implements Serializable {

    /**
     * setStretching compares against these exact strings, case included.
     */
    public static final String CHANNEL_STRETCHING_UNIFORM = "uniform";
    public static final String CHANNEL_STRETCHING_EXACT_FIT = "exactfit";
    public static final String CHANNEL_STRETCHING_NONE = "none";

    private int number;
    private String name;
    private int id;
    private String url;
    private String imageUrl;
    private String genre;
    private boolean live = false;
    private boolean isHd = false;
    private boolean isAdult = false;
    private boolean isCatchUpTv = false;
    private boolean isTvEverywhere = false;
    private String tveUrl;
    private String tveProgramId;
    private boolean isSling = false;
    private boolean isRadio = false;
    private boolean isPremium = false;
    /**
     * Stays uniform until setStretching stores another accepted value.
     */
    private String stretching = CHANNEL_STRETCHING_UNIFORM;
    private boolean omniverse = false;
    private boolean dvr = false;

    private boolean peer5 = false;
    private boolean freePreview = false;
    /**
     * Starts at 0, unlike requiredMembershipTimeout below at 3600; neither setter checks the range
     * of its value.
     */
    private int freePreviewTimeout = 0;
    private boolean requiredMembership = false;
    private String requiredMembershipInfo;
    private int requiredMembershipTimeout = 3600;
    private String requiredMembershipTitle;

    /**
     * Stays stored after the event ends; getCurrentEvent filters it by time on each read.
     */
    private Event currentEvent;

    public Channel(int number, String name) {
        this.number = number;
        this.name = name;
    }

    /**
     * Fields not assigned here keep their declared defaults in the copy. currentEvent is shared by
     * reference, so both channels see the same Event object.
     */
    public Channel(Channel channel) {
        this.number = channel.number;
        this.name = channel.name;
        this.id = channel.id;
        this.url = channel.url;
        this.imageUrl = channel.imageUrl;
        this.live = channel.live;
        this.currentEvent = channel.currentEvent;
        this.isHd = channel.isHd;
        this.isAdult = channel.isAdult;
        this.isCatchUpTv = channel.isCatchUpTv;
        this.isTvEverywhere = channel.isTvEverywhere;
        this.tveUrl = channel.tveUrl;
        this.tveProgramId = channel.tveProgramId;
        this.isSling = channel.isSling;
        this.isRadio = channel.isRadio;
        this.isPremium = channel.isPremium;
        this.genre = channel.genre;
        this.stretching = channel.stretching;
    }

    public int getNumber() {
        return number;
    }

    public String getFormattedNumber() {
        // Zero-pads to at least three digits: 7 becomes "007" and 42 becomes "042", while 1234
        // stays "1234".
        return String.format("%03d", this.getNumber());
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Returns null on a malformed or missing URL, so callers must check the result.
     */
    public URI getImageURI() {
        // new URI(null) throws NullPointerException, which is why that exception is caught
        // alongside the syntax error.
        try {
            return new URI(getImageUrl());
        } catch (URISyntaxException | NullPointerException e) {
            return null;
        }
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public boolean isHd() {
        return isHd;
    }

    public void setIsHd(boolean isHd) {
        this.isHd = isHd;
    }

    public boolean isAdult() {
        return isAdult;
    }

    public void setIsAdult(boolean isAdult) {
        this.isAdult = isAdult;
    }

    public boolean isCatchUpTv() {
        return isCatchUpTv;
    }

    public void setIsCatchUpTv(boolean isCatchUpTv) {
        this.isCatchUpTv = isCatchUpTv;
    }

    public boolean isTvEverywhere() {
        return isTvEverywhere;
    }

    public void setIsTvEverywhere(boolean isTvEverywhere) {
        this.isTvEverywhere = isTvEverywhere;
    }

    public String getTveUrl() {
        return tveUrl;
    }

    public void setTveUrl(String tveUrl) {
        this.tveUrl = tveUrl;
    }

    public String getTveProgramId() {
        return tveProgramId;
    }

    public void setTveProgramId(String tveProgramId) {
        this.tveProgramId = tveProgramId;
    }

    public boolean isSling() {
        return isSling;
    }

    public void setIsSling(boolean isSling) {
        this.isSling = isSling;
    }

    @Nullable
    public Event getCurrentEvent() {
        // Delegates the time check, so an ended or future event reads as null while it is still
        // stored.
        if (this.hasCurrentEvent()) {
            return currentEvent;
        } else {
            return null;
        }
    }

    public void setCurrentEvent(@Nullable Event event) {
        currentEvent = event;
    }

    public boolean hasCurrentEvent() {
        if (this.currentEvent == null) {
            return false;
        }

        // One Date is read, so both bounds compare against the same instant.
        Date date = new Date();
        // Start and duration are scaled from seconds to milliseconds before the comparison with
        // Date.getTime(). The 1000L literal makes each product a long, and both ends are
        // inclusive. Example: start 1000 with duration 60 matches from 1,000,000 ms through
        // 1,060,000 ms.
        if (this.currentEvent.getStart() * 1000L <= date.getTime() &&
                date.getTime() <= (this.currentEvent.getStart() + this.currentEvent.getDuration()) * 1000L) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isRadio() {
        return isRadio;
    }

    public void setIsRadio(boolean isRadio) {
        this.isRadio = isRadio;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public void setIsPremium(boolean isPremium) {
        this.isPremium = isPremium;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getStretching() {
        return stretching;
    }

    public void setStretching(String stretching) {
        // Matching is exact and case-sensitive: "exactfit" is kept, but "ExactFit" or "fill" is
        // stored as uniform.
        if (stretching.equals(CHANNEL_STRETCHING_UNIFORM)
                || stretching.equals(CHANNEL_STRETCHING_EXACT_FIT)
                || stretching.equals(CHANNEL_STRETCHING_NONE)) {
            this.stretching = stretching;
        } else {
            this.stretching = CHANNEL_STRETCHING_UNIFORM; // fallback to the default uniform stretching
        }
    }

    public boolean isOmniverse() {
        return omniverse;
    }

    public void setOmniverse(boolean omniverse) {
        this.omniverse = omniverse;
    }

    public boolean canDvr() {
        return dvr;
    }

    public void setDvr(boolean dvr) {
        this.dvr = dvr;
    }

    public boolean isRequiredMembership() {
        return requiredMembership;
    }

    public void setRequiredMembership(boolean requiredMembership) {
        this.requiredMembership = requiredMembership;
    }

    public String getRequiredMembershipInfo() {
        return requiredMembershipInfo;
    }

    public void setRequiredMembershipInfo(String requiredMembershipInfo) {
        this.requiredMembershipInfo = requiredMembershipInfo;
    }

    public int getRequiredMembershipTimeout() {
        return requiredMembershipTimeout;
    }

    public void setRequiredMembershipTimeout(int requiredMembershipTimeout) {
        this.requiredMembershipTimeout = requiredMembershipTimeout;
    }

    public String getRequiredMembershipTitle() {
        return requiredMembershipTitle;
    }

    public void setRequiredMembershipTitle(String requiredMembershipTitle) {
        this.requiredMembershipTitle = requiredMembershipTitle;
    }

    public boolean isPeer5() {
        return peer5;
    }

    public void setPeer5(boolean peer5) {
        this.peer5 = peer5;
    }

    public boolean isFreePreview() {
        return freePreview;
    }

    public void setFreePreview(boolean freePreview) {
        this.freePreview = freePreview;
    }

    public int getFreePreviewTimeout() {
        return freePreviewTimeout;
    }

    public void setFreePreviewTimeout(int freePreviewTimeout) {
        this.freePreviewTimeout = freePreviewTimeout;
    }
}
