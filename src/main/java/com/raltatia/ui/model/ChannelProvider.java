/*
 * Process-wide registry of the channel lineup, with a cursor marking the current channel. add puts
 * each channel in an ordered list and in two SparseArray indexes, one by id and one by number,
 * which the lookup and setCurrent methods read. clear resets all of these together. next and
 * previous only look at neighbours, wrapping at both ends, without moving the cursor; setCurrent
 * moves it. The category and genre maps are sorted by key and filled through the maps their
 * getters return.
 */
package com.raltatia.ui.model;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ChannelProvider {
    private static ChannelProvider mInstance;
    private boolean socialBroadcasts = false;
    private final Map<String, ArrayList<Channel>> categories;
    private final Map<String, ArrayList<Channel>> genres;
    private final List<Channel> channels;
    private final SparseArray<Channel> channelsById;
    private final SparseArray<Channel> channelsByNumber;
    /**
     * Index into channels; setCurrent keeps it in range and clear resets it to 0.
     */
    private int currentIndex;

    private ChannelProvider() {
        currentIndex = 0;
        categories = new TreeMap<>();
        genres = new TreeMap<>();
        channels = new ArrayList<>();
        channelsById = new SparseArray<>();
        channelsByNumber = new SparseArray<>();
    }

    public synchronized static ChannelProvider getInstance() {
        if (mInstance == null) {
            mInstance = new ChannelProvider();
        }
        return mInstance;
    }

    public int getSize() {
        return channels.size();
    }

    public Channel next() {
        int nextIndex = currentIndex + 1;
        // Peeks without moving the cursor: on the last of 5 channels, index 5 wraps to 0. On an
        // empty list, get(0) throws IndexOutOfBoundsException.
        if (nextIndex >= channels.size()) {
            nextIndex = 0;
        }
        return channels.get(nextIndex);
    }

    public Channel previous() {
        int previousIndex = currentIndex - 1;
        // From index 0 this wraps to the last channel. With no channels it becomes -1, and get
        // throws.
        if (previousIndex < 0) {
            previousIndex = channels.size() - 1;
        }
        return channels.get(previousIndex);
    }

    public Channel setCurrent(int index) {
        if (index < 0 || index >= channels.size()) {
            throw new IndexOutOfBoundsException("Index does not exist");
        }
        currentIndex = index;
        return this.getCurrent();
    }

    public Channel setCurrent(Channel channel) {
        // indexOf relies on equals, which Channel does not override, so only the same instance
        // matches. An unknown channel gives -1, and setCurrent throws.
        return this.setCurrent(channels.indexOf(channel));
    }

    public Channel setCurrentById(int id) {
        return this.setCurrent(this.getById(id));
    }

    public Channel getCurrent() {
        return (channels.isEmpty() ? null : channels.get(currentIndex));
    }

    public List<Channel> getChannels() {
        // Returns the live list, so adding or removing through it bypasses the id and number
        // indexes.
        return channels;
    }

    public Map<String, ArrayList<Channel>> getCategories() {
        return categories;
    }

    public Map<String, ArrayList<Channel>> getGenres() {
        return genres;
    }

    public void add(Channel channel) {
        // A repeated id or number replaces the earlier entry in its SparseArray, while the list
        // keeps both channels.
        channels.add(channel);
        channelsById.put(channel.getId(), channel);
        channelsByNumber.put(channel.getNumber(), channel);
    }

    public boolean hasById(int id) {
        return channelsById.indexOfKey(id) > -1;
    }

    public Channel getById(int id) {
        if (!hasById(id)) {
            throw new IndexOutOfBoundsException("Channel ID " + id + " does not exist");
        }
        return channelsById.get(id);
    }

    public boolean hasByNumber(int number) {
        return channelsByNumber.indexOfKey(number) > -1;
    }

    public Channel getByNumber(int number) {
        if (!hasByNumber(number)) {
            throw new IndexOutOfBoundsException("Channel number " + number + " does not exist");
        }
        return channelsByNumber.get(number);
    }

    public void clear() {
        socialBroadcasts = false;
        currentIndex = 0;
        channels.clear();
        channelsById.clear();
        channelsByNumber.clear();
        categories.clear();
        genres.clear();
    }

    public boolean isSocialBroadcasts() {

        return socialBroadcasts;
    }

    public void setSocialBroadcasts(boolean socialBroadcasts) {
        this.socialBroadcasts = socialBroadcasts;
    }
}
