/*
 * Holds the data for one video as a serializable bean: identity and text fields, several URL
 * strings, a duration, a rating, pricing and access flags, a category and a list of annotations.
 * Most fields are read and written through plain getters and setters. Three methods derive values
 * instead: two parse the image and purchase strings into URI objects, and one formats the stored
 * duration as a clock string. The constructor sets only the id and name and starts an empty
 * annotation list, so every other field keeps its default until a setter runs.
 */
package com.raltatia.ui.model;

import android.support.annotation.Nullable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Video implements Serializable {
    private int id;
    private String name;
    private String description;
    private String owner;
    private String imageUrl;
    private String bigImageUrl;
    private String purchaseUrl;
    /**
     * Counted in seconds, since getDurationFormatted multiplies it by 1000 to get milliseconds.
     */
    private long duration;
    private String externalUrl;
    private int channelId;
    /**
     * May stay null; getUrl and setUrl carry the same nullability.
     */
    @Nullable
    private String url;
    private float rating;
    /**
     * Until a setter runs, these defaults hold: not pay-per-view, ticket held, price zero, not
     * premium, access granted and no ads.
     */
    private boolean ppv = false;
    private boolean ticket = true;
    private BigDecimal price = new BigDecimal(0);
    private VideoCategory videoCategory;
    private boolean isPremium = false;
    private boolean hasAccess = true;
    private boolean ads = false;
    /**
     * Starts as an empty list in the constructor. setAnnotations can replace it with any list, and
     * getAnnotations hands out this same list rather than a copy.
     */
    private List<Annotation> annotations;

    public Video(int id, String name) {
        this.id = id;
        this.name = name;
        this.annotations = new ArrayList<>();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getBigImageUrl() {
        return bigImageUrl;
    }

    public void setBigImageUrl(String bigImageUrl) {
        this.bigImageUrl = bigImageUrl;
    }

    /**
     * Returns null when the stored string is not a valid URI or is null.
     */
    @Nullable
    public URI getImageURI() {
        try {
            return new URI(getImageUrl());
        } catch (URISyntaxException | NullPointerException e) {
            return null;
        }
    }

    @Nullable
    public String getUrl() { return this.url; }

    public void setUrl(@Nullable String url) { this.url = url; }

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

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    /**
     * Parses a decimal string, so "4.99" keeps scale 2. A string that is not a valid decimal makes
     * BigDecimal throw NumberFormatException, and the old price stays in place.
     */
    public void setPrice(String value) {
        this.price = new BigDecimal(value);
    }

    public String getPurchaseUrl() {
        return purchaseUrl;
    }

    public void setPurchaseUrl(String purchaseUrl) {
        this.purchaseUrl = purchaseUrl;
    }

    /**
     * Bad syntax gives null; a null purchaseUrl throws.
     */
    @Nullable
    public URI getPurchaseURI() {
        try {
            return new URI(getPurchaseUrl());
        } catch (URISyntaxException e) {
            return null;
        }
    }

    public VideoCategory getCategory() {
        return videoCategory;
    }

    public void setCategory(VideoCategory category) {
        this.videoCategory = category;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Builds h:mm:ss when there is at least one hour and m:ss otherwise. For example, 3725 seconds
     * gives h=1, m=2, s=5 and "1:02:05", while 125 seconds gives "2:05".
     */
    public String getDurationFormatted() {
        long millis = duration * 1000;

        long h = TimeUnit.MILLISECONDS.toHours(millis);
        // Each unit is taken from what is left after removing the larger ones, so for a
        // non-negative duration the minutes and seconds stay within 0 to 59.
        long m = TimeUnit.MILLISECONDS.toMinutes(millis - TimeUnit.HOURS.toMillis(h));
        long s = TimeUnit.MILLISECONDS.toSeconds(millis - TimeUnit.HOURS.toMillis(h) - TimeUnit.MINUTES.toMillis(m));

        if (h > 0) {
            return String.format("%d:%02d:%02d", h,m,s);
        } else {
            return String.format("%d:%02d", m, s);
        }
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getExternalUrl() { return externalUrl; }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }

    public boolean hasAds() {
        return ads;
    }

    public void setAds(boolean ads) {
        this.ads = ads;
    }

    public List<Annotation> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<Annotation> annotations) {
        this.annotations = annotations;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public boolean hasAccess() { return hasAccess; }

    public void setAccess(boolean hasAccess) {
        this.hasAccess = hasAccess;
    }

    public boolean isPremium() { return isPremium; }

    public void setPremium(boolean premium) {
        isPremium = premium;
    }
}
