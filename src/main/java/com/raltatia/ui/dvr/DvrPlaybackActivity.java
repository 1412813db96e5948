/*
 * Drives one recording from the intent to the screen. onCreate resolves the recording and its
 * event id; each onStart either plays the held Dvr or asks the backend for it through loadDvr,
 * whose answer starts playback only while mStarted is set. play releases any earlier player before
 * building a new one, and showError also releases it, so at most one player is held at a time.
 * Lookup, parse and playback failures all end in showError, which swaps the spinner for the error
 * text. onStop clears mStarted, cancels the pending lookup and releases the player.
 */
package com.raltatia.ui.dvr;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.model.Dvr;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays a finished recording full-screen. The recording comes either as the "dvr_item" extra (a
 * Dvr, from DvrItemDetailsFragment) or as the "dvr_item_id" extra (the recording's event id, from
 * History), in which case it is fetched from the backend first. The player is built when the screen
 * starts and released when it stops.
 */
public class DvrPlaybackActivity extends BaseActivity {
    private static final String TAG = DvrPlaybackActivity.class.getName();

    /**
     * When both extras are present the Dvr extra wins, and its event id replaces whatever the id
     * extra holds.
     */
    public static final String EXTRA_DVR_ITEM = "dvr_item";
    public static final String EXTRA_DVR_ITEM_ID = "dvr_item_id";

    private Api mApi;
    private PlayerView mPlayerView;
    private ProgressBar mBuffering;
    private TextView mPlaybackError;
    private TextView mTitle;
    private SimpleExoPlayer mSimpleExoPlayer;

