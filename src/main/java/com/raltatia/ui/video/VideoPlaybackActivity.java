/*
 * Plays one video in a full-screen activity through an ExoPlayer HLS pipeline. The video comes
 * from the launching intent, either as a serialized object or as an id whose details are fetched
 * from the server; when neither gives a playable item, the activity goes to the top-level
 * categories screen. Each onResume rebuilds the player through initialiseVideo and
 * onVideoAvailable, and onPause releases it and cancels pending requests, retries, timers and
 * receivers, so the player field is null between a pause and the next resume. Player errors follow
 * a retry ladder: quick re-prepares of the same source first, then server reloads with growing
 * delays and an error report. A connected cast session can take over playback, and audio focus and
 * the noisy-audio broadcast control local play through the AudioFocusAwarePlayer callbacks.
 */
package com.raltatia.ui.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.MediaRouteButton;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.backend.Ads;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.raltatia.ui.helper.AudioFocusHelper;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.TextTracksHelper;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.model.Video;
import com.raltatia.ui.notify.PlaybackTimer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AudioFocusAwarePlayer. Its callbacks near the end of the class each check the player
 * for null, because the player exists only from onVideoAvailable until onPause or the next
 * rebuild.
 */
public class VideoPlaybackActivity extends BaseActivity implements AudioFocusHelper.AudioFocusAwarePlayer {
    private static final String TAG = VideoPlaybackActivity.class.getName();

    /**
     * Intent extra holding a numeric video id. It is read only when ARG_VIDEO is absent, and any
     * value of zero or less, including a missing extra that defaults to 0, sends the user to the
     * library instead.
     */
    public static final String ARG_VIDEO_ID = "video_id";
    /**
     * Intent extra holding a serialized Video. When present it takes priority, and no server
     * request is made.
     */
    public static final String ARG_VIDEO = "video";

    private CoordinatorLayout mControllerCoordinator;

    private PlayerView mPlayerView;
    /**
     * Created in onVideoAvailable and released and set to null in onPause and before each rebuild.
     * Code that runs from callbacks or delayed runnables checks it for null or relies on onPause
     * having removed those runnables.
     */
    private SimpleExoPlayer mSimpleExoPlayer;

    /**
     * Spinner shown on BUFFERING and on every player error, and hidden only when the player
     * reaches READY.
     */
    private ProgressBar mBuffering;
    private TextView mVideoName;
    private TextView mVideoDescription;

    /**
     * The controller's own duration text. Its content is copied into mExoDisplayedDuration on
     * every timeline and player state change.
     */
    private TextView mExoDuration;
    private TextView mExoDisplayedDuration;
    /**
     * Stub for the details panel. It is inflated in onCreate before the rating and duration views
     * are looked up, because those views live in the inflated layout.
     */
    private ViewStub mVideoDetails;
    private RatingBar mVideoRating;
    private TextView mVideoDuration;

    private MediaInfo mMediaInfo;
    private LinearLayout mInfoModeConfirm;
    private Button mInfoModeDismiss;

    private LinearLayout mAnnotationSong;
    private TextView mAnnotationSongTitle;
    /**
     * Cancelled and set to null in onPause, where its annotation view is also hidden.
     */
    private Timer mAnnotationSongTimer;

    private LinearLayout mAnnotationInfo;
    private TextView mAnnotationInfoTitle;
    /**
     * Cancelled and set to null in onPause, together with hiding the info annotation.
     */
    private Timer mAnnotationInfoTimer;

    private Video mSelectedVideo;
    private BroadcastReceiver mConnectivityChangeReceiver;

    /**
     * Counts consecutive player errors and is reset to 0 on READY or ENDED. A reload from the
     * server does not reset it, so the retry ladder continues across rebuilt players.
     */
    private int mVideoPlaybackErrorCounter = 0;
    /**
     * Backoff in milliseconds for server reloads. 0 means the reload phase has not started. It is
     * reset together with the error counter.
     */
    private int mVideoPlaybackErrorDelay = 0;
    /**
     * Built when the activity is constructed, so it posts to the main thread's looper. At most one
     * retry runnable is pending at a time, because each new one removes the previous one first.
     */
    private Handler mVideoPlaybackErrorHandler = new Handler();
    private Runnable mVideoPlaybackErrorRunnable;

    private VideoCastManager mCastManager;
    private VideoCastConsumerImpl mVideoCastConsumer;

    private MediaRouteButton mMediaRouteButton;

    private boolean mInfoModeActive = false;
    /**
     * True only after a disconnect broadcast reports no connectivity at all. While it is set,
     * player errors schedule no retry. It is cleared on reconnect and in onPause.
     */
    private boolean mIsNetworkDisconnected = false;
    /**
     * Result of the Play Services check made once in onCreate. It guards the cast UI counter calls
     * in onResume and onPause.
     */
    private boolean mIsCastEnabled;

    private Api mApi;

    private AudioFocusHelper mAudioFocusHelper;

    /**
     * The receiver is registered in both onCreate and onResume and unregistered in onStop. This
     * flag makes a repeated register or unregister a no-op.
     */
    private boolean mAudioNoisyReceiverRegistered = false;

    private static final String TAG_ADAPTIVE_MEDIA_SOURCE = "AdaptiveMediaSource";

