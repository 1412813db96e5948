package com.raltatia.ui.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain holder for a subscription package (a group of channels) or a single-channel subscription,
 * with the channels shown for it. The name shadows java.lang.Package wherever it is imported.
 */
public class Package {

    /**
     * A new package counts as a group until setType says otherwise.
     */
    public enum Type {
        GROUP,
        CHANNEL
    }

    /**
     * Unit of the subscription length, e.g. MONTH with length 1 is one month.
     */
    public enum Period {
        DAY,
        MONTH
    }

    /**
     * Id, name, description, price and thumbnail stay zero or null until set.
     */
    private int id;
    private String name;
    private String description;
    private double price;
    private String thumb;
    private Type type = Type.GROUP;
    /**
     * Defaults kept when the server sends no "meta": not recurring, one month.
     */
    private boolean recurring = false;
    private Period period = Period.MONTH;
    /**
     * Number of periods the subscription lasts; DAY with 7 is seven days.
     */
    private int length = 1;
    private boolean hasSubscription = false;
    /**
     * Starts empty; callers fill the live list in place.
     */
    private final List<Channel> channels = new ArrayList<>();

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

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public boolean isRecurring() {
        return recurring;
    }

    public void setRecurring(boolean recurring) {
        this.recurring = recurring;
    }

    public Period getPeriod() {
        return period;
    }

    public void setPeriod(Period period) {
        this.period = period;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public boolean hasSubscription() {
        return hasSubscription;
    }

    public void setHasSubscription(boolean hasSubscription) {
        this.hasSubscription = hasSubscription;
    }

    /**
     * Returns the list itself, not a copy, so changes made by callers show up in this package.
     */
    public List<Channel> getChannels() {
        return channels;
    }
}