    /**
     * The recording being played; null until the backend has answered when only its id was given.
     */
    private Dvr mDvr;
    /**
     * Event id used for the lookup; 0 when neither extra was given, which loadDvr rejects without
     * a request.
     */
    private int mDvrId;
    /**
     * True only between onStart and onStop; the lookup callback reads it so that an answer
     * arriving while stopped stores the recording but does not start a player.
     */
    private boolean mStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dvr_playback);
        // Keeps the display on for as long as this window is shown, not only while playing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mApi = Api.getInstance(getApplicationContext());

        mPlayerView = findViewById(R.id.dvr_player);
        mBuffering = findViewById(R.id.buffering);
        mPlaybackError = findViewById(R.id.playback_error);
        mTitle = findViewById(R.id.dvr_item_title);

        mDvr = (Dvr) getIntent().getSerializableExtra(EXTRA_DVR_ITEM);
        // With no Dvr extra and no id extra, getIntExtra yields the default 0, so the screen later
        // shows the no-source message.
        mDvrId = (mDvr != null) ? mDvr.getEvent().getId() : getIntent().getIntExtra(EXTRA_DVR_ITEM_ID, 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStarted = true;

        // After one successful lookup mDvr stays set, so later starts play at once without asking
        // the backend again.
        if (mDvr != null) {
            play();
        } else {
            loadDvr();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStarted = false;

        // A pending lookup is dropped; the next start asks again.
        mApi.cancelAll("Api:getDvr");
        // No playback position is saved, so the next start prepares a fresh player at the stream's
        // default position.
        releasePlayer();
    }

    /**
     * Fetches the recording by its id, then plays it if the screen is still started.
     */
    private void loadDvr() {
        // Ids of zero or below cannot name a recording, so the error shows at once.
        if (mDvrId <= 0) {
            showError(getString(R.string.no_video_source));
            return;
        }

        // The spinner stays until play's player listener or showError hides it.
        mBuffering.setVisibility(View.VISIBLE);
        mApi.getDvr(mDvrId,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The backend reports failures in the body; for example a status of
                            // 404 shows "404. " followed by the title and reason, and an answer
                            // lacking any of those three fields falls to the parse error instead.
                            if (response.getInt("status") != HttpURLConnection.HTTP_OK) {
                                showError(response.getString("status") + ". " + response.getString("title")
                                        + ": " + response.getString("reason"));
                                return;
                            }

                            // The video is read too, because play needs its HLS URL; any missing
                            // required field throws into the catch below.
                            mDvr = ApiHelper.getDvrFromJson(response.getJSONObject("dvr"), true);
                        } catch (JSONException e) {
                            Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                            showError(getString(R.string.json_error_message));
                            return;
                        }

                        // While stopped, the fetched recording is only kept; the next onStart
                        // plays it.
                        if (mStarted) {
                            play();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                        // Covers network failures and error answers from the transport itself,
                        // shown with one fixed message.
                        showError(getString(R.string.communication_error_details));
                    }
                });
    }

    /**
     * Builds the player the same way as the live TV and video players (adaptive track selection,
     * HLS source) and starts the recording's stream.
     */
    private void play() {
        // A lookup can answer after the activity began finishing; no player is built for a screen
        // that is going away.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // A repeated call replaces the current player instead of leaving two playing.
        releasePlayer();

        mTitle.setText(mDvr.getEvent().getName());
        mTitle.setVisibility(View.VISIBLE);

        // Set history to latest
        History.getInstance(this).setHistoryDvrLibraryPlayer(mDvr.getEvent().getId());

        // A recording read without a "video" object gets a video built from its event, which has
        // no URL, so it ends here with the no-source message.
        String url = (mDvr.getVideo() != null) ? mDvr.getVideo().getUrl() : null;
        if (TextUtils.isEmpty(url)) {
            showError(getString(R.string.no_video_source));
            return;
        }

        // Hides the text left by an earlier failed attempt before the new one starts.
        mPlaybackError.setVisibility(View.GONE);
        mBuffering.setVisibility(View.VISIBLE);

        // Created on the calling thread; it delivers the bandwidth samples and the media source's
        // events there.
        Handler mainHandler = new Handler();
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(mainHandler, new BandwidthMeter.EventListener() {
            @Override
            public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
                // Samples are logged only when debug logging is enabled for that tag.
                if (Log.isLoggable("HLS-Adaptive-Streaming", Log.DEBUG)) {
                    Log.d("HLS-Adaptive-Streaming", "onBandwidthSample: elapsedMs = " + elapsedMs + ", bytes = " + bytes + ", bitrate: " + bitrate);
                }
            }
        });
        // Adaptive selection picks the HLS variant from the bandwidth the meter measures.
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(bandwidthMeter));

        mSimpleExoPlayer = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this), trackSelector,
                new DefaultLoadControl());
        mSimpleExoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // The spinner is shown only while buffering; ready, ended and idle states all hide
                // it.
                mBuffering.setVisibility(playbackState == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.e(TAG, "Playback error: " + error.toString());
                // showError releases this player, so a failed one is never reused; the next start
                // builds a new one.
                showError(getString(R.string.video_playback_error));
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }

            @Override
            public void onSeekProcessed() {
            }
        });
        mPlayerView.setPlayer(mSimpleExoPlayer);

        // Passing the same meter to the data sources feeds the downloaded bytes into the samples
        // that drive track selection.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, bandwidthMeter,
                new DefaultHttpDataSourceFactory(Util.getUserAgent(this, getString(R.string.app_name)), bandwidthMeter));
        // The URL is always treated as an HLS playlist; the null listener means no media source
        // events are reported.
        MediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse(url), mainHandler, null);

        // Set before prepare so playback begins as soon as enough is buffered, without a further
        // call.
        mSimpleExoPlayer.setPlayWhenReady(true);
        mSimpleExoPlayer.prepare(mediaSource);
    }

    /**
     * Does nothing when no player is held, so onStop, play and showError may each call it in any
     * order.
     */
    private void releasePlayer() {
        if (mSimpleExoPlayer != null) {
            mSimpleExoPlayer.release();
            mSimpleExoPlayer = null;
        }
    }

    /**
     * Stops playback and shows the message in place of the picture.
     */
    private void showError(String message) {
        // After an error no player is left; only a later play call, from onStart or a lookup
        // answer, builds another.
        releasePlayer();
        mBuffering.setVisibility(View.GONE);
        mPlaybackError.setText(message);
        mPlaybackError.setVisibility(View.VISIBLE);
    }
}
