// Stand-in for the Cast Companion Library's VideoCastManager (not served): no cast route exists and nothing is connected until a test calls connectRoute(); media handed to startVideoCastControllerActivity is recorded as the remote media.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class VideoCastManager {
    private static VideoCastManager sInstance;

    private final List<VideoCastConsumerImpl> consumers = new ArrayList<>();
    private String routeName;
    private boolean connected;
    private MediaInfo remoteMediaInformation;

    private VideoCastManager() {
    }

    /**
     * applicationId is ignored here; the library uses it to pick the receiver application.
     */
    public static synchronized VideoCastManager initialize(Context context, String applicationId) {
        if (sInstance == null) {
            sInstance = new VideoCastManager();
        }
        return sInstance;
    }

    public static VideoCastManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("No VideoCastManager instance was found, did you forget to initialize it?");
        }
        return sInstance;
    }

    /**
     * Test hook: a cast device named deviceName appears and the receiver application connects,
     * as if the user had picked it.
     */
    public void connectRoute(String deviceName) {
        boolean wasAvailable = isAnyRouteAvailable();
        routeName = deviceName;
        if (!wasAvailable) {
            for (VideoCastConsumerImpl consumer : new ArrayList<>(consumers)) {
                consumer.onCastAvailabilityChanged(true);
            }
        }
        connected = true;
        String sessionId = UUID.randomUUID().toString();
        for (VideoCastConsumerImpl consumer : new ArrayList<>(consumers)) {
            consumer.onApplicationConnected(new ApplicationMetadata(), sessionId, true);
        }
    }

    /**
     * Route discovery needs no visible screen here, so the UI counter changes nothing.
     */
    public void incrementUiCounter() {
    }

    public void decrementUiCounter() {
    }

    /**
     * The button shows no route chooser; a route is picked with connectRoute().
     */
    public void addMediaRouterButton(MediaRouteButton button) {
    }

    public void addVideoCastConsumer(VideoCastConsumerImpl listener) {
        if (listener != null && !consumers.contains(listener)) {
            consumers.add(listener);
        }
    }

    public void removeVideoCastConsumer(VideoCastConsumerImpl listener) {
        consumers.remove(listener);
    }

    public boolean isAnyRouteAvailable() {
        return routeName != null;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isRemoteMediaLoaded() throws TransientNetworkDisconnectionException, NoConnectionException {
        return getRemoteMediaInformation() != null;
    }

    public MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException {
        if (!connected) {
            throw new NoConnectionException();
        }
        return remoteMediaInformation;
    }

    /**
     * There is no controller screen: the media is loaded on the connected device at once (nothing
     * happens without a connection) and the load result (0, success) is reported to the consumers.
     */
    public void startVideoCastControllerActivity(Context context, MediaInfo mediaInfo, int position, boolean shouldStart) {
        if (!connected) {
            return;
        }
        remoteMediaInformation = mediaInfo;
        for (VideoCastConsumerImpl consumer : new ArrayList<>(consumers)) {
            consumer.onMediaLoadResult(0);
        }
    }

    public void disconnect() {
        // Consumers are not told of the disconnection here, unlike the library, which calls their
        // onDisconnected().
        connected = false;
        remoteMediaInformation = null;
    }
}
