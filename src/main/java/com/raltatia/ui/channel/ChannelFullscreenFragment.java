/*
 * Runs full-screen channel playback and lays an overlay over it. The overlay holds channel and
 * event info, a subtitle track picker, subscription and membership panels, and Google Cast
 * controls. Swipes and taps read and change the current channel in the shared ChannelProvider;
 * changeChannel then asks the base class to load it and, in onLoaded, refreshes the overlay and
 * decides whether to start casting. For radio channels the current song comes from a CursorLoader
 * over the guide content provider. That loader is restarted by a local broadcast and on every
 * render, and the song is written back to the channel as its current event. The flag mHasError,
 * set by the error screens, decides whether the cast button shows, whether the overlay hides
 * itself and whether the subtitle button is offered.
 */
package com.raltatia.ui.channel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.MediaRouteButton;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.LoginActivity;
import com.raltatia.ui.activity.RegisterActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.guide.ChannelGuideContentProvider;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.TextTracksHelper;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.listener.OnChannelGuideRequestedListener;
import com.raltatia.ui.listener.OnChannelNumberRequestedListener;
import com.raltatia.ui.listener.OnCurrentEventListener;
import com.raltatia.ui.listener.OnSwipeTouchListener;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.ChannelProvider;
import com.raltatia.ui.model.Event;
import com.raltatia.ui.upgrade.ChoosePackageActivity;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own loader callback, and every restartLoader call here uses loader id 0, so
 * all of them replace the same radio song query.
 */
