package com.raltatia.ui.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.raltatia.ui.R;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.helper.AudioFocusHelper;
import com.raltatia.ui.helper.ChannelChanger;
import com.raltatia.ui.helper.TextTracksHelper;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.listener.OnChannelNumberRequestedListener;
import com.raltatia.ui.listener.OnCurrentEventListener;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.ChannelProvider;
import com.raltatia.ui.model.Event;
import com.raltatia.ui.notify.PlaybackTimer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base fragment for playing the current channel from ChannelProvider. The player itself belongs to
 * the hosting activity through SimpleExoPlayerControl. This class reloads channel details from the
 * API, applies the subscription, PPV, offline and membership rules, retries failed playback, and
 * runs the inactivity prompt ("are you still watching") with its follow-up pause screen.
 */
public abstract class ChannelPlayerBaseFragment extends Fragment implements MediaSourceEventListener, AudioFocusHelper.AudioFocusAwarePlayer {
    private static final String TAG = ChannelPlayerBaseFragment.class.getSimpleName();

    private static final String TAG_ADAPTIVE_MEDIA_SOURCE = "AdaptiveMediaSource";

    protected PlayerView mChannelPlayerView;
    protected ImageView mRadioPlayer;
    private ProgressBar mBuffering;
    private TextView mPlaybackError;
    protected TextView mRequestedChannel;

    protected ChannelActivity mChannelActivity;
    protected SimpleExoPlayerControl mSimpleExoPlayerControl;

    private ChannelProvider mChannelProvider = ChannelProvider.getInstance();

    /**
     * Each Handler is created with the field initializers, so it binds to the looper of the thread
     * that constructs the fragment. Its runnables therefore touch views on that thread. Every
     * delayed runnable here must be removed in onPause, or it can fire against a paused fragment.
     */
    private Handler mPreviewStreamHandler = new Handler();
    private Runnable mPreviewStreamRunnable;
    private Handler mRequiredMembershipHandler = new Handler();
    private Runnable mRequiredMembershipRunnable;
    private Handler mVideoPlaybackErrorHandler = new Handler();
    private Runnable mVideoPlaybackErrorRunnable;
    private Handler mPlayerTimeoutHandler = new Handler();
    private Runnable mPlayerTimeoutRunnable;
    private Handler mPlayerPausedHandler = new Handler();
    private Runnable mPlayerPausedRunnable;

    /**
     * mShouldPlayerTimeout decides whether setupPlayerTimeout arms a new inactivity timer.
     * mIsPlayerTimeout and mIsPlayerPaused record which prompt is on screen. At most one of the
     * two prompts is flagged at a time, because handlePlayerPaused clears the timeout flag before
     * it sets the paused flag.
     */
    private boolean mShouldPlayerTimeout = false;
    private boolean mIsPlayerTimeout = false;
    private boolean mIsPlayerPaused = false;

    private ViewGroup mPlayerTimeoutContainer;
    private Button mPlayerTimeoutOption;
    private ViewGroup mPlayerPausedContainer;
    private Button mPlayerPausedOption;

    protected ChannelChanger mChannelChanger;
    private Timer mChannelChangerTimer;

    protected OnChannelNumberRequestedListener mChannelNumberRequestedListener;

    private PlaybackTimer mPlaybackTimer;

    private AudioFocusHelper mAudioFocusHelper;