    /**
     * Matches the system broadcast sent when audio output is about to move from headphones to the
     * speaker.
     */
    private static final IntentFilter AUDIO_NOISY_INTENT_FILTER =
            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    private TextTracksHelper textTracksHelper;
    private ImageButton pickSubtitlesButton;
    private LinearLayout pickSubtitles, pickSubtitlesContainer;
    private Button pickSubtitlesCloseButton;
    /**
     * Controller timeout saved when the subtitle picker opens and restored when it closes. The
     * initial 5000 ms is what close restores if the picker was never opened.
     */
    private int controllerShowTimeoutMs = 5000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_playback);

        mControllerCoordinator = findViewById(R.id.exo_controller_coordinator);

        mPlayerView = findViewById(R.id.simple_exoplayer_view);

        mBuffering = findViewById(R.id.buffering);

        mVideoName = findViewById(R.id.selected_video_name);
        mVideoDescription = findViewById(R.id.selected_video_description);

        mExoDuration = findViewById(R.id.exo_duration);
        mExoDisplayedDuration = findViewById(R.id.exo_displayed_duration);

        mVideoDetails = findViewById(R.id.selected_video_details);
        mVideoDetails.setLayoutResource(R.layout.exo_control_video_details);
        // The stub must be inflated before the next lookups. Before inflation, findViewById for
        // the rating and duration views would return null.
        mVideoDetails.inflate();

        mVideoRating = findViewById(R.id.selected_video_rating);
        mVideoDuration = findViewById(R.id.selected_video_duration);

        mInfoModeConfirm = findViewById(R.id.info_mode_confirm);
        mInfoModeDismiss = findViewById(R.id.info_mode_dismiss);

        mAnnotationSong = findViewById(R.id.annotation_song);
        mAnnotationSongTitle = findViewById(R.id.annotation_song_title);

        mAnnotationInfo = findViewById(R.id.annotation_info);
        mAnnotationInfoTitle = findViewById(R.id.annotation_info_title);

        // Checked only once here. onVideoAvailable repeats the check itself before fetching the
        // cast manager.
        mIsCastEnabled = Utils.checkGooglePlayServices(this);

        mMediaRouteButton = findViewById(R.id.media_route_button);

        // Keeps the display awake for as long as this window is shown, so long playback does not
        // dim the screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mAudioFocusHelper = new AudioFocusHelper(this, this);

        // The receiver goes on the application context. onStop must therefore unregister it
        // explicitly, and onResume registers it again.
        registerAudioNoisyReceiver();

        mApi = Api.getInstance(this);

        pickSubtitlesButton = findViewById(R.id.exo_subtitles_button);
        pickSubtitles = findViewById(R.id.exo_pick_subtitles);
        pickSubtitlesContainer = findViewById(R.id.exo_pick_subtitles_list);
        pickSubtitlesCloseButton = findViewById(R.id.exo_pick_subtitles_close);

        // The picker list is rebuilt from the current text tracks on each open: first a "disabled"
        // row, then one row per track. Single choice is kept by clearing every row before checking
        // the clicked one. When there are no text tracks, the container is not cleared, yet the
        // panel still opens.
        pickSubtitlesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (textTracksHelper.hasTextTracks()) {
                    LayoutInflater layoutInflater = LayoutInflater.from(VideoPlaybackActivity.this);

                    // Resolves the theme's selectable background, so rows show pressed and focused
                    // states. The TypedArray must be recycled, and a missing attribute yields 0,
                    // which clears the background.
                    TypedArray a = getTheme().obtainStyledAttributes(
                            new int[]{android.R.attr.selectableItemBackground});
                    int pickItemBackgroundResource = a.getResourceId(0, 0);
                    a.recycle();

                    pickSubtitlesContainer.removeAllViews();

                    // add subtitles disabled
                    final CheckedTextView disableView = (CheckedTextView)
                            layoutInflater.inflate(android.R.layout.simple_list_item_single_choice,
                                    pickSubtitlesContainer,
                                    false);
                    disableView.setBackgroundResource(pickItemBackgroundResource);
                    disableView.setText(R.string.subtitles_disabled);
                    disableView.setFocusable(true);
                    // The "disabled" row starts checked only when text tracks are currently off.
                    disableView.setChecked(!textTracksHelper.textTracksEnabled());
                    disableView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            uncheckAllSubtitles();
                            textTracksHelper.disableTextTracks();
                            disableView.setChecked(true);
                            updateSubtitleButton();
                        }
                    });
                    pickSubtitlesContainer.addView(disableView);


                    // add available subtitles
                    for (final Pair<Integer, Integer> track : textTracksHelper.getPairTrackList()) {
                        final CheckedTextView trackView = (CheckedTextView)
                                layoutInflater.inflate(android.R.layout.simple_list_item_single_choice,
                                    pickSubtitlesContainer,
                                    false);
                        trackView.setBackgroundResource(pickItemBackgroundResource);
                        trackView.setText(textTracksHelper.getTrackName(track));
                        trackView.setFocusable(true);
                        trackView.setChecked(textTracksHelper.isTextTrackEnabled(track));
                        trackView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                uncheckAllSubtitles();
                                textTracksHelper.enableTextTrack(track);
                                trackView.setChecked(true);
                                updateSubtitleButton();
                            }
                        });
                        pickSubtitlesContainer.addView(trackView);
                    }
                }
                pickSubtitles.setVisibility(View.VISIBLE);

                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                // Converts the screen height to dp. For example, 1080 px at density 2.0 gives 540
                // dp and the description stays, while 720 px at density 1.5 gives 480 dp and the
                // description is hidden to make room. closePickSubstitles always shows it again.
                float heightDp = displayMetrics.heightPixels / displayMetrics.density;
                if (heightDp < 540f) {
                    mVideoDescription.setVisibility(View.GONE);
                }

                // Saves the current timeout before setting it to 0, which keeps the controller
                // from auto-hiding while the picker is open.
                controllerShowTimeoutMs = mPlayerView.getControllerShowTimeoutMs();
                mPlayerView.setControllerShowTimeoutMs(0);

                // Moves focus to the close button, so D-pad users can leave the panel at once.
                pickSubtitlesCloseButton.requestFocus();
            }
        });

        // The close button and the back key both end in closePickSubstitles, which undoes the
        // layout and timeout changes made on open.
        pickSubtitlesCloseButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { closePickSubstitles(); } });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onStop unregisters the noisy-audio receiver, so it is registered again on return
        registerAudioNoisyReceiver();

        // Builds a fresh player on every resume, pairing with the release in onPause.
        initialiseVideo();

        // A new receiver is made on each resume and unregistered in onPause. A reconnect after a
        // disconnect shows a short snackbar and, when it is dismissed, reloads only if errors are
        // pending. A full disconnect shows a lasting snackbar once.
        mConnectivityChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().compareTo(ConnectivityManager.CONNECTIVITY_ACTION) == 0) {
                    // a connectivity change occurred, get a ConnectivityManager to access the current network state
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                    if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                        // network is available
                        Log.d(TAG, "Got network isConnected()");

                        if (mControllerCoordinator != null && mIsNetworkDisconnected) {
                            Snackbar snackbar = Snackbar.make(mControllerCoordinator, R.string.network_connected, Snackbar.LENGTH_SHORT);

                            snackbar.addCallback(new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    super.onDismissed(snackbar, event);

                                    // A counter above 0 means playback failed since the last
                                    // READY. initialiseVideo rebuilds the player, which also
                                    // cancels any pending retry.
                                    if (mVideoPlaybackErrorCounter > 0) {
                                        initialiseVideo();
                                    }
                                }
                            });

                            snackbar.show();
                        }

                        // Cleared after the check above, so only the first connected broadcast
                        // after a disconnect shows the message.
                        mIsNetworkDisconnected = false;
                    } else if (activeNetwork == null || activeNetwork.getState() == NetworkInfo.State.DISCONNECTED) {
                        // The extra defaults to true, so a broadcast without it is treated as
                        // having no connectivity at all.
                        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true)) {
                            Log.d(TAG, "Got network disconnect and there is no other connection available");

                            // The disconnect snackbar is shown only on the transition into the
                            // disconnected state and stays until another snackbar replaces it or
                            // it is dismissed.
                            if (mControllerCoordinator != null && !mIsNetworkDisconnected) {
                                Snackbar.make(mControllerCoordinator, R.string.network_disconnected, Snackbar.LENGTH_INDEFINITE).show();
                            }

                            mIsNetworkDisconnected = true;
                        } else {
                            Log.d(TAG, "Got network disconnect, but we still have connectivity");
                        }
                    } else {
                        Log.d(TAG, "Ignoring network info state: " + activeNetwork.getState().toString());
                    }
                } else {
                    Log.e(TAG, "Unknown intent action: " + intent.getAction());
                }
            }
        };

        registerReceiver(mConnectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // getInstance can throw IllegalStateException. It is swallowed so the screen works without
        // cast. The increment pairs with the decrement in onPause.
        if (mIsCastEnabled) {
            try {
                VideoCastManager.getInstance().incrementUiCounter();
            } catch (IllegalStateException ignored) {}
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels requests under the same tag string that is cleared before each getVideo call, so
        // a late response cannot rebuild the player after a pause.
        mApi.cancelAll("Api:getVideo");

        if (mSimpleExoPlayer != null) {
            // Releasing frees decoders and network loads, and setting the field to null lets later
            // callbacks see that no player exists.
            mSimpleExoPlayer.release();
            mSimpleExoPlayer = null;
        }

        if (mConnectivityChangeReceiver != null) {
            unregisterReceiver(mConnectivityChangeReceiver);

            mConnectivityChangeReceiver = null;
            // Reset so the next resume starts out assuming a connected network.
            mIsNetworkDisconnected = false;
        }

        if (mIsCastEnabled) {
            try {
                // Balances the increment made in onResume, and the same IllegalStateException is
                // ignored.
                VideoCastManager.getInstance().decrementUiCounter();
            } catch (IllegalStateException ignored) {}
        }

        if (mAnnotationInfoTimer != null) {
            mAnnotationInfoTimer.cancel();
            mAnnotationInfoTimer = null;
        }

        mAnnotationInfo.setVisibility(View.GONE);

        if (mAnnotationSongTimer != null) {
            mAnnotationSongTimer.cancel();
            mAnnotationSongTimer = null;
        }

        mAnnotationSong.setVisibility(View.GONE);

        if (mCastManager != null) {
            // Detaching the consumer stops cast callbacks from reaching a released player after
            // the pause.
            mCastManager.removeVideoCastConsumer(mVideoCastConsumer);
        }

        if (mVideoPlaybackErrorRunnable != null) {
            // Drops any pending retry, because its runnable would otherwise call the released
            // player or rebuild it while paused.
            mVideoPlaybackErrorHandler.removeCallbacks(mVideoPlaybackErrorRunnable);
            mVideoPlaybackErrorRunnable = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The receiver was registered on the application context, which outlives this activity, so
        // it is removed here. Audio focus is also given up once the screen is no longer visible.
        unregisterAudioNoisyReceiver();

        mAudioFocusHelper.abandonAudioFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu and notification keys are consumed and do nothing. The D-pad center key only shows
        // the controller. Transport keys show the controller and are then forwarded to the
        // PlayerView, whose return value says whether the key was consumed. Any other key goes to
        // the superclass.
        Log.d(TAG, event.toString());

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_NOTIFICATION:
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Show GUI when pressing dpad center
                mPlayerView.showController();

                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                mPlayerView.showController();

                return mPlayerView.dispatchMediaKeyEvent(event);
            case KeyEvent.KEYCODE_MEDIA_STOP:
                // Force pause and seek to the start, once the video's player exists
                if (mSimpleExoPlayer != null) {
                    mSimpleExoPlayer.setPlayWhenReady(false);
                    mSimpleExoPlayer.seekTo(0);
                }

                mPlayerView.showController();

                return true;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Toggles the info mode on/off
     */
    public void toggleInfoMode() {
        // Flips mInfoModeActive. Turning it off shows a toast, and turning it on is silent.
        if (mInfoModeActive) {
            turnOffInfoMode();
        } else {
            turnOnInfoMode();
        }
    }

    /**
     * Chooses the video source in order: a serialized Video, then a positive id fetched from the
     * server, otherwise a redirect. For example, an intent with only video_id 42 loads id 42, and
     * an intent with neither extra reads id 0 and redirects.
     */
    private void initialiseVideo() {
        mSelectedVideo = (Video) getIntent().getSerializableExtra(ARG_VIDEO);

        if (mSelectedVideo == null) {
            int videoId = getIntent().getIntExtra(ARG_VIDEO_ID, 0);

            if (videoId > 0) {
                loadVideoDetailsFromServer(videoId);
            } else {
                redirectVideoLibrary();
            }
        } else {
            onVideoAvailable();
        }
    }

    /**
     * Any earlier details request is cancelled first, so only the latest response can reach
     * onVideoAvailable. The success status is read from the body and compared with 200. Any
     * missing required key throws JSONException, which leads to a redirect like any non-200 status
     * or transport error.
     */
    private void loadVideoDetailsFromServer(final int videoId) {
        mApi.cancelAll("Api:getVideo");

        mApi.getVideo(videoId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int status = response.getInt("status");

                    if (status == HttpURLConnection.HTTP_OK) {
                        JSONObject details = response.getJSONObject("video");

                        mSelectedVideo = ApiHelper.getVideoFromJson(details);
                        // For pay-per-view items, a purchase URL is read only when the user has no
                        // ticket. ppvNoVideo becomes true only for pay-per-view without a ticket,
                        // and in that case the sources object is not read at all.
                        mSelectedVideo.setPpv(details.getBoolean("ppv"));
                        boolean ppvNoVideo = false;
                        if (mSelectedVideo.isPpv()) {
                            mSelectedVideo.setTicket(details.getBoolean("has_ticket"));
                            if (!mSelectedVideo.hasTicket()) {
                                mSelectedVideo.setPurchaseUrl(details.getString("purchase_url"));
                            }
                            mSelectedVideo.setPrice(details.getString("price"));
                            ppvNoVideo = !mSelectedVideo.hasTicket();
                        }
                        if (!ppvNoVideo) {
                            JSONObject sources = details.getJSONObject("sources");
                            String videoSource = sources.getString("hls");
                            // An empty HLS source string is turned into a JSONException with a
                            // localized message. The catch below logs that message and redirects.
                            if (videoSource != null && !videoSource.isEmpty()) {
                                mSelectedVideo.setUrl(videoSource);
                            } else {
                                throw new JSONException(getString(R.string.no_video_source));
                            }
                        }
                        mSelectedVideo.setRating((float) details.getDouble("rating"));
                        mSelectedVideo.setDuration(details.getLong("duration"));
                        mSelectedVideo.setExternalUrl(details.getString("url"));

                        onVideoAvailable();
                    } else {
                        // Builds the log line from the status, title and reason keys. If title or
                        // reason is missing, getString throws, and the catch below still
                        // redirects.
                        Log.e(TAG, response.getString("status") + ". " + response.getString("title") + " => " + response.getString("reason"));

                        redirectVideoLibrary();
                    }
                } catch (JSONException e) {
                    // Falls back to toString when the exception has no message, so the log line is
                    // never empty.
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());

                    redirectVideoLibrary();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport and HTTP failures reported by Volley also end on the library screen.
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());

                redirectVideoLibrary();
            }
        });
    }

    /**
     * Returns at once if the activity is finishing or destroyed, because a server response can
     * arrive late. Any previous player and pending retry are discarded first. One bandwidth meter
     * is then shared by the track selection, the data sources and TextTracksHelper, so measured
     * throughput drives the choice of adaptive quality.
     */
    private void onVideoAvailable() {
        if (!isFinishing() && !isDestroyed()) {
            if (mSimpleExoPlayer != null) {
                mSimpleExoPlayer.release();
                mSimpleExoPlayer = null;
            }

            if (mVideoPlaybackErrorRunnable != null) {
                mVideoPlaybackErrorHandler.removeCallbacks(mVideoPlaybackErrorRunnable);
                mVideoPlaybackErrorRunnable = null;
            }

            // Set history to latest
            History.getInstance(this).setHistoryVideoLibraryPlayer(mSelectedVideo.getId());

            mVideoName.setText(mSelectedVideo.getName());

            String description = mSelectedVideo.getDescription();
            // A null or empty description is replaced by a placeholder string.
            if (description == null || description.isEmpty()) {
                description = getString(R.string.no_video_description);
            }

            mVideoDescription.setText(description);
            mVideoRating.setRating(mSelectedVideo.getRating());
            mVideoDuration.setText(mSelectedVideo.getDurationFormatted());

            mMediaInfo = Utils.getVideoMediaInfo(mSelectedVideo);

            // The handler is bound to the calling thread's looper. Bandwidth and media-source
            // events are delivered through it.
            Handler mainThreadHandler = new Handler();

            final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(mainThreadHandler, new BandwidthMeter.EventListener() {
                @Override
                public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
                    // Samples are logged only when debug logging is enabled for this tag through
                    // Log.isLoggable, so normal builds skip building the string.
                    if (Log.isLoggable("HLS-Adaptive-Streaming", Log.DEBUG)) {
                        Log.d("HLS-Adaptive-Streaming", "onBandwidthSample: elapsedMs = " + elapsedMs + ", bytes = " + bytes + ", bitrate: " + bitrate);
                    }
                }
            });

            AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory(bandwidthMeter);

            // Adaptive selection uses the shared meter's bandwidth estimate to switch between the
            // HLS variant streams.
            DefaultTrackSelector trackSelector =
                    new DefaultTrackSelector(videoTrackSelectionFactory);

            DefaultLoadControl loadControl = new DefaultLoadControl();

            mSimpleExoPlayer = ExoPlayerFactory.newSimpleInstance(
                    new DefaultRenderersFactory(this),
                    trackSelector,
                    loadControl
            );

            mPlayerView.setPlayer(mSimpleExoPlayer);

            // Produces Data Source instances through which media data is loaded.
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                    bandwidthMeter,
                    new DefaultHttpDataSourceFactory(Util.getUserAgent(this, getString(R.string.app_name)), bandwidthMeter)
            );

            // This is the MediaSource representing the media to be played.
            final MediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(
                            Uri.parse(mSelectedVideo.getUrl()),
                            mainThreadHandler,
                            new MediaSourceEventListener() {
                                // Each load callback logs only when debug logging is on for its
                                // tag. A start time of C.TIME_UNSET means the load has no media
                                // interval, so only the URI is logged.
                                @Override
                                public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {
                                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                                        if (mediaStartTimeMs != C.TIME_UNSET) {
                                            Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadStarted for interval " + VideoPlaybackActivity.getTimeString(mediaStartTimeMs) + " - " + VideoPlaybackActivity.getTimeString(mediaEndTimeMs) + " ==> " + dataSpec.uri);
                                        } else {
                                            Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadStarted ==> " + dataSpec.uri);
                                        }
                                    }
                                }

                                @Override
                                public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
                                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                                        if (mediaStartTimeMs != C.TIME_UNSET) {
                                            // getTimeString formats the load duration as a clock
                                            // string, not a bare number; for example, 1500 ms
                                            // prints as 00:01.500.
                                            Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCompleted for interval " + VideoPlaybackActivity.getTimeString(mediaStartTimeMs) + " - " + VideoPlaybackActivity.getTimeString(mediaEndTimeMs) + ": loaded " + Formatter.formatShortFileSize(VideoPlaybackActivity.this, bytesLoaded) + " in " + VideoPlaybackActivity.getTimeString(loadDurationMs) + " seconds ==> " + dataSpec.uri);
                                        } else {
                                            Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCompleted: loaded " + Formatter.formatShortFileSize(VideoPlaybackActivity.this, bytesLoaded) + " in " + VideoPlaybackActivity.getTimeString(loadDurationMs) + " seconds ==> " + dataSpec.uri);
                                        }
                                    }
                                }

                                @Override
                                public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
                                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                                        if (mediaStartTimeMs != C.TIME_UNSET) {
                                            Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCanceled for interval " + VideoPlaybackActivity.getTimeString(mediaStartTimeMs) + " - " + VideoPlaybackActivity.getTimeString(mediaEndTimeMs) + " ==> " + dataSpec.uri);
                                        } else {
                                            Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCanceled ==> " + dataSpec.uri);
                                        }
                                    }
                                }

                                @Override
                                public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {
                                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                                        if (mediaStartTimeMs != C.TIME_UNSET) {
                                            Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "adaptive media source onLoadError for interval " + VideoPlaybackActivity.getTimeString(mediaStartTimeMs) + " - " + VideoPlaybackActivity.getTimeString(mediaEndTimeMs) + " ==> " + dataSpec.uri);
                                        } else {
                                            Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "adaptive media source onLoadError ==> " + dataSpec.uri);
                                        }
                                    }
                                }

                                @Override
                                public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
                                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onUpstreamDiscarded");
                                    }
                                }

                                @Override
                                public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {
                                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onDownstreamFormatChanged");
                                    }
                                }
                            }
                    );

            // Register the event listener
            mSimpleExoPlayer.addListener(new Player.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                    Log.i(TAG, "onTimelineChanged");
                    // Copies the text that the controller keeps in exo_duration into the view that
                    // this layout displays.
                    mExoDisplayedDuration.setText(mExoDuration.getText());

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                    Log.i(TAG, "onTracksChanged");
                    // updateSubtitleButton runs on every track change, and it currently hides the
                    // button.
                    updateSubtitleButton();
                }

                @Override
                public void onLoadingChanged(boolean isLoading) {
                    Log.i(TAG, "loading [" + isLoading + "]");
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    Log.i(TAG, "state: " + getStateString(playbackState));
                    mExoDisplayedDuration.setText(mExoDuration.getText());

                    if (playbackState == Player.STATE_BUFFERING) {
                        // The spinner stays visible until READY arrives. Errors also show it, so
                        // it signals waiting during retries too.
                        mBuffering.setVisibility(View.VISIBLE);
                    }

                    if (playbackState == Player.STATE_READY) {
                        // Reset the error counter
                        mVideoPlaybackErrorCounter = 0;
                        mVideoPlaybackErrorDelay = 0;

                        // Hide the spinner
                        mBuffering.setVisibility(View.GONE);

                        // If focus is denied, play-when-ready is turned off below. The READY state
                        // then becomes false, and focus is abandoned only when the helper does not
                        // expect to resume playback.
                        if (mSimpleExoPlayer != null) {
                            if (mSimpleExoPlayer.getPlayWhenReady()) {
                                // Player is already playing, try to get audio focus
                                if (!mAudioFocusHelper.requestAudioFocus()) {
                                    // Failed to get focus, pause for now but automatically resume
                                    // later when we get audio focus back
                                    mSimpleExoPlayer.setPlayWhenReady(false);
                                }
                            } else {
                                // Pause was pressed or when playback ended
                                if (!mAudioFocusHelper.shouldPlayOnAudioFocus()) {
                                    // On finished or paused - goes directly here
                                    mAudioFocusHelper.abandonAudioFocus();
                                }
                            }
                        }
                    }

                    // Pausing and seeking to 0 leaves the video ready to replay from the start.
                    // The following READY then sees play-when-ready false and may abandon audio
                    // focus.
                    if (playbackState == Player.STATE_ENDED) {
                        // Reset the error counter
                        mVideoPlaybackErrorCounter = 0;
                        mVideoPlaybackErrorDelay = 0;

                        // When playback ends, seek to start
                        mSimpleExoPlayer.setPlayWhenReady(false);
                        mSimpleExoPlayer.seekTo(0);
                    }
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                    Log.i(TAG, "onRepeatModeChanged");
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                    Log.i(TAG, "onShuffleModeEnabledChanged");
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // errorLog is assigned in every switch branch. exceptionLog starts as an empty
                    // string and is overwritten in each branch.
                    String errorLog, exceptionLog = "";

                    // Each branch calls only the accessor that matches the error type. The default
                    // branch handles every other type as unexpected.
                    switch (error.type) {
                        case ExoPlaybackException.TYPE_RENDERER:
                            Exception renderer_exception = error.getRendererException();

                            errorLog = "RENDERER ERROR: " + (renderer_exception.getMessage() != null ? renderer_exception.getMessage() : renderer_exception.toString());
                            exceptionLog = renderer_exception.toString();

                            Log.e(TAG, errorLog, renderer_exception);
                            break;
                        case ExoPlaybackException.TYPE_SOURCE:
                            IOException source_exception = error.getSourceException();

                            errorLog = "SOURCE ERROR: " + (source_exception.getMessage() != null ? source_exception.getMessage() : source_exception.toString());
                            exceptionLog = source_exception.toString();

                            Log.e(TAG, errorLog, source_exception);
                            break;
                        default:
                            RuntimeException unexpected_exception = error.getUnexpectedException();

                            errorLog = "UNEXPECTED ERROR: " + (unexpected_exception.getMessage() != null ? unexpected_exception.getMessage() : unexpected_exception.toString());
                            exceptionLog = unexpected_exception.toString();

                            Log.e(TAG, errorLog, unexpected_exception);
                            break;
                    }

                    // The counter rises before the decision. Errors 1 and 2 re-prepare the same
                    // source after 5 s. From error 3 on, a toast appears and the details are
                    // reloaded after 10 s, then 15 s, 22.5 s, 33.75 s and so on, with a report
                    // sent each time.
                    mVideoPlaybackErrorCounter++;

                    mBuffering.setVisibility(View.VISIBLE);

                    // While the network is down, no retry is scheduled. Recovery comes from the
                    // connectivity receiver, which calls initialiseVideo when the reconnect
                    // snackbar is dismissed.
                    if (!mIsNetworkDisconnected) {
                        if (mVideoPlaybackErrorCounter <= 2) {
                            Log.w(TAG, "playback error counter is " + mVideoPlaybackErrorCounter + ", retrying after 5 seconds with the same URL ...");

                            // Removing the old runnable first keeps at most one retry pending.
                            if (mVideoPlaybackErrorRunnable != null) {
                                mVideoPlaybackErrorHandler.removeCallbacks(mVideoPlaybackErrorRunnable);
                            }

                            mVideoPlaybackErrorRunnable = new Runnable() {
                                public void run() {
                                    // The handler already runs on the main thread, so
                                    // runOnUiThread runs the body at once. onPause removes this
                                    // runnable, so the player is not null when it runs.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The second argument resets playback to the default
                                            // start position. The third is false, so the player's
                                            // existing state is kept instead of being reset.
                                            mSimpleExoPlayer.prepare(mediaSource, true, false);
                                        }
                                    });
                                }
                            };

                            mVideoPlaybackErrorHandler.postDelayed(mVideoPlaybackErrorRunnable, 5000);
                        } else {
                            // A message saved under video_playback_error in DictionaryPreferences
                            // overrides the built-in string.
                            String errorMsg = getSharedPreferences("DictionaryPreferences", MODE_PRIVATE).getString("video_playback_error", getString(R.string.video_playback_error));

                            Toast.makeText(VideoPlaybackActivity.this, errorMsg, Toast.LENGTH_LONG).show();

                            if (mVideoPlaybackErrorDelay == 0) {
                                mVideoPlaybackErrorDelay = 10000;
                            } else {
                                // Each later delay is 1.5 times the previous one, truncated to
                                // int: 10000, 15000, 22500, 33750, 50625 ms.
                                mVideoPlaybackErrorDelay = (int) (mVideoPlaybackErrorDelay * 1.5);
                            }

                            Log.w(TAG, "playback error counter is " + mVideoPlaybackErrorCounter + ", retrying after " + (mVideoPlaybackErrorDelay / 1000) + " seconds, reloading video details from server ...");

                            if (mVideoPlaybackErrorRunnable != null) {
                                mVideoPlaybackErrorHandler.removeCallbacks(mVideoPlaybackErrorRunnable);
                            }

                            mVideoPlaybackErrorRunnable = new Runnable() {
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The reload fetches fresh details and rebuilds the
                                            // player through onVideoAvailable. The error counter
                                            // is kept, so the next failure continues the ladder.
                                            loadVideoDetailsFromServer(mSelectedVideo.getId());
                                        }
                                    });
                                }
                            };

                            mVideoPlaybackErrorHandler.postDelayed(mVideoPlaybackErrorRunnable, mVideoPlaybackErrorDelay);

                            // Send playback error to server
                            String actualUserName = getSharedPreferences("ApiPreferences", Context.MODE_PRIVATE).getString("username", "<guest>");

                            // The report carries the current counter and the log strings built
                            // above. A successful reply is ignored, and a failure is only logged.
                            mApi.reportPlaybackError(
                                    actualUserName,
                                    PlaybackTimer.getInstance(VideoPlaybackActivity.this).getDeviceNotifier().getDeviceId(),
                                    PlaybackTimer.getInstance(VideoPlaybackActivity.this).getDeviceNotifier().getDeviceName(),
                                    mSelectedVideo.getUrl(),
                                    "video",
                                    mSelectedVideo.getId(),
                                    mVideoPlaybackErrorCounter,
                                    errorLog,
                                    exceptionLog,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            // nothing to do
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            Log.e(TAG, "Could not sent playback error report: " + error.toString());
                                        }
                                    }
                            );
                        }
                    }
                }

                @Override
                public void onPositionDiscontinuity(int reason) {
                    Log.i(TAG, "onPositionDiscontinuity: " + reason);
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                    Log.i(TAG, "onPlaybackParametersChanged");
                }

                @Override
                public void onSeekProcessed() {
                    Log.i(TAG, "onSeekProcessed");
                }

            });

            // Prepare and start loading content from the provided URI
            mSimpleExoPlayer.prepare(mediaSource, true, mVideoPlaybackErrorCounter <= 0);

            // get the cast instance
            if (Utils.checkGooglePlayServices(this)) {
                // IllegalStateException from getInstance leaves mCastManager null, and the rest of
                // the method treats that as no cast available.
                try {
                    this.mCastManager = VideoCastManager.getInstance();
                } catch (IllegalStateException ignored) {
                    this.mCastManager = null;
                }
            } else {
                this.mCastManager = null;
            }

            // Stays false only when the cast controller activity is launched. No cast manager, no
            // connection, the same content already on the receiver, or an exception while querying
            // all lead to local playback.
            boolean startPlayback = false;

            if (mCastManager != null) {
                this.mCastManager.addMediaRouterButton(mMediaRouteButton);

                // The consumer of a previous player goes, so only one is ever registered
                this.mCastManager.removeVideoCastConsumer(mVideoCastConsumer);
                this.mVideoCastConsumer = new VideoCastConsumerImpl() {
                    @Override
                    public void onCastAvailabilityChanged(boolean castPresent) {
                        Log.i(TAG, "onCastAvailabilityChanged => " + castPresent);

                        // INVISIBLE hides the route button but keeps its layout space.
                        mMediaRouteButton.setVisibility(castPresent ? View.VISIBLE : View.INVISIBLE);
                    }

                    @Override
                    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
                        Log.i(TAG, "onApplicationConnected: " + sessionId);

                        // stop local playback while we switch to cast playback
                        mSimpleExoPlayer.setPlayWhenReady(false);

                        // start the cast activity
                        mCastManager.startVideoCastControllerActivity(
                                VideoPlaybackActivity.this,
                                mMediaInfo,
                                (int) mSimpleExoPlayer.getCurrentPosition(),
                                true
                        );
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        Toast.makeText(VideoPlaybackActivity.this, getString(R.string.connection_temp_lost), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onConnectivityRecovered() {
                        Toast.makeText(VideoPlaybackActivity.this, getString(R.string.connection_recovered), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onMediaLoadResult(int result) {
                        super.onMediaLoadResult(result);

                        // any non-zero result is a load failure
                        if (result != 0) {
                            Log.e(TAG, "onMediaLoadResult: " + result);

                            // After a failed remote load, the cast session is ended.
                            if (mCastManager != null) {
                                mCastManager.disconnect();
                            }
                        }
                    }
                };

                this.mCastManager.addVideoCastConsumer(mVideoCastConsumer);
                // Initial visibility comes from the routes available now. Later changes arrive
                // through onCastAvailabilityChanged.
                this.mMediaRouteButton.setVisibility( this.mCastManager.isAnyRouteAvailable() ? View.VISIBLE : View.INVISIBLE);

                if (this.mCastManager.isConnected()) {
                    try {
                        // Every case below except the last hands the current video and position to
                        // the cast controller. Only when the receiver already holds media with the
                        // same content id does local playback start.
                        if (!this.mCastManager.isRemoteMediaLoaded()) {
                            Log.i(TAG, "starting cast - connected, but no remote media is loaded");

                            this.mCastManager.startVideoCastControllerActivity(
                                    this,
                                    mMediaInfo,
                                    (int) mSimpleExoPlayer.getCurrentPosition(),
                                    true
                            );
                        } else {
                            MediaInfo remoteMedia = this.mCastManager.getRemoteMediaInformation();

                            if (remoteMedia == null) {
                                Log.i(TAG, "starting cast - connected, but getRemoteMediaInformation() returned null");

                                this.mCastManager.startVideoCastControllerActivity(
                                        this,
                                        mMediaInfo,
                                        (int) mSimpleExoPlayer.getCurrentPosition(),
                                        true
                                );
                            } else if (remoteMedia.getContentId().compareTo(mMediaInfo.getContentId()) != 0) {
                                Log.i(TAG, "starting cast - connected, but remote media is different than current media");

                                this.mCastManager.startVideoCastControllerActivity(
                                        this,
                                        mMediaInfo,
                                        (int) mSimpleExoPlayer.getCurrentPosition(),
                                        true
                                );
                            } else {
                                Log.i(TAG, "not starting cast - current media is already loaded on the remote player");

                                startPlayback = true;
                            }
                        }
                    } catch (TransientNetworkDisconnectionException e) {
                        Log.e(TAG, "TransientNetworkDisconnectionException thrown when trying to get remote media information", e);

                        startPlayback = true;
                    } catch (NoConnectionException e) {
                        Log.e(TAG, "NoConnectionException thrown when trying to get remote media information", e);

                        startPlayback = true;
                    }
                } else {
                    startPlayback = true;
                }
            } else {
                startPlayback = true;
            }

            // start to playing the video
            if (startPlayback) {
                // For videos with ads, play is deferred until the ads settings callback fires. If
                // it never fires, the video stays prepared but paused; if the player was released
                // meanwhile (onPause), there is nothing to play.
                if (mSelectedVideo.hasAds()) {
                    Ads.getInstance(getApplicationContext()).getSettings(new Ads.OnAdsSettingsAvailable() {
                        @Override
                        public void onAdsSettingsAvailable(Ads settings) {
                            if (mSimpleExoPlayer != null) {
                                mSimpleExoPlayer.setPlayWhenReady(true);
                            }
                        }
                    });
                } else {
                    // Without ads, playback starts at once on the player that was just prepared.
                    mSimpleExoPlayer.setPlayWhenReady(true);
                }
            }

            // Rebuilt for each new player, so the subtitle picker always works on the current
            // player and track selector.
            textTracksHelper = new TextTracksHelper(mSimpleExoPlayer, trackSelector, bandwidthMeter);
        }
    }

    private void turnOffInfoMode() {
        mInfoModeActive = false;

        // Only turning info mode off gives visible feedback. toggleInfoMode relies on the flag set
        // here and in turnOnInfoMode.
        Toast.makeText(this, "Info mode turned off", Toast.LENGTH_SHORT).show();
    }

    public void turnOnInfoMode() {
        mInfoModeActive = true;
    }

    /**
     * NEW_TASK together with CLEAR_TASK clears the current task, so this activity is removed as
     * well and the back key cannot return to it.
     */
    private void redirectVideoLibrary() {
        Intent intent = new Intent(this, TopLevelCategoriesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Static so the anonymous media-source listeners can call it through the class name.
     * TIME_UNSET prints "?". For example, 3723456 ms splits into 1 h, 2 min, 3 s and 456 ms and
     * gives 01:02:03.456, while 65000 ms has no hours and gives 01:05.000.
     */
    private static String getTimeString(long timeMs) {
        if (timeMs == C.TIME_UNSET) {
            return "?";
        }

        // This holds the milliseconds not yet taken into a field. Each step subtracts the whole
        // units already taken.
        long remainingMs = timeMs;

        long hours = TimeUnit.MILLISECONDS.toHours(remainingMs);
        remainingMs -= TimeUnit.HOURS.toMillis(hours);

        long minutes = TimeUnit.MILLISECONDS.toMinutes(remainingMs);
        remainingMs -= TimeUnit.MINUTES.toMillis(minutes);

        long seconds = TimeUnit.MILLISECONDS.toSeconds(remainingMs);
        remainingMs -= TimeUnit.SECONDS.toMillis(seconds);

        long milliseconds = remainingMs;

        // The hours field is left out when it is zero, which keeps short media times compact.
        if (hours > 0L) {
            return String.format(Locale.US, "%02d:%02d:%02d.%03d", hours, minutes, seconds, milliseconds);
        } else {
            return String.format(Locale.US, "%02d:%02d.%03d", minutes, seconds, milliseconds);
        }
    }

    private void registerAudioNoisyReceiver() {
        // Registration goes on the application context. The flag stops a second registration from
        // onResume while the one from onCreate is still active.
        if (!mAudioNoisyReceiverRegistered) {
            getApplicationContext().registerReceiver(mAudioNoisyReceiver, AUDIO_NOISY_INTENT_FILTER);

            mAudioNoisyReceiverRegistered = true;
        }
    }

    private void unregisterAudioNoisyReceiver() {
        // The flag stops unregistering a receiver that is not registered, which would throw
        // IllegalArgumentException.
        if (mAudioNoisyReceiverRegistered) {
            getApplicationContext().unregisterReceiver(mAudioNoisyReceiver);

            mAudioNoisyReceiverRegistered = false;
        }
    }

    private final BroadcastReceiver mAudioNoisyReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Going through pause() instead of the player directly keeps the audio focus
                    // state consistent when headphones are unplugged.
                    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                        if (isPlaying()) {
                            pause();
                        }
                    }
                }
            };

    @Override
    public boolean isPlaying() {
        // Reports play-when-ready, so it is true even while the player is buffering.
        return mSimpleExoPlayer != null && mSimpleExoPlayer.getPlayWhenReady();
    }

    @Override
    public void play() {
        // Playback starts only if audio focus is granted; otherwise nothing changes.
        if (mSimpleExoPlayer != null && mAudioFocusHelper.requestAudioFocus()) {
            mSimpleExoPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    public void pause() {
        // Pause player
        if (!mAudioFocusHelper.shouldPlayOnAudioFocus()) {
            mAudioFocusHelper.abandonAudioFocus();
        }

        if (mSimpleExoPlayer != null) {
            mSimpleExoPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public void stop() {
        // Stop player and rewind to the start
        mAudioFocusHelper.abandonAudioFocus();

        if (mSimpleExoPlayer != null) {
            mSimpleExoPlayer.setPlayWhenReady(false);
            mSimpleExoPlayer.seekTo(0);

            mPlayerView.showController();
        }
    }

    @Override
    public void setVolume(float volume) {
        // The volume is passed straight to the player and ignored when no player exists.
        if (mSimpleExoPlayer != null) {
            mSimpleExoPlayer.setVolume(volume);
        }
    }

    private void uncheckAllSubtitles() {
        // Every child is cast to CheckedTextView. This holds because the picker fills the
        // container only with those rows, after removeAllViews.
        final int childCount = pickSubtitlesContainer.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            ((CheckedTextView) pickSubtitlesContainer.getChildAt(i)).setChecked(false);
        }
    }

    private void updateSubtitleButton() {
        // The subtitles button is always hidden
        pickSubtitlesButton.setVisibility(View.GONE);
    }

    public boolean isPickSubstitlesOpen() {
        // Both VISIBLE and INVISIBLE count as open. Only GONE counts as closed.
        return pickSubtitles.getVisibility() != View.GONE;
    }

    public void closePickSubstitles() {
        // Undoes the changes made on open: the panel is hidden, the description is shown again and
        // the saved controller timeout is restored.
        pickSubtitles.setVisibility(View.GONE);
        mVideoDescription.setVisibility(View.VISIBLE);
        mPlayerView.setControllerShowTimeoutMs(controllerShowTimeoutMs);
    }

    @Override
    public void onBackPressed() {
        // The back key closes an open subtitle picker first. Only a second press leaves the
        // activity.
        if (isPickSubstitlesOpen())
            closePickSubstitles();
        else
            super.onBackPressed();
    }

    private String getStateString(int state) {
        // Maps player states to labels for the state log line. Any value outside the four known
        // states prints UNKNOWN.
        switch (state) {
            case Player.STATE_BUFFERING:
                return "BUFFERING";
            case Player.STATE_ENDED:
                return "ENDED";
            case Player.STATE_IDLE:
                return "IDLE";
            case Player.STATE_READY:
                return "READY";
            default:
                return "UNKNOWN";
        }
    }
}