public class ChannelFullscreenFragment extends ChannelPlayerBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    private static final String TAG = ChannelFullscreenFragment.class.getName();

    /**
     * Shared singleton, read again inside each handler, so a handler always acts on whatever
     * channel is current when it runs rather than the one current when it was created.
     */
    private ChannelProvider mChannelProvider = ChannelProvider.getInstance();

    private LinearLayout mChannelInfo;
    /**
     * Auto-hide timer for the info overlay. doShowChannelInfo replaces it on each call and onStop
     * cancels it; it stays null for radio channels and while an error is shown.
     */
    private Timer mChannelInfoTimer;
    private TextView mChannelNumber;
    private TextView mChannelName;
    private TextView mEventName;
    private TextView mEventDescription;
    private TextView mEventStart;
    private TextView mEventEnd;
    private LinearLayout mEventTimeline;
    private FrameLayout mSubscrRequired;
    private TextView mSubscrRequiredTitle;
    private TextView mSubscrRequiredLine1;
    private TextView mSubscrRequiredLine2;
    private LinearLayout mSubscrRequiredActions;
    private Button mSubscrRequiredActionRegister;
    private Button mSubscrRequiredActionLogin;
    private Button mSubscrRequiredActionPurchase;
    private TextView mBuyThisMusic;
    private TextView mOmniverse;
    private ProgressBar mEventProgress;
    private OnChannelGuideRequestedListener mOnChannelGuideRequestedListener;
    /**
     * Null when Play services are unavailable or the cast manager could not be obtained;
     * mMediaRouteButton and mVideoCastConsumer are assigned only when it is non-null.
     */
    private VideoCastManager mCastManager;
    private VideoCastConsumerImpl mVideoCastConsumer;
    private MediaRouteButton mMediaRouteButton;
    /**
     * Media description last built for a cast. changeChannel writes it for the comparison with the
     * remote player, and each launchCast response writes it again before starting the controller.
     */
    private MediaInfo mMediaInfo;
    /**
     * Host activity kept from onAttach; it is the context for the cast toasts, the time format and
     * the cast controller activity.
     */
    private Activity activity;
    private LinearLayout pickSubtitles;
    private LinearLayout pickSubtitlesContainer;
    private ImageButton pickSubtitlesButton;
    private Button pickSubtitlesCloseButton;

    /**
     * Reloads the current song details when a push notification broadcast
     * reports that the song of the current radio channel has changed.
     */
    private BroadcastReceiver mRadioSongChanged = new BroadcastReceiver() {
        // Broadcasts arrive only while the receiver is registered, that is between onResume on a
        // radio channel and the next onPause.
        @Override
        public void onReceive(Context context, Intent intent) {
            // The loader restart below needs a live activity, so a broadcast that lands while the
            // activity is closing is dropped.
            if (mChannelActivity == null || mChannelActivity.isDestroyed() || mChannelActivity.isFinishing()) {
                return;
            }
            // A missing extra yields 0, and the check below requires a positive id, so such a
            // broadcast never matches a channel.
            int channel_id = intent.getIntExtra("channel_id", 0);
            Channel current = mChannelProvider.getCurrent();

            if (current == null) {
                return;
            }

            if (channel_id > 0 && channel_id == current.getId()) {
                Log.d(TAG, "restarting loader due to Push Notification broadcast");
                // Restarting loader 0 queries the song row again, and onLoadFinished then redraws
                // the title, description, image and buy button.
                getLoaderManager().restartLoader(0, null, ChannelFullscreenFragment.this);
            } else {
                Log.d(TAG, "ignoring Push Notification broadcast because it's for a different channel");
            }
        }
    };
    /**
     * Set by showErrorScreen, showSubscriptionErrorScreen and showRequiredMembershipScreen, and
     * cleared only by hideErrorLayoutElements.
     */
    private boolean mHasError = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mChannelNumberRequestedListener = (OnChannelNumberRequestedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnChannelNumberRequestedListener");
        }

        try {
            mOnChannelGuideRequestedListener = (OnChannelGuideRequestedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnChannelGuideRequestedListener");
        }

        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_channel_playback, container, false);

        // Init the castManager
        if (Utils.checkGooglePlayServices(mChannelActivity)) {
            try {
                mCastManager = VideoCastManager.getInstance();
            } catch (IllegalStateException e) {
                mCastManager = null;
            }
        } else {
            mCastManager = null;
        }

        if (mCastManager != null) {
            mMediaRouteButton = (MediaRouteButton) view.findViewById(R.id.media_route_button);
            mCastManager.addMediaRouterButton(mMediaRouteButton);

            // Consumer callbacks drive the cast button and start casting as soon as a receiver
            // session connects.
            mVideoCastConsumer = new VideoCastConsumerImpl() {

                @Override
                public void onCastAvailabilityChanged(boolean castPresent) {
                    Log.d(TAG, "onCastAvailabilityChanged: castPresent = " + castPresent);
                    // A present route is not enough: while an error screen is up, the button stays
                    // hidden.
                    mMediaRouteButton.setVisibility(castPresent && !mHasError ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
                    Log.d(TAG, "onApplicationConnected: " + sessionId);

                    // Any new session connection casts the current channel; launchCast fetches its
                    // stream URL first.
                    launchCast();
                }

                /**
                 * Connection has been temporarily suspended; let the user know.
                 */
                @Override
                public void onConnectionSuspended(int cause) {
                    Toast.makeText(activity, getString(R.string.connection_temp_lost), Toast.LENGTH_LONG).show();
                }

                /**
                 * Connection has been recovered after a temporary suspension; let the user know.
                 */
                @Override
                public void onConnectivityRecovered() {
                    Toast.makeText(activity, getString(R.string.connection_recovered), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onMediaLoadResult(int statusCode) {
                    super.onMediaLoadResult(statusCode); // result of load request

                    // A status of 0 is success in Cast status codes. Any other value means the
                    // receiver could not load the stream, so the whole session is dropped rather
                    // than left idle.
                    if (statusCode != 0) {
                        Log.e(TAG, "onMediaLoadResult: " + statusCode);

                        // Just end the session if we couldn't cast the stream
                        if (mCastManager != null) {
                            mCastManager.disconnect();
                        }
                    }
                }
            };

            // Registered once per view creation and removed in onDetach.
            mCastManager.addVideoCastConsumer(mVideoCastConsumer);
        }

        pickSubtitlesButton = (ImageButton) view.findViewById(R.id.subtitles_button);
        pickSubtitles = (LinearLayout) view.findViewById(R.id.pick_subtitles);
        pickSubtitlesContainer = (LinearLayout) view.findViewById(R.id.pick_subtitles_list);
        pickSubtitlesCloseButton = (Button) view.findViewById(R.id.pick_subtitles_close);

        // The picker list is rebuilt on each click, so it always reflects the player's current
        // tracks and their enabled state.
        pickSubtitlesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TextTracksHelper textTracksHelper = mSimpleExoPlayerControl.getTextTracksHelper();
                // The button is shown only when tracks exist, but tracks can disappear between
                // display and click, so the check is repeated.
                if (!textTracksHelper.hasTextTracks()) {
                    return;
                }

                if (mChannelActivity.isFinishing() || mChannelActivity.isDestroyed()) {
                    return;
                }

                LayoutInflater inflater = LayoutInflater.from(mChannelActivity);
                // Resolves the theme's selectableItemBackground so each row gets the standard
                // press feedback. The TypedArray must be recycled once the resource id is read.
                TypedArray a = mChannelActivity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.selectableItemBackground });
                int backgroundId = a.getResourceId(0, 0);
                a.recycle();

                // Without clearing, each click would append a second copy of every row.
                pickSubtitlesContainer.removeAllViews();

                // The first row turns subtitles off and is checked when no text track is enabled.
                final CheckedTextView disableView = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_single_choice, pickSubtitlesContainer, false);
                disableView.setBackgroundResource(backgroundId);
                disableView.setText(R.string.subtitles_disabled);
                disableView.setFocusable(true);
                disableView.setChecked(!textTracksHelper.textTracksEnabled());
                disableView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The rows are plain children of a LinearLayout, not a list with choice
                        // mode, so single choice is kept by unchecking every row and then checking
                        // the clicked one.
                        uncheckAllSubtitles();
                        textTracksHelper.disableTextTracks();
                        Channel channel = mChannelProvider.getCurrent();
                        if (channel != null && mChannelActivity != null && !mChannelActivity.isFinishing() && !mChannelActivity.isDestroyed()) {
                            // The per-channel stored status is cleared only for a known channel
                            // and a live activity; the tracks themselves are disabled regardless.
                            textTracksHelper.removeTextTrackAutoStatus(mChannelActivity, channel.getId());
                        }
                        disableView.setChecked(true);
                        updateSubtitleButton();
                    }
                });
                pickSubtitlesContainer.addView(disableView);

                // One row per track pair from the helper, each checked when that track is enabled,
                // so with two tracks the list has three rows including the disable row.
                for (Pair<Integer, Integer> track : textTracksHelper.getPairTrackList()) {
                    final CheckedTextView view = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_single_choice, pickSubtitlesContainer, false);
                    view.setBackgroundResource(backgroundId);
                    view.setText(textTracksHelper.getTrackName(track));
                    view.setFocusable(true);
                    view.setChecked(textTracksHelper.isTextTrackEnabled(track));
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            uncheckAllSubtitles();
                            textTracksHelper.enableTextTrack(track);
                            Channel channel = mChannelProvider.getCurrent();
                            if (channel != null && mChannelActivity != null && !mChannelActivity.isFinishing() && !mChannelActivity.isDestroyed()) {
                                // Enabling a track also stores it against the current channel id
                                // through the helper, under the same guard as the disable row.
                                textTracksHelper.saveTextTrackAutoStatus(mChannelActivity, channel.getId(), track);
                            }
                            view.setChecked(true);
                            updateSubtitleButton();
                        }
                    });
                    pickSubtitlesContainer.addView(view);
                }

                /**
                 * Hide the description of the event and the omniverse label if the
                 * subtitles list is displayed and the screen is less than 540dp
                 * high. Otherwise, the subtitles list may overflow.
                 */
                DisplayMetrics metrics = mChannelActivity.getResources().getDisplayMetrics();
                // Height in dp is pixels divided by density: 1080 px at density 2.0 gives 540 dp
                // and keeps the views, while 1080 px at 3.0 gives 360 dp and hides the description
                // and label.
                if (metrics.heightPixels / metrics.density < 540) {
                    mEventDescription.setVisibility(View.GONE);
                    mOmniverse.setVisibility(View.GONE);
                }

                pickSubtitles.setVisibility(View.VISIBLE);
                // Focus moves to the close button so remote or D-pad users can leave the picker at
                // once.
                pickSubtitlesCloseButton.requestFocus();
                // Shows the overlay around the picker. Its 5-second timer re-shows instead of
                // hiding while the picker is visible, so the overlay stays up for as long as the
                // picker is open.
                doShowChannelInfo();
            }
        });

        pickSubtitlesCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing also restores the views that were hidden for small screens.
                closePickSubstitles();
            }
        });

        return view;
    }

    /**
     * Casts every child to CheckedTextView; this holds because the picker container only ever
     * receives rows inflated from simple_list_item_single_choice.
     */
    private void uncheckAllSubtitles() {
        int count = pickSubtitlesContainer.getChildCount();
        for (int i = 0; i < count; ++i) {
            ((CheckedTextView) pickSubtitlesContainer.getChildAt(i)).setChecked(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mChannelInfo = (LinearLayout) view.findViewById(R.id.channel_info);
        mChannelNumber = (TextView) view.findViewById(R.id.channel_number);
        mChannelName = (TextView) view.findViewById(R.id.channel_name);
        mEventName = (TextView) view.findViewById(R.id.event_name);
        mEventDescription = (TextView) view.findViewById(R.id.event_description);
        mEventProgress = (ProgressBar) view.findViewById(R.id.event_progress);
        mEventStart = (TextView) view.findViewById(R.id.event_start);
        mEventEnd = (TextView) view.findViewById(R.id.event_end);
        mEventTimeline = (LinearLayout) view.findViewById(R.id.event_timeline);
        mBuyThisMusic = (TextView) view.findViewById(R.id.buy_this_music);
        mOmniverse = (TextView) view.findViewById(R.id.omniverse_notice);
        mSubscrRequired = (FrameLayout) view.findViewById(R.id.subscription_required);
        mSubscrRequiredTitle = (TextView) view.findViewById(R.id.subscription_required_title);
        mSubscrRequiredLine1 = (TextView) view.findViewById(R.id.subscription_required_line_1);
        mSubscrRequiredLine2 = (TextView) view.findViewById(R.id.subscription_required_line_2);
        mSubscrRequiredActions = (LinearLayout) view.findViewById(R.id.subscription_required_actions);
        mSubscrRequiredActionLogin = (Button) view.findViewById(R.id.subscription_required_actions_login);
        mSubscrRequiredActionRegister = (Button) view.findViewById(R.id.subscription_required_actions_register);
        mSubscrRequiredActionPurchase = (Button) view.findViewById(R.id.subscription_required_actions_purchase);

        RelativeLayout channelPlayerLayout = (RelativeLayout) view.findViewById(R.id.channel_player_container);
        // Gestures on the player container: horizontal swipes step through channels, an upward
        // swipe opens the guide and a single tap shows the overlay.
        channelPlayerLayout.setOnTouchListener(new OnSwipeTouchListener(mChannelActivity) {
            @Override
            public boolean onSwipeRight() {
                // TV Everywhere and Sling channels are handed to Utils to launch, without touching
                // the current channel or history. Any other channel is recorded in history, made
                // current and then loaded by changeChannel, in that order, so the load reads the
                // new current channel.
                Channel channel = mChannelProvider.next();
                if (channel.isTvEverywhere()) {
                    Utils.launchTvEverywhereChannel(mChannelActivity, channel);
                } else if (channel.isSling()) {
                    Utils.launchSlingChannel(mChannelActivity, channel);
                } else {
                    History.getInstance(mChannelActivity).setHistoryChannelId(channel.getId());
                    mChannelProvider.setCurrent(channel);
                    changeChannel();
                }

                return true;
            }

            @Override
            public boolean onSwipeLeft() {
                // Mirrors the right swipe, stepping to the previous channel instead of the next
                // one.
                Channel channel = mChannelProvider.previous();
                if (channel.isTvEverywhere()) {
                    Utils.launchTvEverywhereChannel(mChannelActivity, channel);
                } else if (channel.isSling()) {
                    Utils.launchSlingChannel(mChannelActivity, channel);
                } else {
                    History.getInstance(mChannelActivity).setHistoryChannelId(channel.getId());
                    mChannelProvider.setCurrent(channel);
                    changeChannel();
                }

                return true;
            }

            @Override
            public boolean onSwipeTop() {
                // The host activity decides how the guide is shown; each handler returns true to
                // mark the gesture as consumed.
                mOnChannelGuideRequestedListener.onChannelGuideRequested();

                return true;
            }

            @Override
            public void onSingleTapConfirmed() {
                // A tap reloads the current event from the API if the cached one is missing or
                // stale.
                showChannelInfo();
            }
        });

        // Acts only on a radio channel whose current event has a non-empty purchase URL, which
        // onLoadFinished stores from the song row.
        mBuyThisMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Channel currentChannel = mChannelProvider.getCurrent();

                if (currentChannel.isRadio()) {
                    Event currentEvent = currentChannel.getCurrentEvent();

                    if (currentEvent != null) {
                        String iTunesUrl = currentEvent.getPurchaseUrl();

                        if (iTunesUrl != null && !iTunesUrl.isEmpty()) {
                            // A value with neither an http nor an https scheme gets an http scheme
                            // prefixed, so Uri.parse yields a URI that ACTION_VIEW can open in a
                            // browser.
                            if (!iTunesUrl.startsWith("http://") && !iTunesUrl.startsWith("https://")) {
                                iTunesUrl = "http://" + iTunesUrl;
                            }

                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(iTunesUrl));
                            startActivity(browserIntent);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered only for radio channels. onPause unregisters it whatever the
        // current channel is, since it may have switched between radio and non-radio while the
        // fragment was resumed.
        if (mChannelProvider.getCurrent().isRadio()) {
            LocalBroadcastManager.getInstance(mChannelActivity).registerReceiver(mRadioSongChanged, new IntentFilter("com.raltatia.ui.service.RADIO_SONG_CHANGED"));
        }

        // Hidden on each resume; onLoadFinished shows it again only when the song row carries a
        // purchase URL.
        mBuyThisMusic.setVisibility(View.GONE);

        // Marks the player as the screen in History.
        History.getInstance(mChannelActivity).setHistoryChannelPlayer();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering a receiver that was never registered is harmless for
        // LocalBroadcastManager, which is why this runs unconditionally.
        LocalBroadcastManager.getInstance(mChannelActivity).unregisterReceiver(mRadioSongChanged);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops the pending auto-hide so its runOnUiThread call does not run against a stopped
        // screen.
        cancelChannelInfoTimer();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Balances the addVideoCastConsumer in onCreateView, so a detached fragment no longer gets
        // cast callbacks.
        if (mCastManager != null) {
            mCastManager.removeVideoCastConsumer(mVideoCastConsumer);
        }
    }

    @Override
    public void changeChannel() {
        // The subtitle button is hidden until the new stream's tracks are known; doShowChannelInfo
        // later calls updateSubtitleButton to show it again.
        pickSubtitlesButton.setVisibility(View.GONE);

        super.changeChannel(new ChannelActivity.OnLoadCompleteListener() {
            @Override
            public void onLoaded() {
                // Passing false skips the API fetch for the current event; a missing or stale
                // event is then drawn as "no information".
                showChannelInfo(false);

                // The size check guards the getCurrent calls below when the provider holds no
                // channels.
                if (mCastManager != null && mChannelProvider.getSize() > 0) {
                    // The cast button appears only with an available route, no error shown and a
                    // channel that does not require membership.
                    mMediaRouteButton.setVisibility(mCastManager.isAnyRouteAvailable() && !mHasError && !mChannelProvider.getCurrent().isRequiredMembership() ? View.VISIBLE : View.GONE);
                    if (mCastManager.isConnected()) {
                        try {
                            // When connected, casting starts if the receiver has no media loaded,
                            // if its media info is null, or if it is playing something other than
                            // this channel; otherwise the running cast is left alone.
                            if (mCastManager.isRemoteMediaLoaded()) {
                                // Prevent recasting of the same media, but prefer casting if any of the fields don't match

                                mMediaInfo = Utils.getChannelMediaInfo(mChannelProvider.getCurrent());

                                if (mMediaInfo != null) {
                                    MediaInfo remoteMediaInfo = mCastManager.getRemoteMediaInformation();
                                    if (remoteMediaInfo == null) {
                                        Log.i(TAG, "starting cast - connected, but getRemoteMediaInformation() returned null");
                                        launchCast();
                                    } else {
                                        // Both ids default to 0, so missing custom data or a
                                        // missing or non-integer channel_id key leaves 0 and the
                                        // JSONException is ignored.
                                        int remoteMediaChannelId = 0;
                                        int mediaInfoChannelId = 0;
                                        try {
                                            JSONObject remoteMediaInfoJson = remoteMediaInfo.getCustomData();
                                            if (remoteMediaInfoJson != null) {
                                                remoteMediaChannelId = remoteMediaInfoJson.getInt("channel_id");
                                            }
                                        } catch (JSONException e) {
                                            // do nothing
                                        }

                                        try {
                                            JSONObject mediaInfoJson = mMediaInfo.getCustomData();
                                            if (mediaInfoJson != null) {
                                                mediaInfoChannelId = mediaInfoJson.getInt("channel_id");
                                            }
                                        } catch (JSONException e) {
                                            // do nothing
                                        }

                                        // For example, if the remote and local ids are both 12
                                        // with equal stream and media types, nothing is recast. A
                                        // local id of 15, or a remote id of 0, starts a new cast.
                                        if (remoteMediaInfo.getStreamType() != mMediaInfo.getStreamType() ||
                                                remoteMediaInfo.getMetadata().getMediaType() != mMediaInfo.getMetadata().getMediaType() ||
                                                remoteMediaChannelId == 0 ||
                                                remoteMediaChannelId != mediaInfoChannelId
                                        ) {
                                            Log.i(TAG, "starting cast - connected, but remote media is different than current media");
                                            launchCast();
                                        } else {
                                            Log.i(TAG, "not starting cast - current media is already loaded on the remote player");
                                        }
                                    }
                                }
                            } else {
                                Log.i(TAG, "starting cast - connected, but no remote media is loaded");
                                launchCast();
                            }
                        } catch (TransientNetworkDisconnectionException e) {
                            Log.e(TAG, "TransientNetworkDisconnectionException thrown when trying to get remote media information", e);
                        } catch (NoConnectionException e) {
                            Log.e(TAG, "NoConnectionException thrown when trying to get remote media information", e);
                        }
                    }
                }
            }
        });

        // Hides the buy button straight away; for radio channels the loader result can show it
        // again.
        mBuyThisMusic.setVisibility(View.GONE);
    }

    @Override
    protected void hideErrorLayoutElements() {
        super.hideErrorLayoutElements();

        mHasError = false;

        mSubscrRequired.setVisibility(View.GONE);
        mSubscrRequiredTitle.setVisibility(View.GONE);
        mSubscrRequiredLine1.setVisibility(View.GONE);
        mSubscrRequiredLine2.setVisibility(View.GONE);
        mSubscrRequiredActions.setVisibility(View.GONE);
        mSubscrRequiredActionLogin.setVisibility(View.GONE);
        mSubscrRequiredActionRegister.setVisibility(View.GONE);
        mSubscrRequiredActionPurchase.setVisibility(View.GONE);
    }

    @Override
    protected void showErrorScreen(String message) {
        super.showErrorScreen(message);

        // Hide the Google Cast button and disconnect if casting
        if (mMediaRouteButton != null) {
            mMediaRouteButton.setVisibility(View.GONE);
        }
        if (mCastManager != null) {
            mCastManager.disconnect();
        }

        // The flag is set before showChannelInfo so doShowChannelInfo skips the auto-hide timer
        // and hides the subtitle button.
        mHasError = true;
        showChannelInfo(true);
    }

    @Override
    protected void showSubscriptionErrorScreen(String message, int availablePackages, final String preview_url) {
        if (isPickSubstitlesOpen()) {
            closePickSubstitles();
        }

        showErrorScreen(message);

        hideErrorLayoutElements();

        mHasError = true;
        mSubscrRequiredTitle.setText(message);
        // Logged-in users get one line pointing to the offers page. Guests get two lines plus
        // login and register buttons, with login taking focus.
        if (Api.getInstance(mChannelActivity).isLoggedIn()) {
            String register_url = "https://portal.example".replace("http://", "");
            register_url += "/offers";
            // The string resource is passed through Html.fromHtml so any markup in it, filled with
            // the offers address, is rendered rather than shown as tags.
            mSubscrRequiredLine1.setText(Html.fromHtml(String.format(getString(R.string.visit_purchase_package), register_url)));
            mSubscrRequiredLine1.setVisibility(View.VISIBLE);
        } else {
            mSubscrRequiredLine1.setText(String.format(getString(R.string.subscription_required_guest_login), getString(R.string.app_name)));
            mSubscrRequiredLine1.setVisibility(View.VISIBLE);
            mSubscrRequiredLine2.setText(String.format(getString(R.string.subscription_required_guest_register), getString(R.string.app_name)));
            mSubscrRequiredLine2.setVisibility(View.VISIBLE);
            mSubscrRequiredActionLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mChannelActivity, LoginActivity.class);
                    startActivity(i);
                }
            });
            mSubscrRequiredActionLogin.setVisibility(View.VISIBLE);
            mSubscrRequiredActionLogin.requestFocus();
            mSubscrRequiredActionRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mChannelActivity, RegisterActivity.class);
                    startActivity(i);
                }
            });
            mSubscrRequiredActionRegister.setVisibility(View.VISIBLE);
        }

        // The purchase action appears only for a positive package count. When it does, it takes
        // focus after the login button does, so purchase ends up focused.
        if (availablePackages > 0) {
            // The package chooser receives the current channel's id and name, read at click time.
            mSubscrRequiredActionPurchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mChannelActivity, ChoosePackageActivity.class);
                    Channel currentChannel = mChannelProvider.getCurrent();
                    i.putExtra("selected_channel_id", currentChannel.getId());
                    i.putExtra("selected_channel_name", currentChannel.getName());
                    startActivity(i);
                }
            });
            mSubscrRequiredActionPurchase.setVisibility(View.VISIBLE);
            mSubscrRequiredActionPurchase.requestFocus();
        }

        mSubscrRequiredActions.setVisibility(View.VISIBLE);
        mSubscrRequiredTitle.setVisibility(View.VISIBLE);
        mSubscrRequired.setVisibility(View.VISIBLE);

        // The preview URL is passed to the base class to play behind the panel.
        playPreviewStream(preview_url);
    }

    @Override
    protected void showRequiredMembershipScreen(String title, String message) {
        if (isPickSubstitlesOpen()) {
            closePickSubstitles();
        }

        hideChannelInfo();

        // Setting the flag keeps the cast button hidden on later cast availability changes and
        // stops the auto-hide timer if the overlay is shown again.
        mHasError = true;
        mSubscrRequiredTitle.setText(title);
        mSubscrRequiredTitle.setVisibility(View.VISIBLE);
        mSubscrRequiredLine1.setText(message);
        mSubscrRequiredLine1.setVisibility(View.VISIBLE);
        mSubscrRequiredLine2.setVisibility(View.GONE);
        mSubscrRequiredActionLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mChannelActivity, LoginActivity.class);
                startActivity(i);
            }
        });
        mSubscrRequiredActionLogin.setVisibility(View.VISIBLE);
        mSubscrRequiredActionLogin.requestFocus();
        mSubscrRequiredActionRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mChannelActivity, RegisterActivity.class);
                startActivity(i);
            }
        });
        mSubscrRequiredActionRegister.setVisibility(View.VISIBLE);
        mSubscrRequiredActionPurchase.setVisibility(View.GONE);
        mSubscrRequiredActions.setVisibility(View.VISIBLE);

        mSubscrRequired.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches fresh channel details from the API and starts the cast controller with the returned
     * stream URL. Radio and TV channels use different endpoints and JSON shapes.
     */
    private void launchCast() {
        Channel currentChannel = mChannelProvider.getCurrent();

        if (currentChannel == null) {
            return;
        }

        // The stream URL from the response is set on this Channel built from the current one, and
        // this object is what the media info is built from.
        final Channel channel = new Channel(currentChannel);

        Api api = Api.getInstance(mChannelActivity);

        if (channel.isRadio()) {
            api.getRadioChannel(channel.getId(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    int status;
                    try {
                        // The response body carries its own status field, and only 200 goes on; a
                        // parse error or any other status is logged and ends the attempt.
                        status = response.getInt("status");
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to load radio channel details from API: " + e.toString());
                        return;
                    }

                    if (status != HttpURLConnection.HTTP_OK) {
                        Log.e(TAG, "Failed to load radio channel details from API: received HTTP response code " + String.valueOf(status));
                        return;
                    }

                    JSONObject radio;
                    try {
                        radio = response.getJSONObject("radio");
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to load radio channel details from API: " + e.toString());
                        return;
                    }

                    String streamUrl;
                    try {
                        // Radio responses keep the stream URL at radio.stream.
                        streamUrl = radio.getString("stream");
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to load radio channel details from API: " + e.toString());
                        return;
                    }

                    channel.setUrl(streamUrl);

                    mMediaInfo = Utils.getChannelMediaInfo(channel);

                    if (mMediaInfo != null) {
                        // Opens the cast controller for this media, starting at position 0 with
                        // autoplay on.
                        mCastManager.startVideoCastControllerActivity(activity, mMediaInfo, 0, true);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failures are only logged; no retry is made and the user is not told.
                    Log.e(TAG, "Network error: " + error.toString());
                }
            });
        } else {
            api.getChannel(channel.getId(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    int status;
                    try {
                        status = response.getInt("status");
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to load channel details from API: " + e.toString());
                        return;
                    }

                    if (status != HttpURLConnection.HTTP_OK) {
                        Log.e(TAG, "Failed to load channel details from API: received HTTP response code " + String.valueOf(status));
                        return;
                    }

                    JSONObject responseChannel;
                    try {
                        responseChannel = response.getJSONObject("channel");
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to load channel details from API: " + e.toString());
                        return;
                    }

                    String url;
                    try {
                        // The multicast source is preferred; when that key is missing the hls
                        // source is used, and when both are missing the cast is abandoned.
                        url = responseChannel.getJSONObject("sources").getString("multicast");
                    } catch (JSONException e) {
                        try {
                            url = responseChannel.getJSONObject("sources").getString("hls");
                        } catch (JSONException e2) {
                            Log.e(TAG, "Failed to load channel details from API: " + e2.toString());
                            return;
                        }
                    }

                    channel.setUrl(url);

                    mMediaInfo = Utils.getChannelMediaInfo(channel);

                    if (mMediaInfo != null) {
                        mCastManager.startVideoCastControllerActivity(activity, mMediaInfo, 0, true);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Network error: " + error.toString());
                }
            });
        }
    }

    /**
     * Radio channels always show at once, since their info comes from the loader. A TV channel
     * with a missing or stale event and reloadEvent true waits for loadCurrentEvent before
     * showing; otherwise it shows whatever event is cached.
     */
    public void showChannelInfo(boolean reloadEvent) {
        final Channel channel = mChannelProvider.getCurrent();

        if (channel.isRadio()) {
            doShowChannelInfo();
        } else {
            Event event = channel.getCurrentEvent();

            if (event == null || !event.isCurrent()) {
                if (reloadEvent) {
                    Log.e(TAG, "Calling loadCurrentEvent from ChannelFullscreenFragment");
                    Api api = Api.getInstance(mChannelActivity);
                    api.loadCurrentEvent(channel, new OnCurrentEventListener() {
                        @Override
                        public void onCurrentEvent(Channel channel) {
                            doShowChannelInfo();
                        }
                    });
                } else {
                    doShowChannelInfo();
                }
            } else {
                doShowChannelInfo();
            }
        }
    }

    /**
     * The default reloads the event, as a user tap or the picker's timer would need.
     */
    public void showChannelInfo() {
        showChannelInfo(true);
    }

    /**
     * Draws the overlay and arms its timers. Only the channel info timer is kept in a field; the
     * 300 ms timer is independent.
     */
    private void doShowChannelInfo() {
        if (mChannelActivity == null || mChannelActivity.isDestroyed() || mChannelActivity.isFinishing()) {
            return;
        }

        // Cancelling first keeps at most one auto-hide timer running, so repeated taps restart the
        // 5-second countdown instead of stacking hides.
        cancelChannelInfoTimer();

        // Hide the requested channel number after 300 ms.
        final Timer timer = new Timer();
        // Timer tasks run on a background thread, so the view change is posted to the UI thread.
        // The task cancels its own Timer so the thread ends after this one run.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                mChannelActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRequestedChannel.setVisibility(View.GONE);
                    }
                });
            }
        }, 300);

        // Checked after the 300 ms timer is armed, so the requested number is hidden even when no
        // channel is current.
        Channel channel = mChannelProvider.getCurrent();

        if (channel == null) {
            return;
        }

        mChannelNumber.setText(channel.getFormattedNumber());
        mChannelName.setText(channel.getName());
        renderChannelInfo();
        mChannelInfo.setVisibility(View.VISIBLE);

        // Radio and error overlays get no timer and stay visible until something else hides them.
        if (!channel.isRadio() && !mHasError) {
            mChannelInfoTimer = new Timer();
            mChannelInfoTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mChannelActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the picker is open after 5 seconds, showChannelInfo runs again
                            // instead of hiding, which arms a new 5-second timer; the overlay thus
                            // stays up until the picker closes.
                            if (pickSubtitles.getVisibility() == View.VISIBLE) {
                                showChannelInfo();
                            } else {
                                hideChannelInfo();
                            }
                        }
                    });
                }
            }, 5000);
        }

        // During an error the subtitle button is hidden rather than refreshed.
        if (!mHasError) {
            updateSubtitleButton();
        } else {
            pickSubtitlesButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void updateSubtitleButton() {
        final TextTracksHelper textTracksHelper = mSimpleExoPlayerControl.getTextTracksHelper();
        if (textTracksHelper.hasTextTracks()) {
            if (textTracksHelper.textTracksEnabled()) {
                pickSubtitlesButton.setImageResource(R.drawable.ic_closed_caption_white_24dp);
            } else {
                pickSubtitlesButton.setImageResource(R.drawable.ic_closed_caption_grey);
            }
            pickSubtitlesButton.setVisibility(View.VISIBLE);
            if (pickSubtitles.getVisibility() == View.GONE) {
                pickSubtitlesButton.requestFocus();
            }
        } else {
            pickSubtitlesButton.setImageResource(R.drawable.ic_closed_caption_grey);
            pickSubtitlesButton.setVisibility(View.GONE);
        }
    }

    private void hideChannelInfo() {
        mChannelInfo.setVisibility(View.GONE);
    }

    /**
     * For radio, drawing restarts the song loader and hides the timeline; the loader result fills
     * in the text. For TV it draws the event times and progress from the cached event.
     */
    private void renderChannelInfo() {
        if (mChannelActivity == null || mChannelActivity.isDestroyed() || mChannelActivity.isFinishing()) {
            return;
        }

        Channel channel = mChannelProvider.getCurrent();

        if (channel == null) {
            return;
        }

        DisplayMetrics metrics = mChannelActivity.getResources().getDisplayMetrics();
        // Same dp conversion as in the subtitle click handler; the 540 dp threshold is compared
        // against it twice below.
        float dpHeight = metrics.heightPixels / metrics.density;

        if (channel.isRadio()) {
            getLoaderManager().restartLoader(0, null, this);
            mEventTimeline.setVisibility(View.GONE);
            mEventProgress.setVisibility(View.GONE);
        } else {
            mEventTimeline.setVisibility(View.VISIBLE);
            mEventProgress.setVisibility(View.VISIBLE);
            Event currentEvent = channel.getCurrentEvent();
            if (currentEvent == null || !currentEvent.isCurrent()) {
                renderUnknownChannelInfo();
            } else {
                java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                mEventName.setText(currentEvent.getName());
                if (currentEvent.getDescription() == null || currentEvent.getDescription().isEmpty()) {
                    mEventDescription.setVisibility(View.GONE);
                } else {
                    mEventDescription.setText(currentEvent.getDescription());

                    /**
                     * Hide the description if the subtitles list or an error is displayed and
                     * the screen is less than 540dp high. Otherwise, the subtitles list may overflow.
                     */
                    if (dpHeight < 540 && (isPickSubstitlesOpen() || mHasError)) {
                        mEventDescription.setVisibility(View.GONE);
                    } else {
                        mEventDescription.setVisibility(View.VISIBLE);
                    }
                }
                Date now = new Date();
                // Event start and duration are in seconds, so they are multiplied by 1000 for the
                // millisecond Date constructor.
                Date eventStart = new Date(currentEvent.getStart() * 1000L);
                Date eventEnd = new Date((currentEvent.getStart() + currentEvent.getDuration()) * 1000L);
                mEventStart.setText(df.format(eventStart.getTime()));
                mEventEnd.setText(df.format(eventEnd.getTime()));
                // Percent elapsed in integer arithmetic: an event starting at 1000 s, lasting 3600
                // s, viewed at 1900 s gives 900000 ms times 100 divided by 3600000 ms, which is
                // 25.
                mEventProgress.setProgress((int) Math.floor(((now.getTime() - eventStart.getTime()) * 100) / (eventEnd.getTime() - eventStart.getTime())));
            }
        }

        if (channel.isOmniverse()) {
            /**
             * Hide the label if the subtitles list or an error is displayed and the screen
             * is less than 540dp high. Otherwise, the subtitles list may overflow.
             */
            if (dpHeight < 540 && (isPickSubstitlesOpen() || mHasError)) {
                mOmniverse.setVisibility(View.GONE);
            } else {
                mOmniverse.setVisibility(View.VISIBLE);
            }
        } else {
            mOmniverse.setVisibility(View.GONE);
        }
    }

    /**
     * Used when a TV channel has no current event: placeholder name, no description and zeroed
     * times and progress.
     */
    private void renderUnknownChannelInfo() {
        if (mChannelActivity == null || mChannelActivity.isDestroyed() || mChannelActivity.isFinishing()) {
            return;
        }

        mEventName.setText(getResources().getString(R.string.no_information_available));
        mEventDescription.setVisibility(View.GONE);
        mEventTimeline.setVisibility(View.VISIBLE);

        mEventStart.setText("00:00");
        mEventEnd.setText("00:00");
        mEventProgress.setProgress(0);
    }

    /**
     * Nulling the field lets the next call tell that no timer is pending.
     */
    private void cancelChannelInfoTimer() {
        if (mChannelInfoTimer != null) {
            mChannelInfoTimer.cancel();
            mChannelInfoTimer = null;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {"id", "name", "img", "purchase_url", "description"};
        // The channel id is offset by 100000000 before being appended to the events URI, so
        // channel 42 queries row 100000042.
        int eventId = mChannelProvider.getCurrent().getId() + 100000000;

        return new CursorLoader(mChannelActivity, ContentUris.withAppendedId(ChannelGuideContentProvider.CONTENT_URI_EVENTS, eventId), projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Channel channel = mChannelProvider.getCurrent();

        // On an empty cursor moveToFirst returns false, and the count check below keeps the row
        // reads from running.
        cursor.moveToFirst();

        String imgUrl;

        // The radio image view is shown before the image loads; it keeps its previous drawable
        // until Glide delivers a new one.
        mRadioPlayer.setVisibility(View.VISIBLE);

        if (cursor.getCount() > 0) {
            // first row contains the current song
            String title = cursor.getString(1);

            mEventName.setText(title);
            String eventDescription = cursor.getString(4);
            if (eventDescription != null && !eventDescription.isEmpty()) {
                mEventDescription.setText(eventDescription);
                mEventDescription.setVisibility(View.VISIBLE);
            } else {
                mEventDescription.setVisibility(View.GONE);
            }

            imgUrl = cursor.getString(2);
            // A row without an image falls back to the channel's own image URL.
            if (imgUrl == null || imgUrl.isEmpty()) {
                // fallback to the generic channel image
                imgUrl = channel.getImageUrl();
            }

            Glide.with(mChannelActivity).load(imgUrl).into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    mRadioPlayer.setImageDrawable(resource);
                }
            });

            int eventId = cursor.getInt(0);

            // Store the current song as the current event of the channel.

            Event event = channel.getCurrentEvent();

            // An existing current event is reused and overwritten in place while it holds this
            // song. When the channel has none, or another song, a new one is built from this row's
            // id and title.
            if (event == null || event.getId() != eventId || !TextUtils.equals(event.getName(), title)) {
                event = new Event(eventId, title);
            }

            // Image, start, duration and purchase URL are written on every load, whether the event
            // is reused or new.
            event.setImageUrl(imgUrl);

            // Give the event 2 hours to exceed by
            event.setStart(Utils.getMinFromTs());
            // 7200 seconds is the 2-hour span given to the song.
            event.setDuration(7200);

            String iTunesUrl = cursor.getString(3);
            event.setPurchaseUrl(iTunesUrl);

            // The buy button takes focus only when the song offers a purchase URL.
            if (iTunesUrl != null && !iTunesUrl.isEmpty()) {
                mBuyThisMusic.setVisibility(View.VISIBLE);
                mBuyThisMusic.requestFocus();
            } else {
                mBuyThisMusic.setVisibility(View.GONE);
            }

            // Storing the event lets the buy button click find this song's purchase URL.
            channel.setCurrentEvent(event);
        } else {
            // otherwise fallback to the genre, or "No information available" if no genre is available
            String genre = channel.getGenre();

            if (genre == null || genre.isEmpty()) {
                mEventName.setText(getResources().getString(R.string.no_information_available));
            } else {
                mEventName.setText(genre);
            }

            mEventDescription.setVisibility(View.GONE);

            // fallback to the generic channel image
            imgUrl = channel.getImageUrl();
        }

        // Loads the chosen image into the radio player view: the row's image, or the channel image
        // when the row has none or the cursor is empty.
        Glide.with(mChannelActivity).load(imgUrl).into(new SimpleTarget<GlideDrawable>() {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                mRadioPlayer.setImageDrawable(resource);
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Any visibility other than GONE, INVISIBLE included, counts as open.
     */
    public boolean isPickSubstitlesOpen() {
        return pickSubtitles.getVisibility() != View.GONE;
    }

    /**
     * Hides the picker and undoes the small-screen hiding. The description is made visible in
     * every case, and the label only for omniverse channels.
     */
    public void closePickSubstitles() {
        pickSubtitles.setVisibility(View.GONE);
        mEventDescription.setVisibility(View.VISIBLE);
        Channel channel = mChannelProvider.getCurrent();
        if (channel != null && channel.isOmniverse()) {
            mOmniverse.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void handlePlayerTimeout() {
        if (isPickSubstitlesOpen()) {
            closePickSubstitles();
        }
        super.handlePlayerTimeout();
    }

    @Override
    protected void handlePlayerPaused() {
        if (isPickSubstitlesOpen()) {
            closePickSubstitles();
        }
        super.handlePlayerPaused();
    }
}