    private static final IntentFilter AUDIO_NOISY_INTENT_FILTER =
            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Tracks registration so the receiver is never registered twice and never unregistered when it
     * is not registered. Unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private boolean mAudioNoisyReceiverRegistered = false;
    private final BroadcastReceiver mAudioNoisyReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The action is checked again even though the filter only lets in this action,
                    // so the receiver stays correct if it is ever registered with a wider filter.
                    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())
                            && isPlaying()) {
                        pause();
                    }
                }
            };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must implement SimpleExoPlayerControl. The cast fails fast at attach time,
            // rather than with a null player later on.
            mSimpleExoPlayerControl = (SimpleExoPlayerControl) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement SimpleExoPlayerControl");
        }

        // mChannelActivity stays null when the host is not a ChannelActivity. That is why most
        // entry points below test it for null first.
        if (context instanceof ChannelActivity) {
            mChannelActivity = (ChannelActivity) context;
        }

        mPlaybackTimer = PlaybackTimer.getInstance(context);

        // This must run after mChannelActivity is assigned, since the helper receives the
        // activity. With a non-ChannelActivity host it receives null.
        mAudioFocusHelper = new AudioFocusHelper(mChannelActivity, this);

        // Registration is skipped when mChannelActivity is null, so the receiver is only active
        // for a ChannelActivity host.
        registerAudioNoisyReceiver();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Removes this fragment's media source listener so the shared player no longer calls into
        // a detached fragment.
        mSimpleExoPlayerControl.cancelMediaSourceEventListeners();

        unregisterAudioNoisyReceiver();

        mAudioFocusHelper.abandonAudioFocus();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mChannelPlayerView = (PlayerView) view.findViewById(R.id.channel_player);
        // Playback controls are hidden. Channel changes and digits are driven through this
        // fragment instead.
        mChannelPlayerView.setUseController(false);
        mRadioPlayer = (ImageView) view.findViewById(R.id.radio_channel_player);
        mBuffering = (ProgressBar) view.findViewById(R.id.buffering);
        mPlaybackError = (TextView) view.findViewById(R.id.playback_error);
        mRequestedChannel = (TextView) view.findViewById(R.id.requested_channel);

        // Each prompt text comes from "DictionaryPreferences" when a value is stored there, and
        // falls back to the bundled string resource otherwise.
        SharedPreferences appPreferences = mChannelActivity.getSharedPreferences("DictionaryPreferences", Context.MODE_PRIVATE);

        mPlayerTimeoutContainer = (ViewGroup) view.findViewById(R.id.player_timeout_container);
        TextView playerTimeoutMessage = (TextView) view.findViewById(R.id.player_timeout_message);
        playerTimeoutMessage.setText(appPreferences.getString("player_timeout_message", getString(R.string.player_timeout_message)));
        mPlayerTimeoutOption = (Button) view.findViewById(R.id.player_timeout_option);
        mPlayerTimeoutOption.setText(appPreferences.getString("player_timeout_option", getString(R.string.player_timeout_option)));
        mPlayerTimeoutOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button calls setupPlayerTimeout. That hides the prompt, resumes playback if
                // the paused screen was shown, and re-arms the inactivity timer.
                setupPlayerTimeout();
            }
        });

        mPlayerPausedContainer = (ViewGroup) view.findViewById(R.id.player_paused_container);
        TextView playerPausedMessage = (TextView) view.findViewById(R.id.player_paused_message);
        playerPausedMessage.setText(appPreferences.getString("player_paused_message", getString(R.string.player_paused_message)));
        mPlayerPausedOption = (Button) view.findViewById(R.id.player_paused_option);
        mPlayerPausedOption.setText(appPreferences.getString("player_paused_option", getString(R.string.player_paused_option)));
        mPlayerPausedOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same handling as the timeout button. setupPlayerTimeout picks which prompt to
                // reset from the flags, so one handler serves both prompts.
                setupPlayerTimeout();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get a reference to channel changer helper
        mChannelChanger = new ChannelChanger();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any listener left from a previous fragment is cancelled before this one is attached.
        // This stops two fragments from both receiving media source events.
        mSimpleExoPlayerControl.cancelMediaSourceEventListeners();
        mSimpleExoPlayerControl.setMediaSourceEventListener(this);

        SimpleExoPlayer simpleExoPlayer = mSimpleExoPlayerControl.getSimpleExoPlayer();
        // The fragment does not own the player. It only binds the activity's player to this view
        // each time it resumes.
        mChannelPlayerView.setPlayer(simpleExoPlayer);

        // Every resume starts playback again through changeChannel. Same-URL reuse inside
        // changeChannel and playChannelStream keeps this cheap when nothing changed.
        changeChannel();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pending API requests are cancelled by tag. Otherwise their responses could start
        // playback or show error screens after the fragment is paused.
        Api api = Api.getInstance(mChannelActivity);
        api.getRequestQueue().cancelAll("Api:getChannel");
        api.getRequestQueue().cancelAll("Api:getRadioChannel");
        api.getRequestQueue().cancelAll("Api:getCurrentEvent");

        mSimpleExoPlayerControl.cancelMediaSourceEventListeners();

        mPlaybackTimer.stop();

        // Every delayed runnable is removed, so no preview stop, membership screen, retry or
        // inactivity prompt fires while the fragment is paused.
        if (mPreviewStreamRunnable != null) {
            mPreviewStreamHandler.removeCallbacks(mPreviewStreamRunnable);
        }
        if (mRequiredMembershipRunnable != null) {
            mRequiredMembershipHandler.removeCallbacks(mRequiredMembershipRunnable);
        }
        if (mVideoPlaybackErrorRunnable != null) {
            mVideoPlaybackErrorHandler.removeCallbacks(mVideoPlaybackErrorRunnable);
        }
        if (mPlayerTimeoutRunnable != null) {
            mPlayerTimeoutHandler.removeCallbacks(mPlayerTimeoutRunnable);
        }
        if (mPlayerPausedRunnable != null) {
            mPlayerPausedHandler.removeCallbacks(mPlayerPausedRunnable);
        }
    }

    protected void hideErrorLayoutElements() {
        mPlaybackError.setVisibility(View.GONE);
    }

    /**
     * Get the currently active channel from the channel provider
     *
     * @return Channel
     */
    private Channel getCurrentChannel() {
        Channel currentChannel;

        try {
            // getCurrent signals "no channel" by throwing IndexOutOfBoundsException, for example
            // when the provider is empty. The exception is turned into null here.
            currentChannel = mChannelProvider.getCurrent();
        } catch (IndexOutOfBoundsException e) {
            // If I'm not able to obtain a channel instance, there is nothing to play ...
            return null;
        }

        return currentChannel;
    }

    /**
     * Simple wrapper for changeChannel
     */
    public void changeChannel() {
        changeChannel(null);
    }

    /**
     * Plays the current channel. Unless the stream URL is the same as the previous one and there
     * were no playback errors, the channel details (stream URL and other settings) are reloaded
     * from the API first.
     * <p>
     * After the details are loaded, the current event is checked (and reloaded if needed) before
     * the stream is played.
     *
     * @param listener
     */
    public void changeChannel(final ChannelActivity.OnLoadCompleteListener listener) {
        // Returns early if there is no usable activity. Every later step needs the activity for
        // the API instance, resources or the error counters.
        if (mChannelActivity == null
                || mChannelActivity.isDestroyed()
                || mChannelActivity.isFinishing()) {
            return;
        }

        // In case there are still displayed error elements, hide them
        hideErrorLayoutElements();

        // Stop any pending required membership runnable from previous channel
        if (mRequiredMembershipRunnable != null) {
            mRequiredMembershipHandler.removeCallbacks(mRequiredMembershipRunnable);
        }

        // A pending preview stop from the previous channel is cancelled, so it cannot stop the
        // newly selected channel's playback.
        if (mPreviewStreamRunnable != null) {
            mPreviewStreamHandler.removeCallbacks(mPreviewStreamRunnable);
        }

        // Stop any pending runnable for video playback error
        if (mVideoPlaybackErrorRunnable != null) {
            mVideoPlaybackErrorHandler.removeCallbacks(mVideoPlaybackErrorRunnable);
        }

        // Obtain currently watched channel
        final Channel channel = getCurrentChannel();
        // With no current channel nothing is played, and the previous screen state is left as it
        // is.
        if (channel == null) {
            return;
        }

        // If I do not have any errored video playback, I can reuse the previous stream URL.
        if (mChannelActivity.getVideoPlaybackErrorCounter() == 0) {
            // If the channel URL is the same as the previous playback URL, just perform channel
            // change; otherwise refresh channel details from the API
            if (isPreviousUri(channel.getUrl())) {
                // The shortcut is taken only when the error counter is 0. After any playback error
                // the details are always reloaded, so a changed stream URL from the server gets
                // picked up.
                doChannelChange(listener);
                return;
            }
        }

        Api api = Api.getInstance(mChannelActivity);
        // Only one channel-details request is kept in flight. A slower response for a previously
        // selected channel cannot overwrite the new one.
        api.getRequestQueue().cancelAll("Api:getChannel");
        api.getRequestQueue().cancelAll("Api:getRadioChannel");

        if (channel.isRadio()) {
            api.getRadioChannel(
                    channel.getId(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // If during the API response, the channel or app is not available, just
                            // quit playback processing. This is useful to avoid failed attempts to
                            // update UI elements from a destroyed or finished app.
                            if (mChannelActivity == null
                                    || mChannelActivity.isDestroyed()
                                    || mChannelActivity.isFinishing()) {
                                return;
                            }

                            int status;
                            try {
                                // A missing or non-integer "status" is treated as an API error,
                                // not a network error.
                                status = response.getInt("status");
                            } catch (JSONException e) {
                                Log.e(TAG, "Failed to load radio channel details from API: " + e.toString());
                                showErrorScreen(getResources().getText(R.string.playback_api_error).toString());
                                return;
                            }

                            // Only status 200 continues. Any other value shows the generic
                            // communication error without reading a "reason", unlike the TV
                            // branch.
                            if (status == HttpURLConnection.HTTP_OK) {
                                // Success, try to play the channel
                                JSONObject radio;

                                // Extract all channel details from the response
                                try {
                                    radio = response.getJSONObject("radio");
                                    // A missing "live" flag aborts with an API error. Otherwise
                                    // the channel would keep a stale live state from an earlier
                                    // load.
                                    channel.setLive(radio.getBoolean("live"));
                                } catch (JSONException e) {
                                    Log.e(TAG, "Failed to load radio channel details from API: " + e.toString());
                                    showErrorScreen(getResources().getText(R.string.playback_api_error).toString());
                                    return;
                                }

                                String sourceUrl;
                                try {
                                    // A missing "stream" gets the "unknown sources" message, which
                                    // is a different message from a malformed response.
                                    sourceUrl = radio.getString("stream");
                                } catch (JSONException e) {
                                    Log.e(TAG, "Failed to load radio channel details from API: " + e.toString());
                                    showErrorScreen(getResources().getText(R.string.playback_unknown_sources).toString());
                                    return;
                                }

                                channel.setUrl(sourceUrl);

                                // Radio skips the current-event lookup and goes straight to the
                                // playback checks.
                                doOnCurrentEvent(listener);

                            } else {
                                Log.e(TAG, "Failed to load radio channel details from API: received HTTP response code " + String.valueOf(status));
                                showErrorScreen(getResources().getText(R.string.communication_error_details).toString());
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "Network error: " + error.toString());

                            // If during the API response, the channel or app is not available, just
                            // quit playback processing. This is useful to avoid failed attempts to
                            // update UI elements from a destroyed or finished app.
                            if (mChannelActivity == null
                                    || mChannelActivity.isDestroyed()
                                    || mChannelActivity.isFinishing()) {
                                return;
                            }

                            showErrorScreen(getResources().getText(R.string.playback_network_error).toString());
                        }
                    }
            );
        } else {
            api.getChannel(
                    channel.getId(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // If during the API response, the channel or app is not available, just
                            // quit playback processing. This is useful to avoid failed attempts to
                            // update UI elements from a destroyed or finished app.
                            if (mChannelActivity == null
                                    || mChannelActivity.isDestroyed()
                                    || mChannelActivity.isFinishing()) {
                                return;
                            }

                            int status;
                            try {
                                status = response.getInt("status");
                            } catch (JSONException e) {
                                Log.e(TAG, "Failed to load channel details from API: " + e.toString());
                                showErrorScreen(getResources().getText(R.string.playback_api_error).toString());
                                return;
                            }

                            if (status == HttpURLConnection.HTTP_OK) {
                                // Success, try to play the channel
                                JSONObject channelDetails;

                                // Extract all channel details from the response
                                try {
                                    channelDetails = response.getJSONObject("channel");
                                    // "live" is mandatory. Its absence aborts like a malformed
                                    // response.
                                    channel.setLive(channelDetails.getBoolean("live"));
                                } catch (JSONException e) {
                                    Log.e(TAG, "Failed to load channel details from API: " + e.toString());
                                    showErrorScreen(getResources().getText(R.string.playback_api_error).toString());
                                    return;
                                }

                                // If the channel is premium and there is no valid subscription, show the
                                // subscription error screen (and a free preview, if available) instead
                                try {
                                    // Missing "premium" or "has_subscription" keys throw and are
                                    // reported as an API error. Both must be present for every TV
                                    // channel.
                                    if (channelDetails.getBoolean("premium") && !channelDetails.getBoolean("has_subscription")) {
                                        Log.e(TAG, "Trying to access a premium channel without a subscription");

                                        String message;

                                        if (channelDetails.has("no_subscription_message")) {
                                            message = channelDetails.getString("no_subscription_message");
                                        } else {
                                            message = getResources().getText(R.string.premium_channel_access_denied).toString();
                                        }

                                        // A value of -1 means the response did not include a
                                        // package count.
                                        int availablePackages = -1;
                                        if (channelDetails.has("subscription_available_packages")) {
                                            availablePackages = channelDetails.getInt("subscription_available_packages");
                                        }

                                        // Store the free preview settings in the channel instance
                                        if (channelDetails.has("free_preview")) {
                                            // Preview is enabled only for the exact string "yes".
                                            // When "free_preview" is present,
                                            // "free_preview_timeout" must also be present, or the
                                            // whole response is treated as an API error.
                                            channel.setFreePreview(channelDetails.getString("free_preview").equals("yes"));
                                            channel.setFreePreviewTimeout(channelDetails.getInt("free_preview_timeout"));
                                        } else {
                                            channel.setFreePreview(false);
                                            channel.setFreePreviewTimeout(0);
                                        }

                                        // An empty URL is passed on when the response has no
                                        // preview stream. playPreviewStream still checks the
                                        // channel's preview flag and timeout before playing it.
                                        String previewStreamUrl = "";
                                        if (channelDetails.has("preview_hls_stream")) {
                                            previewStreamUrl = channelDetails.getString("preview_hls_stream");
                                        }

                                        showSubscriptionErrorScreen(message, availablePackages, previewStreamUrl);

                                        // The normal stream URL is never stored for a premium
                                        // channel without a subscription, so the channel keeps
                                        // whatever URL it held before.
                                        return;
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, "Failed to load channel details from API: " + e.toString());
                                    showErrorScreen(getResources().getText(R.string.playback_api_error).toString());
                                    return;
                                }

                                String sourceUrl;

                                // Prefer the multicast source, fall back to HLS
                                try {
                                    // Multicast is preferred whenever it is present. HLS is used
                                    // only when the multicast key, or the whole "sources" object,
                                    // is missing. If both are missing, the "unknown sources"
                                    // screen is shown.
                                    sourceUrl = channelDetails.getJSONObject("sources").getString("multicast");
                                } catch (JSONException e) {
                                    // If I don't have a multicast URL, fallback to HLS.
                                    try {
                                        sourceUrl = channelDetails.getJSONObject("sources").getString("hls");
                                    } catch (JSONException ee) {
                                        Log.e(TAG, "Failed to load channel details from API: " + ee.toString());
                                        showErrorScreen(getResources().getText(R.string.playback_unknown_sources).toString());
                                        return;
                                    }
                                }

                                channel.setUrl(sourceUrl);

                                try {
                                    // An absent key leaves the earlier stretching value in place.
                                    // A present but unreadable value falls back to "uniform".
                                    if (channelDetails.has("stretching")) {
                                        channel.setStretching(channelDetails.getString("stretching"));
                                    }
                                } catch (JSONException e) {
                                    channel.setStretching("uniform");
                                }

                                try {
                                    // Membership prompts apply only to guests. All four keys must
                                    // be present. If any of them is missing, membership is turned
                                    // off rather than failing playback, but the fields set before
                                    // the missing key stay set.
                                    if (!api.isLoggedIn()) {
                                        channel.setRequiredMembership(channelDetails.getString("membership_required").equals("yes"));
                                        channel.setRequiredMembershipTimeout(channelDetails.getInt("membership_required_timeout"));
                                        channel.setRequiredMembershipTitle(channelDetails.getString("membership_required_message"));
                                        channel.setRequiredMembershipInfo(channelDetails.getString("membership_required_info"));
                                    } else {
                                        channel.setRequiredMembership(false);
                                    }
                                } catch (JSONException e) {
                                    channel.setRequiredMembership(false);
                                }

                                try {
                                    // An absent "cdn" leaves the previous setting in place. A
                                    // "cdn" object without a boolean "peering" turns it off.
                                    if (channelDetails.has("cdn")) {
                                        boolean peer5 = channelDetails.getJSONObject("cdn").getBoolean("peering");
                                        channel.setPeer5(peer5);
                                    }
                                } catch (JSONException e) {
                                    channel.setPeer5(false);
                                }

                                // Check the current event before playing the stream
                                doChannelChange(listener);
                            } else {
                                // A server-supplied "reason" replaces the generic message when it
                                // can be read as a string.
                                String reason = getResources().getText(R.string.communication_error_details).toString();
                                if (response.has("reason")) {
                                    try {
                                        reason = response.getString("reason");
                                    } catch (JSONException e) {
                                        // nothing else to do
                                    }
                                }

                                showErrorScreen(reason);
                                Log.e(TAG, "Failed to load channel details from API: received HTTP response code " + String.valueOf(status) + " - " + reason);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "Network error: " + error.toString());

                            // If during the API response, the channel or app is not available, just
                            // quit playback processing. This is useful to avoid failed attempts to
                            // update UI elements from a destroyed or finished app.
                            if (mChannelActivity == null
                                    || mChannelActivity.isDestroyed()
                                    || mChannelActivity.isFinishing()) {
                                return;
                            }

                            showErrorScreen(getResources().getText(R.string.playback_network_error).toString());
                        }
                    }
            );
        }
    }

    /**
     * Shows an alternative screen when the content cannot be played, for example when it's
     * a subscription error or another that needs the user to perform an action to solve the issue
     * to be able to access it.
     *
     * @param message
     */
    protected void showSubscriptionErrorScreen(String message, int availablePackages, String previewStreamUrl) {
        showErrorScreen(message);

        playPreviewStream(previewStreamUrl);
    }

    private void doChannelChange(final ChannelActivity.OnLoadCompleteListener listener) {
        // This calls getCurrent directly, not getCurrentChannel, so it relies on the caller having
        // already checked that a channel exists.
        final Channel channel = mChannelProvider.getCurrent();

        // If radio, go directly to playback stage
        if (channel.isRadio()) {
            doOnCurrentEvent(listener);
        } else {
            // If this channel has a programme which is current, I can go to on current event
            // playback processing
            Event event = channel.getCurrentEvent();
            // A cached event is reused only while it is still current. Otherwise it is reloaded,
            // because a PPV check on a finished event would be wrong.
            if (event != null && event.isCurrent()) {
                doOnCurrentEvent(listener);
            } else {
                // Otherwise, reload the current event from the API
                Api api = Api.getInstance(mChannelActivity);
                // Only the latest current-event lookup is kept. Its callback always continues to
                // doOnCurrentEvent, where the activity guard is applied.
                api.getRequestQueue().cancelAll("Api:getCurrentEvent");
                api.loadCurrentEvent(channel, new OnCurrentEventListener() {
                    @Override
                    public void onCurrentEvent(Channel channel) {
                        doOnCurrentEvent(listener);
                    }
                });
            }
        }
    }

    private void doOnCurrentEvent(final ChannelActivity.OnLoadCompleteListener listener) {
        // This is reached from asynchronous callbacks, so the activity may already be gone.
        if (mChannelActivity == null
                || mChannelActivity.isDestroyed()
                || mChannelActivity.isFinishing()) {
            return;
        }

        final Channel channel = mChannelProvider.getCurrent();

        if (!channel.isRadio()) {
            // If the TV channel has a PPV programme on air without a valid ticket, I cannot play
            // this channel and a notice should be displayed instead.
            Event currentEvent = channel.getCurrentEvent();
            // Playback is refused only when every condition holds: the event exists, it is on air,
            // it is PPV, and it has no ticket. With a null event, playback continues.
            if (currentEvent != null && currentEvent.isCurrent() && currentEvent.isPpv() && !currentEvent.hasTicket()) {
                Log.e(TAG, "Trying to access a PPV event without a valid ticket");

                String message = getResources().getText(R.string.ppv_program_ticket_required).toString();

                showErrorScreen(message);

                // The listener is notified on every exit from this method except the activity
                // guards. Callers can therefore rely on onLoaded after a blocked, offline or
                // missing-URL channel too.
                if (listener != null) {
                    listener.onLoaded();
                }

                return;
            }
        }

        // If channel is offline, display a notice to the user.
        if (!channel.isLive()) {
            showErrorScreen(getResources().getText(R.string.playback_channel_offline).toString());

            if (listener != null) {
                listener.onLoaded();
            }

            return;
        }

        final String url = channel.getUrl();
        // A null URL can remain when the API never supplied a source for this channel.
        if (url == null) {
            showErrorScreen(getResources().getText(R.string.playback_unknown_sources).toString());

            if (listener != null) {
                listener.onLoaded();
            }

            return;
        }

        // The listener is told loading is done before playback starts. It does not wait for the
        // player to become ready.
        if (listener != null) {
            listener.onLoaded();
        }

        playChannelStream(channel, url, false);

        // Choose video player vs audio only
        if (channel.isRadio()) {
            // For radio only the video view is hidden. mRadioPlayer's visibility is left to
            // subclasses.
            mChannelPlayerView.setVisibility(View.GONE);
        } else {
            mChannelPlayerView.setVisibility(View.VISIBLE);
            mRadioPlayer.setVisibility(View.GONE);
        }

        // Stop any pending required membership runnable from previous channel
        if (mRequiredMembershipRunnable != null) {
            // This removes a membership runnable armed for a previous channel, so only the current
            // channel's timer can fire.
            mRequiredMembershipHandler.removeCallbacks(mRequiredMembershipRunnable);
        }

        // After X seconds, show required membership to the currently watched channel if the option
        // is enabled from Admin and I am not logged in in the app.
        if (channel.isRequiredMembership()) {
            // This second guard matters because the membership lookup below reads the application
            // object from the activity.
            if (mChannelActivity == null
                    || mChannelActivity.isDestroyed()
                    || mChannelActivity.isFinishing()) {
                return;
            }

            // Channels whose timeout already expired show the screen right away
            final ArrayList<Integer> expiredRequiredMembershipTimeouts = ((MyApplication) mChannelActivity.getApplication()).getExpiredRequiredMembershipTimeouts();

            if (expiredRequiredMembershipTimeouts.contains(channel.getId())) {
                // Timeout for this channel already expired once
                Log.d(TAG, "Showing required membership prompt, as the timeout expired");
                showRequiredMembershipScreen(channel.getRequiredMembershipTitle(), channel.getRequiredMembershipInfo());
            } else {
                mRequiredMembershipRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Showing required membership screen, as the timeout expired");

                        showRequiredMembershipScreen(
                                channel.getRequiredMembershipTitle(),
                                channel.getRequiredMembershipInfo()
                        );

                        // Mark the timeout of this channel as expired
                        expiredRequiredMembershipTimeouts.add(channel.getId());
                    }
                };

                // The timeout is given in seconds. For example, 20 gives 20 * 1000 = 20000 ms.
                mRequiredMembershipHandler.postDelayed(
                        mRequiredMembershipRunnable,
                        channel.getRequiredMembershipTimeout() * 1000
                );
            }
        }
    }

    /**
     * Shows an alternative screen when the required membership requirement was met by the user
     *
     * @param title
     * @param info
     */
    protected void showRequiredMembershipScreen(String title, String info) {
        // The base class shows nothing. Subclasses provide the actual screen.
        Log.d(TAG, "Required membership screen should be overridden in child classes");
    }

    /**
     * Starts url on the shared player and installs a fresh player event listener that holds this
     * channel, url and mode. isPreviewMode disables the playback timer, inactivity prompt and
     * subtitles, and stops a preview after repeated errors instead of retrying.
     */
    protected void playChannelStream(final Channel channel, final String url, final boolean isPreviewMode) {
        final SimpleExoPlayer simpleExoPlayer = mSimpleExoPlayerControl.getSimpleExoPlayer();
        // With no player from the host, nothing happens, including the timeout reset below.
        if (simpleExoPlayer == null) {
            return;
        }

        if (isPreviewMode) {
            Log.d(TAG, "Loading preview HLS stream " + url);
        } else {
            Log.d(TAG, "Changing channel to " + url);
        }

        // Disable the player timeout until playback is ready
        mShouldPlayerTimeout = false;
        setupPlayerTimeout();

        // If the same URL is already playing, just restart the playback timer and player timeout
        if (isPreviousUri(url) && simpleExoPlayer.getPlayWhenReady() && simpleExoPlayer.getPlaybackState() == Player.STATE_READY) {
            Log.d(TAG, "Requested URL is the same with the previous playback URL, nothing to do ...");
            if (!isPreviewMode) {
                mPlaybackTimer.start();
            }
            // The inactivity prompt applies only to non-preview TV playback.
            if (!channel.isRadio() && !isPreviewMode) {
                mShouldPlayerTimeout = true;
                setupPlayerTimeout();
            }
            return;
        }

        // Show buffering
        mBuffering.setVisibility(View.VISIBLE);

        // Finally I am playing a stream
        if (channel.isRadio()) {
            mSimpleExoPlayerControl.playRadioStream(url);
        } else {
            // The second argument is true only while the error counter is 0 or below, so the first
            // attempt differs from retry-driven reloads.
            mSimpleExoPlayerControl.playLiveStream(url, (mChannelActivity.getVideoPlaybackErrorCounter() <= 0));
        }

        // This replaces any listener from an earlier call, so callbacks for the old url stop
        // arriving here.
        mSimpleExoPlayerControl.setExoPlayerEventListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                    Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onTimelineChanged");
                }
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                    Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onTracksChanged");
                }

                // Always disable text tracks on new stream so we do not end with multiple tracks shown
                // due to a previous setting is turned on by the user
                TextTracksHelper textTracksHelper = mSimpleExoPlayerControl.getTextTracksHelper();

                // Text tracks are switched off on every track change before any are enabled again.
                // Without this, a track the user enabled earlier could stay visible next to an
                // auto-enabled one.
                textTracksHelper.disableTextTracks();

                // Only when playing channels (not radio or preview), see if we can enable the subtitles
                if (!channel.isRadio() && !isPreviewMode) {
                    // Enable subtitles according to channel and user settings
                    if (textTracksHelper.hasTextTracks()) {
                        // This shadows the captured channel with the provider's current channel.
                        // Subtitles then follow the channel now selected, not the one this
                        // listener was created for.
                        final Channel channel = mChannelProvider.getCurrent();
                        if (channel != null
                                && mChannelActivity != null
                                && !mChannelActivity.isFinishing()
                                && !mChannelActivity.isDestroyed()) {
                            textTracksHelper.autoEnableTextTrack(mChannelActivity, channel.getId());
                        }
                    }

                    // Update state of button for subtitles per text tracks availability
                    updateSubtitleButton();
                }
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                    Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "loading [" + isLoading + "]");
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                    Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "state: " + getStateString(playbackState));
                }

                if (playbackState == Player.STATE_BUFFERING) {
                    mBuffering.setVisibility(View.VISIBLE);
                }

                // READY means recovery. Both counters go back to 0, so the next error starts over
                // at the same-URL retries.
                if (playbackState == Player.STATE_READY) {
                    // Reset the counter if playback stream stopped and now it became ready again
                    mChannelActivity.setVideoPlaybackErrorCounter(0);
                    mChannelActivity.setVideoPlaybackErrorDelay(0);

                    // Now show the player and hide progress bar
                    mBuffering.setVisibility(View.GONE);

                    // Playback of a new stream has begun: count its played time
                    if (!isPreviewMode) {
                        mPlaybackTimer.start();
                    }

                    // Playback is ready, enable the player timeout logic
                    if (!channel.isRadio() && !isPreviewMode && !mShouldPlayerTimeout) {
                        mShouldPlayerTimeout = true;
                        setupPlayerTimeout();
                    }

                    // Do not handle audio focus for a destroyed or finishing activity
                    if (mChannelActivity == null
                            || mChannelActivity.isDestroyed()
                            || mChannelActivity.isFinishing()) {
                        return;
                    }

                    // Audio focus is requested only when the player intends to play. If focus is
                    // refused, playback is suppressed. When paused, focus is released unless the
                    // helper wants playback to resume once focus comes back.
                    if (simpleExoPlayer.getPlayWhenReady()) {
                        // If audio focus is not granted, do not play
                        if (!mAudioFocusHelper.requestAudioFocus()) {
                            simpleExoPlayer.setPlayWhenReady(false);
                        }
                    } else {
                        // Release audio focus if playback should not resume when it is regained
                        if (!mAudioFocusHelper.shouldPlayOnAudioFocus()) {
                            mAudioFocusHelper.abandonAudioFocus();
                        }
                    }
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                    Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onRepeatModeChanged");
                }
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                    Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onShuffleModeEnabledChanged");
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException e) {
                // On a playback error, turn off the player timeout
                mShouldPlayerTimeout = false;
                setupPlayerTimeout();

                String error = null;
                String exception = null;

                switch (e.type) {
                    case ExoPlaybackException.TYPE_SOURCE:
                        IOException sourceException = e.getSourceException();
                        // The message falls back to toString() when getMessage() is null, so the
                        // report always has some text.
                        error = "SOURCE ERROR: " + (sourceException.getMessage() != null ? sourceException.getMessage() : sourceException.toString());
                        exception = sourceException.toString();
                        Log.e(TAG, error, sourceException);
                        break;

                    case ExoPlaybackException.TYPE_RENDERER:
                        Exception rendererException = e.getRendererException();
                        error = "RENDERER ERROR: " + (rendererException.getMessage() != null ? rendererException.getMessage() : rendererException.toString());
                        exception = rendererException.toString();
                        Log.e(TAG, error, rendererException);
                        break;

                    case ExoPlaybackException.TYPE_UNEXPECTED:
                    // Unknown error types are read as unexpected errors. The same calls apply to
                    // TYPE_UNEXPECTED.
                    default:
                        RuntimeException unexpectedException = e.getUnexpectedException();
                        error = "UNEXPECTED ERROR: " + (unexpectedException.getMessage() != null ? unexpectedException.getMessage() : unexpectedException.toString());
                        exception = unexpectedException.toString();
                        Log.e(TAG, error, unexpectedException);
                        break;
                }

                // Do not handle the error for a destroyed or finishing activity
                if (mChannelActivity == null
                        || mChannelActivity.isDestroyed()
                        || mChannelActivity.isFinishing()) {
                    return;
                }

                // The counter lives in the activity, so it carries over when the fragment is
                // recreated and when the channel changes. It is reset only on READY.
                mChannelActivity.incrementVideoPlaybackErrorCounter();

                // Show a progress bar to notify user that something is going on
                mBuffering.setVisibility(View.VISIBLE);

                // Retry playback only if the network is not disconnected: first with the current URL,
                // and after a number of failures by reloading the channel details from the API.
                if (mChannelActivity == null || !mChannelActivity.isNetworkDisconnected()) {
                    // The first two errors are retried with the same URL
                    if (mChannelActivity.getVideoPlaybackErrorCounter() <= 2) {
                        Log.w(TAG, "playback error counter is " + mChannelActivity.getVideoPlaybackErrorCounter() + ", retrying after 5 seconds with the same URL ...");

                        // Remove any pending callback
                        if (mVideoPlaybackErrorRunnable != null) {
                            // Only one retry is pending at a time. A newer error replaces the
                            // older retry.
                            mVideoPlaybackErrorHandler.removeCallbacks(mVideoPlaybackErrorRunnable);
                        }

                        mVideoPlaybackErrorRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // runOnUiThread runs at once when already on the UI thread, so
                                // this wrapper adds no extra delay.
                                mChannelActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (channel.isRadio()) {
                                            mSimpleExoPlayerControl.playRadioStream(url);
                                        } else {
                                            // Passes false for the same flag that
                                            // playChannelStream sets from the error counter, which
                                            // is already above 0 here.
                                            mSimpleExoPlayerControl.playLiveStream(url, false);
                                        }
                                    }
                                });
                            }
                        };

                        // Retry playback of current channel without reloading channel details
                        mVideoPlaybackErrorHandler.postDelayed(mVideoPlaybackErrorRunnable, 5000);
                    } else {
                        // If this is a preview HLS stream, just stop it
                        if (isPreviewMode) {
                            // A failing preview is not retried or reported. Only the spinner is
                            // cleared.
                            Log.w(TAG, "preview HLS stream playback error");
                            mBuffering.setVisibility(View.GONE);
                        } else {
                            // Display a notice to the user
                            SharedPreferences appPreferences = mChannelActivity.getSharedPreferences("DictionaryPreferences", Context.MODE_PRIVATE);
                            String playbackError = appPreferences.getString("channel_playback_error", getString(R.string.channel_playback_error));
                            Toast.makeText(mChannelActivity, playbackError, Toast.LENGTH_LONG).show();

                            // Start with a 10 seconds delay, then increase it on every further error
                            if (mChannelActivity.getVideoPlaybackErrorDelay() == 0) {
                                mChannelActivity.setVideoPlaybackErrorDelay(10000);
                            } else {
                                mChannelActivity.incrementVideoPlaybackErrorDelay();
                            }

                            Log.w(TAG, "playback error counter is " + mChannelActivity.getVideoPlaybackErrorCounter() + ", retrying after " +  mChannelActivity.getVideoPlaybackErrorDelay() / 1000 + " seconds, reloading channel details from server ...");

                            // Remove any pending callback
                            if (mVideoPlaybackErrorRunnable != null) {
                                mVideoPlaybackErrorHandler.removeCallbacks(mVideoPlaybackErrorRunnable);
                            }

                            mVideoPlaybackErrorRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    mChannelActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Goes through changeChannel with a nonzero error
                                            // counter, which forces a fresh API load instead of
                                            // reusing the same URL.
                                            changeChannel();
                                        }
                                    });
                                }
                            };

                            // Retry playback of current channel, but this time updating
                            // entire channel details from API server to obtain any new data (like channel URL).
                            mVideoPlaybackErrorHandler.postDelayed(mVideoPlaybackErrorRunnable, mChannelActivity.getVideoPlaybackErrorDelay());

                            // Report playback error to the server
                            final String username = mChannelActivity.getSharedPreferences("ApiPreferences", Context.MODE_PRIVATE).getString("username", "<guest>");
                            // Every error from the third on is reported, not only the first one.
                            // The success response is ignored.
                            Api.getInstance(mChannelActivity.getApplicationContext()).reportPlaybackError(
                                    username,
                                    PlaybackTimer.getInstance(mChannelActivity).getDeviceNotifier().getDeviceId(),
                                    PlaybackTimer.getInstance(mChannelActivity).getDeviceNotifier().getDeviceName(),
                                    url,
                                    "channel",
                                    channel.getId(),
                                    mChannelActivity.getVideoPlaybackErrorCounter(),
                                    error,
                                    exception,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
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
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                    Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onPositionDiscontinuity: " + reason);
                }
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                    Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onPlaybackParametersChanged");
                }
            }

            @Override
            public void onSeekProcessed() {
                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                    Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onSeekProcessed");
                }
            }
        });
    }

    protected void playPreviewStream(String previewStreamUrl) {
        final Channel channel = mChannelProvider.getCurrent();

        // Both conditions are needed. Preview must be enabled, and the timeout must be positive,
        // so a timeout of 0 means no preview.
        if (channel.isFreePreview() && channel.getFreePreviewTimeout() > 0) {
            // The preview of a channel is played only once per session
            final ArrayList<Integer> expiredPreviewChannels = ((MyApplication) mChannelActivity.getApplication()).getExpiredPreviewChannels();

            if (expiredPreviewChannels.contains(channel.getId())) {
                // Preview for this channel already played once
                Log.d(TAG, "Skipping preview stream playback because it already played this session");
                // An earlier stream can still be playing here, so it is stopped explicitly even
                // though the error screen already stopped it.
                stopPlayback();
            } else {
                // Start playing preview HLS stream
                playChannelStream(channel, previewStreamUrl, true);

                // Stop any pending preview stream runnable from previous channel
                if (mPreviewStreamRunnable != null) {
                    mPreviewStreamHandler.removeCallbacks(mPreviewStreamRunnable);
                }

                // The view is shown again because showErrorScreen hid it just before the preview
                // started.
                mChannelPlayerView.setVisibility(View.VISIBLE);

                // After the free preview timeout, stop the preview stream and mark it as expired
                mPreviewStreamRunnable = new Runnable() {
                    public void run() {
                        Log.d(TAG, "Stopping preview stream after " + channel.getFreePreviewTimeout() + " seconds and mark channel preview as expired");
                        stopPlayback();

                        expiredPreviewChannels.add(channel.getId());
                    }
                };

                // The timeout is given in seconds. For example, 60 stops the preview after 60000
                // ms. The channel is marked expired only if this runnable actually runs.
                mPreviewStreamHandler.postDelayed(mPreviewStreamRunnable, channel.getFreePreviewTimeout() * 1000);
            }
        } else {
            Log.d(TAG, "Skipping preview stream playback because it was disabled from admin");
        }
    }

    private boolean isPreviousUri(String url) {
        // The comparison itself is done by Utils.isPreviousUri against the last URL the host
        // played.
        return Utils.isPreviousUri(mSimpleExoPlayerControl.getPreviousPlaybackUrl(), url);
    }

    protected void stopPlayback() {
        SimpleExoPlayer simpleExoPlayer = mSimpleExoPlayerControl.getSimpleExoPlayer();
        if (simpleExoPlayer == null) {
            return;
        }

        // Stopping does not release the player. The host keeps it for later streams.
        simpleExoPlayer.stop();
    }

    /**
     * Stops playback and the playback timer before showing the message, so audio never keeps
     * playing behind an error.
     */
    protected void showErrorScreen(String message) {
        stopPlayback();
        mPlaybackTimer.stop();

        // hide playback
        mChannelPlayerView.setVisibility(View.GONE);
        mBuffering.setVisibility(View.GONE);
        mRadioPlayer.setVisibility(View.GONE);

        // show message
        mPlaybackError.setText(message);
        mPlaybackError.setVisibility(View.VISIBLE);
    }

    /**
     * Add a new number to process according to the current state of digits typed by the user and
     * also display this value into the channel requested component.
     * <p>
     * Whenever user digits a new number in its remote control, a new number is added. When all
     * the digits are read, this method will trigger another one tha will perform a channel change
     * to the new type channel.
     *
     * @param digit
     */
    public void handleDigit(int digit) {
        // Add entered number to channel changer helper
        try {
            // The helper rejects invalid digits with IllegalArgumentException. The digit is
            // dropped and the shown number stays as it was.
            mChannelChanger.handle(digit);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "invalid digit: " + e.toString());
            return;
        }

        // Display all entered digits
        mRequestedChannel.setText(mChannelChanger.getRequestedChannelNumberFormatted());
        mRequestedChannel.setVisibility(View.VISIBLE);

        // A complete number changes the channel at once. Otherwise the timer restarts, so the
        // entry is submitted 3 s after the last digit.
        if (mChannelChanger.isComplete()) {
            changeChannelByRequest();
        } else {
            // Reset channel changer timer
            setChannelChangerTimer();
        }
    }

    private void setChannelChangerTimer() {
        cancelChannelChangerTimer();

        // java.util.Timer runs its task on a background thread, so UI work must go through
        // runOnUiThread.
        mChannelChangerTimer = new Timer();
        mChannelChangerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mChannelActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        changeChannelByRequest();
                    }
                });
            }
        }, 3000);
    }

    private void cancelChannelChangerTimer() {
        if (mChannelChangerTimer != null) {
            mChannelChangerTimer.cancel();
            mChannelChangerTimer = null;
        }
    }

    public void hideChannelChanger() {
        mRequestedChannel.setVisibility(View.GONE);
    }

    /**
     * Process the currently requested channel number by passing it to the channel number
     * requested listener.
     */
    private void changeChannelByRequest() {
        // Cancel channel changer timer if it was not canceled already
        cancelChannelChangerTimer();

        // Read the requested channel number from helper and process it, changing the channel by
        // calling the listener.
        try {
            // IndexOutOfBoundsException here means the typed number has no matching channel.
            int number = mChannelChanger.getRequestedChannelNumber();

            // Pass the requested channel number to listener
            if (mChannelNumberRequestedListener != null) {
                mChannelNumberRequestedListener.onChannelNumberRequested(number);
            }
        } catch (IndexOutOfBoundsException e) {
            // Inform the user that the channel number entered is not available, by just
            // changing the text in the box
            Timer notFoundTimer = new Timer();
            notFoundTimer.schedule(new TimerTask() {
                public void run() {
                    notFoundTimer.cancel();
                    mChannelActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            mRequestedChannel.setText("not found");
                        }
                    });
                }
            }, 500);

            // After this display of not found, hide channel changer
            Timer hideTimer = new Timer();
            hideTimer.schedule(new TimerTask() {
                public void run() {
                    hideTimer.cancel();
                    mChannelActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            mRequestedChannel.setVisibility(View.GONE);
                        }
                    });
                }
            }, 3000);
        }

        // Reset channel changer requested channel number
        mChannelChanger.reset();
    }

    // MediaSourceEventListener

    @Override
    public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {
        if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
            // Intervals are logged only when the start time is known. C.TIME_UNSET marks unknown
            // media times.
            if (mediaStartTimeMs != C.TIME_UNSET) {
                Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadStarted for interval " + getTimeString(mediaStartTimeMs) + " - " + getTimeString(mediaEndTimeMs) + " ==> " + ((dataSpec != null) ? dataSpec.uri : "unknown uri"));
            } else {
                Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadStarted ==> " + ((dataSpec != null) ? dataSpec.uri : "unknown uri"));
            }
        }
    }

    @Override
    public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
        if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
            if (mediaStartTimeMs != C.TIME_UNSET) {
                // This branch reads dataSpec.uri without the null check used on the other
                // branches.
                Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCompleted for interval " + getTimeString(mediaStartTimeMs) + " - " + getTimeString(mediaEndTimeMs) + ": loaded " + Formatter.formatShortFileSize(mChannelActivity, bytesLoaded) + " in " + getTimeString(loadDurationMs) + " seconds ==> " + dataSpec.uri);
            } else {
                Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCompleted: loaded " + Formatter.formatShortFileSize(mChannelActivity, bytesLoaded) + " in " + getTimeString(loadDurationMs) + " seconds ==> " + ((dataSpec != null) ? dataSpec.uri : "unknown uri"));
            }
        }
    }

    @Override
    public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
        if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
            if (mediaStartTimeMs != C.TIME_UNSET) {
                Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCanceled for interval " + getTimeString(mediaStartTimeMs) + " - " + getTimeString(mediaEndTimeMs) + " ==> " + ((dataSpec != null) ? dataSpec.uri : "unknown uri"));
            } else {
                Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCanceled ==> " + ((dataSpec != null) ? dataSpec.uri : "unknown uri"));
            }
        }
    }

    @Override
    public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {
        if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
            if (mediaStartTimeMs != C.TIME_UNSET) {
                Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "adaptive media source onLoadError for interval " + getTimeString(mediaStartTimeMs) + " - " + getTimeString(mediaEndTimeMs) + " ==> " + ((dataSpec != null) ? dataSpec.uri : "unknown uri"));
            } else {
                Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "adaptive media source onLoadError ==> " + ((dataSpec != null) ? dataSpec.uri : "unknown uri"));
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

    // Utility method for prettifying time
    private static String getTimeString(long ms) {
        // If time is unspecified, just say question mark
        if (ms == C.TIME_UNSET) {
            return "?";
        }

        long hours, minutes, seconds, millis;

        hours = TimeUnit.MILLISECONDS.toHours(ms);
        // Each unit is subtracted before the next smaller one is taken, so every field holds only
        // its own remainder.
        ms -= TimeUnit.HOURS.toMillis(hours);

        minutes = TimeUnit.MILLISECONDS.toMinutes(ms);
        ms -= TimeUnit.MINUTES.toMillis(minutes);

        seconds = TimeUnit.MILLISECONDS.toSeconds(ms);
        millis = ms - TimeUnit.SECONDS.toMillis(seconds);

        // If hours are larger than zero, print them in HH:MM:SS.mmm format,
        // if not, only print MM:SS.mmm
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d.%03d", hours, minutes, seconds, millis);
        } else {
            return String.format(Locale.US, "%02d:%02d.%03d", minutes, seconds, millis);
        }
    }

    /**
     * Setup player timeout and pause it logic based on channel playback and user interaction
     * on the screen
     *
     * @return whether a displayed player timeout or player paused screen was interrupted
     */
    public boolean setupPlayerTimeout() {
        boolean playerInterrupted = false;

        // If the player timeout screen or player paused screen is displayed, hide it
        if (mIsPlayerTimeout || mIsPlayerPaused) {
            playerInterrupted = true;

            // Only one prompt is reset. The timeout prompt takes priority, and only the paused
            // reset restarts playback.
            if (mIsPlayerTimeout) {
                resetPlayerTimeout();
            } else if (mIsPlayerPaused) {
                resetPlayerPaused();
            }
        }

        // Both pending runnables are cancelled before any new one is armed, so only one countdown
        // is ever active.
        cancelPlayerTimeout();

        if (mChannelActivity == null
                || mChannelActivity.isDestroyed()
                || mChannelActivity.isFinishing()) {
            // With no activity there is no application to read the timeout from, so nothing is
            // armed. In that case false is returned even if a prompt was just hidden.
            return false;
        }

        // After the configured player timeout, show the player timeout screen
        if (mShouldPlayerTimeout) {
            mPlayerTimeoutRunnable = new Runnable() {
                public void run() {
                    handlePlayerTimeout();
                }
            };

            // The delay is read again from the application each time, so a changed setting applies
            // from the next reset.
            mPlayerTimeoutHandler.postDelayed(
                    mPlayerTimeoutRunnable,
                    ((MyApplication) mChannelActivity.getApplication()).getPlayerTimeout()
            );
        }

        return playerInterrupted;
    }

    private void cancelPlayerTimeout() {
        if (mPlayerTimeoutRunnable != null) {
            mPlayerTimeoutHandler.removeCallbacks(mPlayerTimeoutRunnable);
        }

        if (mPlayerPausedRunnable != null) {
            mPlayerPausedHandler.removeCallbacks(mPlayerPausedRunnable);
        }
    }

    /**
     * Show the player timeout prompt, asking the user to confirm that they are still watching.
     * If there is no answer in 30 seconds, the player gets paused.
     */
    protected void handlePlayerTimeout() {
        mIsPlayerTimeout = true;

        mPlayerTimeoutContainer.setVisibility(View.VISIBLE);
        mPlayerTimeoutOption.requestFocus();

        // If the prompt is not answered within 30 seconds, pause the player
        mPlayerPausedRunnable = new Runnable() {
            public void run() {
                handlePlayerPaused();
            }
        };
        // 30 s after the prompt appears, playback pauses unless setupPlayerTimeout cancels this
        // first.
        mPlayerPausedHandler.postDelayed(mPlayerPausedRunnable, 30 * 1000);
    }

    /**
     * Hide player timeout prompt
     */
    protected void resetPlayerTimeout() {
        mIsPlayerTimeout = false;

        mPlayerTimeoutContainer.setVisibility(View.GONE);
    }

    /**
     * Hide the player timeout prompt, show the player paused prompt and pause playback
     */
    protected void handlePlayerPaused() {
        mIsPlayerTimeout = false;

        mPlayerTimeoutContainer.setVisibility(View.GONE);

        mIsPlayerPaused = true;

        mPlayerPausedContainer.setVisibility(View.VISIBLE);
        mPlayerPausedOption.requestFocus();

        SimpleExoPlayer simpleExoPlayer = mSimpleExoPlayerControl.getSimpleExoPlayer();
        if (simpleExoPlayer == null) {
            return;
        }

        // Pausing goes through playWhenReady, so the stream can resume where it is without being
        // reloaded.
        simpleExoPlayer.setPlayWhenReady(false);
    }

    protected void resetPlayerPaused() {
        mIsPlayerPaused = false;

        mPlayerPausedContainer.setVisibility(View.GONE);

        SimpleExoPlayer simpleExoPlayer = mSimpleExoPlayerControl.getSimpleExoPlayer();
        if (simpleExoPlayer == null) {
            return;
        }

        // Clearing the paused prompt always resumes playback, even if the user had paused it some
        // other way.
        simpleExoPlayer.setPlayWhenReady(true);
    }

    /**
     * Registers the audio noisy receiver. After a registration, whenever the audio output
     * changes from high-quality (such as Bluetooth) to low-quality (such as the built-in
     * speaker), we have to pause playback (otherwise it would be jarring to the user as
     * the audio suddenly comes out from the speaker instead of the Bluetooth headphones
     * she is presumably using).
     */
    private void registerAudioNoisyReceiver() {
        // Without a ChannelActivity there is nothing to register on, and the flag stays false.
        if (mChannelActivity == null) {
            return;
        }

        if (!mAudioNoisyReceiverRegistered) {
            mChannelActivity.registerReceiver(mAudioNoisyReceiver, AUDIO_NOISY_INTENT_FILTER);
            mAudioNoisyReceiverRegistered = true;
        }
    }

    /**
     * Unregisters the audio noisy receiver. See {@link #registerAudioNoisyReceiver}.
     */
    private void unregisterAudioNoisyReceiver() {
        if (mChannelActivity == null) {
            return;
        }

        if (mAudioNoisyReceiverRegistered) {
            mChannelActivity.unregisterReceiver(mAudioNoisyReceiver);
            mAudioNoisyReceiverRegistered = false;
        }
    }

    // AudioFocusAwarePlayer

    @Override
    public void play() {
        SimpleExoPlayer simpleExoPlayer = mSimpleExoPlayerControl.getSimpleExoPlayer();
        if (simpleExoPlayer != null) {
            simpleExoPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    public void pause() {
        SimpleExoPlayer simpleExoPlayer = mSimpleExoPlayerControl.getSimpleExoPlayer();
        if (simpleExoPlayer != null) {
            simpleExoPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public void stop() {
        stopPlayback();
    }

    @Override
    public boolean isPlaying() {
        // A player whose playWhenReady is set counts as playing, even while it is buffering.
        SimpleExoPlayer simpleExoPlayer = mSimpleExoPlayerControl.getSimpleExoPlayer();
        return simpleExoPlayer != null && simpleExoPlayer.getPlayWhenReady();
    }

    @Override
    public void setVolume(float volume) {
        // Focus callbacks can come after the fragment is detached or the activity is finishing. In
        // that case the volume change is ignored.
        if (mChannelActivity == null
                || mChannelActivity.isDestroyed()
                || mChannelActivity.isFinishing()
                || !isAdded()) {
            return;
        }

        SimpleExoPlayer simpleExoPlayer = mSimpleExoPlayerControl.getSimpleExoPlayer();
        if (simpleExoPlayer != null) {
            simpleExoPlayer.setVolume(volume);
        }
    }

    /**
     * Subclasses refresh their subtitle control here. It is called only for non-preview TV
     * streams, after each track change.
     */
    protected void updateSubtitleButton() {
    }

    private String getStateString(int state) {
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
