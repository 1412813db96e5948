/*
 * Hosts a TV channel viewer: it loads a channel list from the backend, shows it as a list, a guide
 * or fullscreen playback, and owns the one ExoPlayer that the fragments drive through the
 * SimpleExoPlayerControl methods. Each onResume builds a fresh player and a connectivity receiver,
 * then either reuses the ChannelProvider singleton's channels or reloads them.
 * launchRequestedFragment then picks the screen from initialFragment and extraChannelId. Both
 * fields are rewritten whenever the user moves to the player or guide, so a later reload returns
 * to the same screen. Remote-control keys are routed to whichever fragment is visible, found by
 * the tags "channel_playback_fragment" and "channel_guide_fragment".
 */
package com.raltatia.ui.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.TextTracksHelper;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.listener.OnChannelGuideRequestedListener;
import com.raltatia.ui.listener.OnChannelNumberRequestedListener;
import com.raltatia.ui.listener.OnChannelSelectedListener;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.ChannelProvider;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for channel selection, guide requests and number requests from its
 * fragments, as their player controller, and as the event sink for the bandwidth meter.
 */
public class ChannelActivity extends BaseActivity implements
		OnChannelSelectedListener, OnChannelGuideRequestedListener,
		OnChannelNumberRequestedListener, SimpleExoPlayerControl,
		BandwidthMeter.EventListener {
	/**
	 * Process-wide channel store shared with the fragments. Its contents and its
	 * isSocialBroadcasts flag outlive this activity, which lets onResume skip a reload.
	 */
	private final ChannelProvider mChannelProvider = ChannelProvider
			.getInstance();
	private static final String TAG = ChannelActivity.class.getName();

	/**
	 * Intent extra key whose int value chooses the first screen; when it is absent, the channel
	 * list is shown.
	 */
	static public final String INITIAL_FRAGMENT = "INITIAL_FRAGMENT";
	static public final int INITIAL_FRAGMENT_CHANNEL_LIST = 0x101;
	static public final int INITIAL_FRAGMENT_CHANNEL_GUIDE = 0x102;
	static public final int INITIAL_FRAGMENT_CHANNEL_PLAYER = 0x103;
	static public final String EXTRA_CHANNEL_ID = "channel_id";
	static public final String EXTRA_CHANNEL_TYPE = "channel_type";
	/**
	 * The channel type extra reuses the two screen values: 0x101 for OTT and 0x102 for social
	 * broadcasts. onCreate only compares against 0x101, so any other value selects social
	 * broadcasts.
	 */
	static public final int EXTRA_CHANNEL_TYPE_OTT = INITIAL_FRAGMENT_CHANNEL_LIST;
	static public final int EXTRA_CHANNEL_TYPE_SOCIAL_BROADCASTS = INITIAL_FRAGMENT_CHANNEL_GUIDE;

	/**
	 * Built in setupPlayer with the shared bandwidth meter, so every HTTP transfer feeds the
	 * adaptive bitrate estimate.
	 */
	private DataSource.Factory mMediaDataSourceFactory;
	private DefaultBandwidthMeter mBandwidthMeter;
	private SimpleExoPlayer mSimpleExoPlayer;
	/**
	 * Registered once on each new player, and fragments swap the delegate it forwards to. It is
	 * replaced in every setupPlayer, so a delegate set before a pause is dropped and must be set
	 * again after resume.
	 */
	private ExoPlayerEventListenerProxy mExoPlayerEventListenerProxy;
	private MediaSourceEventListenerProxy mMediaSourceEventListenerProxy;
	/**
	 * Created in setupPlayer on the UI thread, so media source and bandwidth callbacks are posted
	 * to the main thread.
	 */
	private Handler mMainHandler;
	private Timer mChangeChannelTimer;
	/**
	 * Throttle gate for key-driven channel stepping. It is volatile because the changeChannel
	 * timer reopens it from the Timer's background thread while key handlers read it on the UI
	 * thread.
	 */
	private volatile boolean mChangeChannelAllowed = true;
	private boolean mIsCastEnabled;
	private TextTracksHelper textTracksHelper;
	private BroadcastReceiver mConnectivityChangeReceiver;
	private LoadingFragment mLoadingFragment;

	private Api mApi;
    /**
     * Each loading flag is true while its backend request is outstanding, so onStop cancels only
     * requests still in flight.
     */
    boolean mOttChannelsLoading = false;
    /**
     * True when social broadcasts rather than OTT channels are shown. It decides which list is
     * loaded and whether the provider's cached list can be reused.
     */
    boolean mSocialBroadcasts = false;
    boolean mSocialBroadcastsLoading = false;
	boolean mRadioChannelsLoading = false;
	/**
	 * URL last handed to the player. onChannelSelected compares a new channel's URL with it to
	 * decide whether to stop the player first.
	 */
	private String mPreviousPlaybackUrl;
	/**
	 * Any value above zero makes the reconnect snackbar restart playback when it is dismissed.
	 */
	private int mVideoPlaybackErrorCounter = 0;
	private int mVideoPlaybackErrorDelay = 0;
	private boolean mIsNetworkDisconnected = false;
    /**
     * Screen to show once channels are available, one of the INITIAL_FRAGMENT_* values. It is
     * updated on navigation so that reloads land on the same screen.
     */
    private int initialFragment;
    /**
     * Channel id to make current before opening the guide or player. Zero or less keeps the choice
     * restored from history.
     */
    private int extraChannelId;
	/**
	 * One fullscreen fragment instance is reused for every playback, and the key handlers call
	 * this field directly.
	 */
	private ChannelFullscreenFragment mChannelFullscreenFragment;
	/**
	 * Cached error screen that getErrorFragment reuses.
	 */
	private ErrorFragment mErrorFragment;
	private View mRootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Removing the saved fragment state before super.onCreate stops the support
		// FragmentManager from recreating old fragments. The screen is then rebuilt from the
		// intent and the channel data.
		if (savedInstanceState != null) {
			savedInstanceState.remove("android:support:fragments");
		}
		super.onCreate(savedInstanceState);

		// Cast UI counting in onResume and onPause happens only when this check succeeds.
		mIsCastEnabled = Utils.checkGooglePlayServices(this);

		setContentView(R.layout.activity_fragment);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mRootView = findViewById(R.id.container);
		mApi = Api.getInstance(getApplicationContext());
        // The loading screen stays in the container until launchRequestedFragment or an error
        // screen replaces it.
        mLoadingFragment = LoadingFragment.newInstance(getResources().getString(R.string.loading_channels_list));
		mChannelFullscreenFragment = new ChannelFullscreenFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, mLoadingFragment);
        ft.commitAllowingStateLoss();

        initialFragment = getIntent().getIntExtra(INITIAL_FRAGMENT, INITIAL_FRAGMENT_CHANNEL_LIST);
        extraChannelId = getIntent().getIntExtra(EXTRA_CHANNEL_ID, 0);
        // Example: an EXTRA_CHANNEL_TYPE of 0x102 gives true, while a missing extra defaults to
        // 0x101 and gives false.
        mSocialBroadcasts = getIntent().getIntExtra(EXTRA_CHANNEL_TYPE, EXTRA_CHANNEL_TYPE_OTT) != EXTRA_CHANNEL_TYPE_OTT;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A new player is built on every resume, because onPause releases the previous one.
		setupPlayer();

		// register a network change receiver that notifies the user about
		// connectivity changes and restarts a failed playback after reconnecting
		mConnectivityChangeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().compareTo(
						ConnectivityManager.CONNECTIVITY_ACTION) == 0) {
					ConnectivityManager cm = (ConnectivityManager) context
							.getSystemService(
									Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = cm.getActiveNetworkInfo();
					// Connected or connecting counts as online. The "connected" snackbar appears
					// only if a disconnect was recorded earlier, so an online report with no prior
					// disconnect shows nothing.
					if (networkInfo != null
							&& networkInfo.isConnectedOrConnecting()) {
						Log.d(TAG, "Got network isConnected()");
						if (mRootView != null && mIsNetworkDisconnected == true) {
							CoordinatorLayout coordinatorLayout = (CoordinatorLayout) mRootView
									.findViewById(R.id.network_status_snackbar_container);
							// Falls back to the root view when the layout has no dedicated
							// snackbar container.
							Snackbar snackBar = coordinatorLayout != null ?
									Snackbar
											.make(coordinatorLayout,
													R.string.network_connected,
													Snackbar.LENGTH_SHORT)
									:
									Snackbar
											.make(mRootView,
													R.string.network_connected,
													Snackbar.LENGTH_SHORT);
							// Playback is restarted only after the snackbar closes, and only if a
							// playback error was counted.
							snackBar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
								@Override
								public void onDismissed(Snackbar snackbar, int event) {
									super.onDismissed(snackbar, event);
									if (mVideoPlaybackErrorCounter > 0) {
										restartPlayback();
									}
								}
							});
							snackBar.show();
						}
						mIsNetworkDisconnected = false;
					} else if (networkInfo != null
							&& networkInfo.getState() != NetworkInfo.State.DISCONNECTED) {
						Log.d(TAG, "Ignoring network info state: "
								+ networkInfo.getState().toString());
					} else if (intent.getBooleanExtra(
							ConnectivityManager.EXTRA_NO_CONNECTIVITY, true)) {
						Log.d(TAG,
								"Got network disconnect and there is no other connection available");
						if (mRootView != null
								&& mIsNetworkDisconnected == false) {
							CoordinatorLayout coordinatorLayout = (CoordinatorLayout) mRootView
									.findViewById(R.id.network_status_snackbar_container);
							// Unlike the short reconnect snackbar, this one is indefinite and
							// stays until dismissed. mIsNetworkDisconnected keeps it from being
							// shown again on repeated disconnect broadcasts.
							Snackbar snackBar = (coordinatorLayout != null) ?
									Snackbar
											.make(coordinatorLayout,
													R.string.network_disconnected,
													Snackbar.LENGTH_INDEFINITE)
									:
									Snackbar
											.make(mRootView,
													R.string.network_disconnected,
													Snackbar.LENGTH_INDEFINITE);
							snackBar.show();
						}
						mIsNetworkDisconnected = true;
					} else {
						Log.d(TAG,
								"Got network disconnect, but we still have connectivity");
					}
				} else {
					Log.e(TAG, "Unknown intent action: " + intent.getAction());
				}
			}
		};
		registerReceiver(
				mConnectivityChangeReceiver,
				new IntentFilter(
						ConnectivityManager.CONNECTIVITY_ACTION));

		// Paired with decrementUiCounter in onPause. An IllegalStateException from the cast
		// manager is ignored, so playback still works without cast.
		if (mIsCastEnabled) {
			try {
				VideoCastManager.getInstance().incrementUiCounter();
			} catch (IllegalStateException e) {
				// Ignored
			}
		}

		// check if channel list is loaded and we are displaying the same type of channel list
		// if so - using the local list
		if (mChannelProvider.getSize() > 0) {
            // Cached channels are reused only when they are of the requested type; otherwise
            // loadChannels clears them and fetches again.
            if (mSocialBroadcasts == mChannelProvider.isSocialBroadcasts()) {
                launchRequestedFragment();
            } else {
                loadChannels(mSocialBroadcasts);
            }
		} else {
			loadChannels(mSocialBroadcasts);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Releasing the player nulls mSimpleExoPlayer, so selection and play calls return early
		// until the next onResume.
		releasePlayer();

		// The null check and reset keep the same receiver from being unregistered twice.
		if (mConnectivityChangeReceiver != null) {
			unregisterReceiver(mConnectivityChangeReceiver);
			mConnectivityChangeReceiver = null;
		}

		if (mIsCastEnabled) {
			try {
				VideoCastManager.getInstance().decrementUiCounter();
			} catch (IllegalStateException e) {
				// Ignored
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// cancel all pending requests
		if (mOttChannelsLoading == true) {
			mApi.cancelAll("Api:getOTTChannels");
		}

		if (mSocialBroadcastsLoading == true) {
			mApi.cancelAll("Api:getSocialBroadcasts");
		}

		if (mRadioChannelsLoading == true) {
			mApi.cancelAll("Api:getRadioChannels");
		}
	}

    /**
     * Starts the playback of a selected channel.
     *
     * @param channel
     *            Channel.
     */
    @Override
    public void onChannelSelected(Channel channel) {
        // Delegates with a back stack entry, so Back returns from the player to the screen below
        // it.
        onChannelSelected(channel, true);
    }

	@Override
	public void onChannelSelected(Channel channel, boolean addToBackStack) {
		// When the player is released (between onPause and onResume) or the activity is closing,
		// the selection is dropped.
		if (isDestroyed() || isFinishing() || mSimpleExoPlayer == null)
			return;

		// TV Everywhere and Sling channels are handed to Utils to launch and do not touch history,
		// the current channel or the player.
		if (channel.isTvEverywhere()) {
			Utils.launchTvEverywhereChannel(this, channel);
		} else if (channel.isSling()) {
			Utils.launchSlingChannel(this, channel);
		} else {
			History.getInstance(this).setHistoryChannelId(channel.getId());
			mChannelProvider.setCurrent(channel);
			// The player is stopped only when Utils.isPreviousUri says the new URL differs from
			// the previous one, so reselecting the playing stream does not interrupt it.
			if (Utils.isPreviousUri(mPreviousPlaybackUrl, channel.getUrl()) == false) {
				mSimpleExoPlayer.stop();
			}

            // Recording the player as the target screen means a reload from onResume reopens
            // playback on this channel.
            initialFragment = INITIAL_FRAGMENT_CHANNEL_PLAYER;
            extraChannelId = channel.getId();

			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.replace(R.id.container, mChannelFullscreenFragment, "channel_playback_fragment");
			// The entry is pushed only when the back stack is empty, so repeated selections never
			// stack several player entries.
			if (addToBackStack == true && getSupportFragmentManager().getBackStackEntryCount() == 0) {
				ft.addToBackStack(null);
			}

			ft.commitAllowingStateLoss();
		}
	}

    @Override
    public void onChannelGuideRequested() {
        // Does nothing when the guide is already showing, so a second guide is never stacked.
        Fragment channelGuideFragment = getSupportFragmentManager().findFragmentByTag("channel_guide_fragment");
        if (channelGuideFragment == null || !channelGuideFragment.isVisible()) {
            // The target stays the player, not the guide, so a reload after resume returns to
            // playback on the current channel.
            initialFragment = INITIAL_FRAGMENT_CHANNEL_PLAYER;
            Channel currentChannel = mChannelProvider.getCurrent();
            if (currentChannel != null) {
                extraChannelId = currentChannel.getId();
            }
            channelGuideFragment = ChannelGuideFragment.newInstance(mSocialBroadcasts);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, channelGuideFragment, "channel_guide_fragment");
            // Unlike the guide key in onKeyDown, this path records a back stack entry, so Back
            // returns to the previous screen.
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        }
    }

	@Override
	public void onChannelNumberRequested(int number) {
		final Channel channel = mChannelProvider.getByNumber(number);
		if (channel.isTvEverywhere()) {
            // External channels launch after 350 ms on a one-shot Timer. The TimerTask cancels its
            // own Timer, which ends the background thread, and runOnUiThread moves the fragment
            // and launch calls back to the UI thread.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					runOnUiThread(new Runnable() {
						public void run() {
							mChannelFullscreenFragment.hideChannelChanger();
							Utils.launchTvEverywhereChannel(ChannelActivity.this, channel);
						}
					});
				}
			}, 350);
			return;
		} else if (channel.isSling()) {
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					runOnUiThread(new Runnable() {
						public void run() {
							mChannelFullscreenFragment.hideChannelChanger();
							Utils.launchSlingChannel(ChannelActivity.this, channel);
						}
					});
				}
			}, 350);
			return;
		}
		// Other channels become current in history and in the provider, then the fullscreen
		// fragment switches playback itself.
		History.getInstance(this).setHistoryChannelId(channel.getId());
		mChannelProvider.setCurrent(channel);
		mChannelFullscreenFragment.changeChannel();
	}

	@Override
	public SimpleExoPlayer getSimpleExoPlayer() {
		// Null between onPause and the next onResume.
		return mSimpleExoPlayer;
	}

	@Override
	public TextTracksHelper getTextTracksHelper() {
		return textTracksHelper;
	}

	@Override
	public String getPreviousPlaybackUrl() {
		return mPreviousPlaybackUrl;
	}

	@Override
	public void playLiveStream(String url, boolean resetState) {
		if (isDestroyed() || isFinishing() || mSimpleExoPlayer == null)
			return;
		// The URL is recorded before preparing, so later selections compare against it. The HLS
		// source uses the shared data source factory, and its events reach the proxy through
		// mMainHandler.
		mPreviousPlaybackUrl = url;
		MediaSource mediaSource = new HlsMediaSource.Factory(
				mMediaDataSourceFactory).createMediaSource(Uri.parse(url),
				mMainHandler, mMediaSourceEventListenerProxy);
		// The second argument resets the position. The third lets the caller choose whether the
		// previous state is kept, for example when the same live stream is re-prepared.
		mSimpleExoPlayer.prepare(mediaSource, true, resetState);
	}

	@Override
	public void playRadioStream(String url) {
		if (isDestroyed() || isFinishing() || mSimpleExoPlayer == null)
			return;
		mPreviousPlaybackUrl = url;
		// Radio URLs use a progressive extractor source instead of HLS. The one-argument prepare
		// resets both position and state.
		MediaSource mediaSource = new ExtractorMediaSource.Factory(
				mMediaDataSourceFactory).createMediaSource(Uri.parse(url),
				mMainHandler, mMediaSourceEventListenerProxy);
		mSimpleExoPlayer.prepare(mediaSource);
	}

	@Override
	public void setExoPlayerEventListener(Player.EventListener listener) {
		// Replaces the delegate rather than adding a listener, so only one fragment at a time
		// receives player events.
		mExoPlayerEventListenerProxy.setEventListener(listener);

	}

	@Override
	public void setMediaSourceEventListener(MediaSourceEventListener listener) {
		mMediaSourceEventListenerProxy.setEventListener(listener);
	}

	@Override
	public void cancelMediaSourceEventListeners() {
		// Clearing the delegate stops media source events from reaching a fragment that is going
		// away.
		mMediaSourceEventListenerProxy.setEventListener(null);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Releasing any key reopens the gate that changeChannel closes. Separate presses are
		// therefore never blocked, while a held key that repeats onKeyDown steps at most once per
		// 250 ms.
		mChangeChannelAllowed = true;

		ChannelFullscreenFragment channelFullscreenFragment = (ChannelFullscreenFragment) getSupportFragmentManager()
				.findFragmentByTag("channel_playback_fragment");
		if (channelFullscreenFragment == null || !channelFullscreenFragment.isVisible())
			return super.onKeyUp(keyCode, event);

		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_PAGE_UP:
		case KeyEvent.KEYCODE_PAGE_DOWN:
		case KeyEvent.KEYCODE_CHANNEL_UP:
		case KeyEvent.KEYCODE_CHANNEL_DOWN:
			if (channelFullscreenFragment.isPickSubstitlesOpen()) {
				return super.onKeyUp(keyCode, event);
			} else {
				mChannelFullscreenFragment.changeChannel();
				break;
			}
		default:
			return super.onKeyUp(keyCode, event);
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.d(TAG, event.toString());

		// The guide key, or gamepad button 7, acts only once channels are loaded, and it toggles
		// between the guide and playback.
		if ((keyCode == KeyEvent.KEYCODE_GUIDE
				|| keyCode == KeyEvent.KEYCODE_BUTTON_7)
				&& mChannelProvider.getSize() > 0) {

			Fragment channelGuideFragment = getSupportFragmentManager()
					.findFragmentByTag("channel_guide_fragment");
			// Opens the guide without a back stack entry and records it as the target screen for
			// reloads.
			if (channelGuideFragment == null || !channelGuideFragment.isVisible()) {
                initialFragment = INITIAL_FRAGMENT_CHANNEL_GUIDE;
                Channel currentChannel = mChannelProvider.getCurrent();
                if (currentChannel != null) {
                    extraChannelId = currentChannel.getId();
                }
                ChannelGuideFragment newChannelGuideFragment = ChannelGuideFragment.newInstance(mSocialBroadcasts);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.container, newChannelGuideFragment, "channel_guide_fragment");
				ft.commitAllowingStateLoss();
			}
			// Uses the lookup made before the replace: if the guide was already showing, the key
			// goes back to playing the current channel.
			if (channelGuideFragment != null && channelGuideFragment.isVisible()) {
				onChannelSelected(ChannelProvider.getInstance().getCurrent());
			}

			return true;
		}

		// if channel fullscreen fragment is not visible - leave default to super. if channel guide fragment
		// is visible, code below will handle it
		ChannelFullscreenFragment channelFullscreenFragment = (ChannelFullscreenFragment) getSupportFragmentManager()
				.findFragmentByTag("channel_playback_fragment");
		if (channelFullscreenFragment == null || !channelFullscreenFragment.isVisible()) {
			// With the player hidden, keys go to the guide if it is visible, and otherwise to the
			// default handling.
			ChannelGuideFragment channelGuideFragment = (ChannelGuideFragment) getSupportFragmentManager()
					.findFragmentByTag("channel_guide_fragment");
			// if channel guide fragment is not visible - leave default to super as well
			if (channelGuideFragment == null || !channelGuideFragment.isVisible()) {
				return super.onKeyDown(keyCode, event);
			} else {
				// When setupPlayerTimeout returns true, the key is consumed and nothing else runs
				// for it.
				if (channelGuideFragment.setupPlayerTimeout()) {
					return true;
				}

				switch (keyCode) {
				case KeyEvent.KEYCODE_0:
					channelGuideFragment.handleDigit(0);
					return true;
				case KeyEvent.KEYCODE_1:
					channelGuideFragment.handleDigit(1);
					return true;
				case KeyEvent.KEYCODE_2:
					channelGuideFragment.handleDigit(2);
					return true;
				case KeyEvent.KEYCODE_3:
					channelGuideFragment.handleDigit(3);
					return true;
				case KeyEvent.KEYCODE_4:
					channelGuideFragment.handleDigit(4);
					return true;
				case KeyEvent.KEYCODE_5:
					channelGuideFragment.handleDigit(5);
					return true;
				case KeyEvent.KEYCODE_6:
					channelGuideFragment.handleDigit(6);
					return true;
				case KeyEvent.KEYCODE_7:
					channelGuideFragment.handleDigit(7);
					return true;
				case KeyEvent.KEYCODE_8:
					channelGuideFragment.handleDigit(8);
					return true;
				case KeyEvent.KEYCODE_9:
					channelGuideFragment.handleDigit(9);
					return true;
				case KeyEvent.KEYCODE_PAGE_UP:
					channelGuideFragment.moveChannelPageUp();
					return true;
				case KeyEvent.KEYCODE_PAGE_DOWN:
					channelGuideFragment.moveChannelPageDown();
					return true;
				}

				return super.onKeyDown(keyCode, event);
			}

		}

		// Same rule for the fullscreen fragment: a true result consumes the key.
		if (channelFullscreenFragment.setupPlayerTimeout()) {
			return true;
		}

		// Center and notification keys show the channel info overlay.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_NOTIFICATION) {
			mChannelFullscreenFragment.showChannelInfo();
			return true;
		}

		// Digits 0 to 9 are forwarded one at a time to the fragment's digit handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_0:
			mChannelFullscreenFragment.handleDigit(0);
			return true;
		case KeyEvent.KEYCODE_1:
			mChannelFullscreenFragment.handleDigit(1);
			return true;
		case KeyEvent.KEYCODE_2:
			mChannelFullscreenFragment.handleDigit(2);
			return true;
		case KeyEvent.KEYCODE_3:
			mChannelFullscreenFragment.handleDigit(3);
			return true;
		case KeyEvent.KEYCODE_4:
			mChannelFullscreenFragment.handleDigit(4);
			return true;
		case KeyEvent.KEYCODE_5:
			mChannelFullscreenFragment.handleDigit(5);
			return true;
		case KeyEvent.KEYCODE_6:
			mChannelFullscreenFragment.handleDigit(6);
			return true;
		case KeyEvent.KEYCODE_7:
			mChannelFullscreenFragment.handleDigit(7);
			return true;
		case KeyEvent.KEYCODE_8:
			mChannelFullscreenFragment.handleDigit(8);
			return true;
		case KeyEvent.KEYCODE_9:
			mChannelFullscreenFragment.handleDigit(9);
			return true;
		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_PAGE_UP:
		case KeyEvent.KEYCODE_PAGE_DOWN:
		case KeyEvent.KEYCODE_CHANNEL_UP:
		case KeyEvent.KEYCODE_CHANNEL_DOWN:
			if (channelFullscreenFragment.isPickSubstitlesOpen()) {
				return super.onKeyDown(keyCode, event);
			} else {
				// Up, page up and channel up take the provider's next channel; down, page down and
				// channel down take the previous one.
				Channel channel = (keyCode == KeyEvent.KEYCODE_DPAD_UP
						|| keyCode == KeyEvent.KEYCODE_PAGE_UP
						|| keyCode == KeyEvent.KEYCODE_CHANNEL_UP) ? mChannelProvider
						.next() : mChannelProvider.previous();

				// External channels launch at once. Other channels go through the throttled
				// changeChannel, and the actual playback switch follows in onKeyUp.
				if (channel.isTvEverywhere()) {
					Utils.launchTvEverywhereChannel(ChannelActivity.this, channel);
				} else if (channel.isSling()) {
					Utils.launchSlingChannel(this, channel);
				} else {
					changeChannel(channel);
				}
				return true;
			}

		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onBackPressed() {
		// The try covers fragment lookups and default back handling. An IllegalStateException,
		// such as popping the back stack after state was saved, is logged instead of being thrown.
		try {
			ChannelGuideFragment channelGuideFragment = (ChannelGuideFragment) getSupportFragmentManager()
					.findFragmentByTag("channel_guide_fragment");
			if (channelGuideFragment != null && channelGuideFragment.isVisible()) {
				// closePopup returning true means the guide used Back to close a popup, so the
				// default handling is skipped.
				if (!channelGuideFragment.closePopup())
					super.onBackPressed();

				return;
			}

			ChannelFullscreenFragment channelFullscreenFragment = (ChannelFullscreenFragment) getSupportFragmentManager()
					.findFragmentByTag("channel_playback_fragment");
			if (channelFullscreenFragment != null
					&& channelFullscreenFragment.isVisible()) {

				// An open subtitle picker is closed first, and only the next Back leaves the
				// player.
				if (channelFullscreenFragment.isPickSubstitlesOpen()) {
					channelFullscreenFragment.closePickSubstitles();
					return;
				} else {
					super.onBackPressed();
				}

			} else {
				super.onBackPressed();
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	private void setupPlayer() {
		// Releasing any earlier player first means only one instance exists at a time.
		releasePlayer();

		mMainHandler = new Handler();
		// Bandwidth samples are reported to onBandwidthSample through mMainHandler.
		mBandwidthMeter = new DefaultBandwidthMeter(mMainHandler, this);
		// Adaptive track selection reads the same meter, so variant choice follows measured
		// throughput.
		TrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(
				mBandwidthMeter);
		DefaultTrackSelector trackSelector = new DefaultTrackSelector(
                trackSelectionFactory);
		DefaultLoadControl loadControl = new DefaultLoadControl();
		mSimpleExoPlayer = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this), trackSelector,
				loadControl);
		String userAgent = Util.getUserAgent(this, this.getString(R.string.app_name));
		mMediaDataSourceFactory = new DefaultDataSourceFactory(this, mBandwidthMeter,
				new DefaultHttpDataSourceFactory(userAgent, mBandwidthMeter));
		// Both proxies start with no delegate. Fragments attach theirs through
		// setExoPlayerEventListener and setMediaSourceEventListener.
		mExoPlayerEventListenerProxy = new ExoPlayerEventListenerProxy(null);
		mSimpleExoPlayer.addListener(mExoPlayerEventListenerProxy);
        mMediaSourceEventListenerProxy = new MediaSourceEventListenerProxy(null);
		// With playWhenReady set, any later prepare starts playback as soon as the source is
		// ready, with no separate start call.
		mSimpleExoPlayer.setPlayWhenReady(true);

		// Rebuilt with each player, so subtitle handling always targets the current player and
		// track selector.
		textTracksHelper = new TextTracksHelper(mSimpleExoPlayer,
				trackSelector, mBandwidthMeter);
	}

	private void releasePlayer() {
		if (mSimpleExoPlayer != null) {
			mSimpleExoPlayer.release();
			// Nulling the field is what the mSimpleExoPlayer == null guards in the play and select
			// methods check.
			mSimpleExoPlayer = null;
		}
	}

	/**
	 * Throttled step used by key presses. When the gate is open, it disables text tracks, records
	 * the channel in history, makes it current, shows its info and closes the gate for 250 ms.
	 * Example: with presses at 0 ms and 100 ms and no key up between them, the second is ignored;
	 * a press at 260 ms is accepted.
	 */
	private void changeChannel(final Channel channel) {
		if (mChangeChannelAllowed) {
			textTracksHelper.disableTextTracks();
			History.getInstance(this).setHistoryChannelId(channel.getId());
			mChannelProvider.setCurrent(channel);
			mChannelFullscreenFragment.showChannelInfo(true);
			mChangeChannelAllowed = false;

			// Cancelling the earlier timer ends its thread and ensures only the latest 250 ms
			// window reopens the gate.
			if (mChangeChannelTimer != null) {
				mChangeChannelTimer.cancel();
				mChangeChannelTimer = null;
			}
			mChangeChannelTimer = new Timer();
			// The task runs on the Timer's thread, which is why mChangeChannelAllowed is volatile.
			mChangeChannelTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mChangeChannelAllowed = true;
				}
			}, 250);
		}
	}

	/**
	 * Keeps a single error screen: the first call creates it, and later calls overwrite its title
	 * and message.
	 */
	private ErrorFragment getErrorFragment(String title, CharSequence description) {
		if (mErrorFragment == null) {
			mErrorFragment = ErrorFragment.newInstance(title, description);
		} else {
			mErrorFragment.setTitle(title);
			mErrorFragment.setMessage(description);
		}
		return mErrorFragment;
	}

	private void showErrorFragment(ErrorFragment fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.container, fragment);
		ft.commitAllowingStateLoss();
		// Running the transaction at once puts the error fragment in place before the caller sets
		// up its button.
		fragmentManager.executePendingTransactions();
	}

	/**
	 * Fetches OTT or social broadcast channels. On success the response listener fills the
	 * provider and its category map, then opens the requested screen; on failure an error screen
	 * is shown instead.
	 */
	private void loadChannels(final boolean socialBroadcasts) {
		// always clear the channels list when loading from the server
		mChannelProvider.clear();

        // The flag tells onStop which request tag to cancel.
        if (socialBroadcasts) {
            mSocialBroadcastsLoading = true;
        } else {
            mOttChannelsLoading = true;
        }

		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

                if (socialBroadcasts) {
                    mSocialBroadcastsLoading = false;
                } else {
                    mOttChannelsLoading = false;
                }

				Channel channel;
				ArrayList<Channel> channels;
				Map<String, ArrayList<Channel>> categories = mChannelProvider
						.getCategories();

				try {
					// When the body's status field is not 200, its status, title and reason are
					// shown, and the channels cleared above are not refilled.
					if (response.getInt("status") != HttpURLConnection.HTTP_OK) {
						ErrorFragment errorFragment = getErrorFragment(
								response.getString("status") + ". " + response.getString("title"),
								response.getString("reason"));
						showErrorFragment(errorFragment);
						errorFragment.setButtonDefaultAction();
						return;
					}

                    // The type is recorded only after a successful status, and onResume later
                    // reuses the channels only when this type matches.
                    mChannelProvider.setSocialBroadcasts(socialBroadcasts);

					JSONObject jsonChannel;
					JSONArray jsonChannels = response.getJSONArray("channels");
					for (int i = 0; i < jsonChannels.length(); i++) {
						jsonChannel = jsonChannels.getJSONObject(i);
						// Each entry needs a category name, a name, an id and a medium image. A
						// missing one throws JSONException, which stops the loop with the channels
						// parsed so far still in the provider and shows the JSON error screen.
						String category = jsonChannel.getJSONObject("category")
								.getString("name");
						int channelNumber;
						// A channel without an integer "stb_number" is numbered by its id instead;
						// for example, id 57 with no stb_number gets number 57.
						try {
							channelNumber = jsonChannel.getInt("stb_number");
						} catch (org.json.JSONException e) {
							channelNumber = jsonChannel.getInt("id");
						}
						channel = new Channel(channelNumber,
								jsonChannel.getString("name"));
						channel.setId(jsonChannel.getInt("id"));
						channel.setImageUrl(jsonChannel.getJSONObject("img")
								.getString("medium"));

						// Only the two known type strings set a flag, and any other value leaves
						// the channel as a regular stream. The TVE URL and program id are
						// optional.
						if (jsonChannel.has("channel_type")) {
							String channelType = jsonChannel
									.getString("channel_type");
							if (channelType.equals("tveverywhere_channel")) {
								channel.setIsTvEverywhere(true);
								if (jsonChannel.has("tve_url")) {
									channel.setTveUrl(jsonChannel
											.getString("tve_url"));
								}
								if (jsonChannel.has("tve_program_id")) {
									channel.setTveProgramId(jsonChannel
											.getString("tve_program_id"));
								}
							} else if (channelType.equals("sling_channel")) {
								channel.setIsSling(true);
							}
						}

						// Optional flags are read only when present, so absent keys keep the
						// Channel defaults.
						if (jsonChannel.has("is_hd")) {
							channel.setIsHd(jsonChannel.getBoolean("is_hd"));
						}
						if (jsonChannel.has("is_adult")) {
							channel.setIsAdult(jsonChannel
									.getBoolean("is_adult"));
						}
						if (jsonChannel.has("is_catchup_tv")) {
							channel.setIsCatchUpTv(jsonChannel
									.getBoolean("is_catchup_tv"));
						}
						if (jsonChannel.has("is_premium")) {
							channel.setIsPremium(jsonChannel
									.getBoolean("is_premium"));
						}
						if (jsonChannel.has("is_omniverse")) {
							channel.setOmniverse(jsonChannel
									.getBoolean("is_omniverse"));
						}
						if (jsonChannel.has("dvr")) {
							channel.setDvr(jsonChannel.getBoolean("dvr"));
						}

						mChannelProvider.add(channel);

						// Groups channels by category name in response order, creating a
						// category's list on its first channel.
						channels = categories.get(category);
						if (channels == null) {
							channels = new ArrayList<>();
							channels.add(channel);
							categories.put(category, channels);
						} else
							channels.add(channel);
					}
				} catch (JSONException e) {
					Log.e(TAG,
							!TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e
									.toString());

					ErrorFragment errorFragment = getErrorFragment(getResources().getString(R.string.json_error_title),
							getResources().getString(R.string.json_error_message));
					showErrorFragment(errorFragment);
					errorFragment.setButtonDefaultAction();
					return;
				}

				// Reached only after every entry has parsed.
				launchRequestedFragment();
			}
		};

		// Errors handling
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			// Network or HTTP failures show the communication error screen with its button's
			// default action.
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG,
						!TextUtils.isEmpty(error.getMessage()) ? error
								.getMessage() : error.toString());

				ErrorFragment errorFragment = getErrorFragment(getResources().getString(R.string.communication_error_title),
						getResources().getString(R.string.communication_error_details));
                showErrorFragment(errorFragment);
				errorFragment.setButtonDefaultAction();
			}
		};

		// socialBroadcasts chooses the request type, and the listeners above run when it
		// completes.
		mApi.getChannels(socialBroadcasts, listener, errorListener);
	}

	/**
	 * Same flow as loadChannels, but for radio. It reads "radios", groups stations by genre, uses
	 * the large image, marks each as radio and sorts them by number. Unlike loadChannels, it does
	 * not clear the provider first, so stations are added to what is already there.
	 */
	private void loadRadioChannels() {
		mRadioChannelsLoading = true;
		// Changes the text on the loading screen created in onCreate.
		mLoadingFragment.setMessage(getResources().getString(R.string.loading_radio_channels_list));

		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mRadioChannelsLoading = false;

				Channel channel;
				ArrayList<Channel> genres;
				Map<String, ArrayList<Channel>> genresMap = mChannelProvider
						.getGenres();

				try {
					if (response.getInt("status") != HttpURLConnection.HTTP_OK) {
						ErrorFragment errorFragment = getErrorFragment(
								response.getString("status") + ". " + response.getString("title"),
								response.getString("reason"));
						showErrorFragment(errorFragment);
						errorFragment.setButtonDefaultAction();
						return;
					}

					JSONObject jsonChannel;
					JSONArray jsonChannels = response.getJSONArray("radios");
					for (int i = 0; i < jsonChannels.length(); i++) {
						jsonChannel = jsonChannels.getJSONObject(i);
						String genre = jsonChannel.getJSONObject("genre")
								.getString("name");
						int channelNumber;
						try {
							channelNumber = jsonChannel.getInt("stb_number");
						} catch (org.json.JSONException e) {
							channelNumber = jsonChannel.getInt("id");
						}
						channel = new Channel(channelNumber,
								jsonChannel.getString("name"));
						// The radio flag and genre are set on every station parsed here.
						channel.setIsRadio(true);
						channel.setId(jsonChannel.getInt("id"));
						channel.setImageUrl(jsonChannel.getJSONObject("img")
								.getString("large"));
						channel.setGenre(genre);

						mChannelProvider.add(channel);

						genres = genresMap.get(genre);
						if (genres == null) {
							genres = new ArrayList<>();
							genres.add(channel);
							genresMap.put(genre, genres);
						} else
							genres.add(channel);
					}
				} catch (JSONException e) {
					Log.e(TAG,
							!TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e
									.toString());

					ErrorFragment errorFragment = getErrorFragment(getResources().getString(R.string.json_error_title),
							getResources().getString(R.string.json_error_message));
					showErrorFragment(errorFragment);
					errorFragment.setButtonDefaultAction();
					return;
				}

				// sort radio channels by number
				Collections.sort(mChannelProvider.getChannels(),
						new Comparator<Channel>() {
                            @Override
                            public int compare(Channel channel1, Channel channel2) {
                                // Sorts ascending by subtraction; for example, numbers 12 and 5
                                // give 7, so 5 sorts first.
                                return channel1.getNumber() - channel2.getNumber();
                            }
                        });

				launchRequestedFragment();
			}
		};

		// Errors handling
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG,
						!TextUtils.isEmpty(error.getMessage()) ? error
								.getMessage() : error.toString());

				ErrorFragment errorFragment = getErrorFragment(getResources().getString(R.string.communication_error_title),
						getResources().getString(R.string.communication_error_details));
				showErrorFragment(errorFragment);
				errorFragment.setButtonDefaultAction();
			}
		};

		mApi.getRadioChannels(listener, errorListener);
	}

	/**
	 * Opens the screen chosen by initialFragment once channels are present. If the provider is
	 * empty, it shows a "no channels" error for the current list type, with an empty description.
	 */
	private void launchRequestedFragment() {
		if (ChannelProvider.getInstance().getSize() == 0) {
			ErrorFragment errorFragment = getErrorFragment(mSocialBroadcasts ? getString(R.string.no_social_broadcasts_available)
					: getString(R.string.no_ott_channels_available), "");
			showErrorFragment(errorFragment);
			errorFragment.setButtonDefaultAction();
			return;
		}

		// The history channel is made current first. For guide and player, a positive
		// extraChannelId then overrides it. An id that setCurrentById cannot find raises
		// IndexOutOfBoundsException, which is only logged.
		int channelId = History.getInstance(this).getHistoryChannelId();
		if (channelId > 0) {
			try {
				ChannelProvider.getInstance().setCurrentById(channelId);
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, "Could not set previously stored channel ID " + channelId
						+ ", defaulting to first channel");
			}
		}

        FragmentManager fm;
        FragmentTransaction ft;
        // Any value other than the three constants opens nothing, leaving the loading screen in
        // place.
        switch (initialFragment) {
            case INITIAL_FRAGMENT_CHANNEL_LIST:
                ChannelListFragment channelListFragment = ChannelListFragment.newInstance(mSocialBroadcasts);
                fm = getSupportFragmentManager();
                ft = fm.beginTransaction();
                ft.replace(R.id.container, channelListFragment);
                ft.commitAllowingStateLoss();
                break;
            case INITIAL_FRAGMENT_CHANNEL_GUIDE:
                if (extraChannelId > 0) {
                    try {
                        ChannelProvider.getInstance().setCurrentById(extraChannelId);
                    } catch (IndexOutOfBoundsException e) {
                        Log.e(TAG, "Could not set initial channel ID " + extraChannelId
                                + ", defaulting to first channel");
                    }
                }
                ChannelGuideFragment channelGuideFragment = ChannelGuideFragment.newInstance(mSocialBroadcasts);
                fm = getSupportFragmentManager();
                ft = fm.beginTransaction();
                ft.replace(R.id.container, channelGuideFragment, "channel_guide_fragment");
                ft.commitAllowingStateLoss();
                break;
            case INITIAL_FRAGMENT_CHANNEL_PLAYER:
                if (extraChannelId > 0) {
                    try {
                        ChannelProvider.getInstance().setCurrentById(extraChannelId);
                    } catch (IndexOutOfBoundsException e) {
                        Log.e(TAG, "Could not set initial channel ID " + extraChannelId
                                + ", defaulting to first channel");
                    }
                }
                Channel currentChannel = ChannelProvider.getInstance().getCurrent();
                if (currentChannel != null) {
                    // Playback opened here adds no back stack entry.
                    onChannelSelected(currentChannel, false);
                }
                break;
            default:
                break;
        }
	}

	@Override
	public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
		// The message string is built only when the "HLS-Adaptive-Streaming" tag is enabled at
		// DEBUG.
		if (Log.isLoggable("HLS-Adaptive-Streaming", Log.DEBUG))
			Log.d("HLS-Adaptive-Streaming", "onBandwidthSample: elapsedMs = "
					+ elapsedMs + ", bytes = " + bytes + ", bitrate: " + bitrateEstimate);
	}

	/**
	 * Runs after reconnecting. It calls changeChannel on the player if visible, else on the guide
	 * if visible; with neither visible, nothing happens.
	 */
	private void restartPlayback() {
		ChannelFullscreenFragment channelFullscreenFragment = (ChannelFullscreenFragment) getSupportFragmentManager()
				.findFragmentByTag("channel_playback_fragment");
		if (channelFullscreenFragment != null && channelFullscreenFragment.isVisible()) {
			channelFullscreenFragment.changeChannel();
		} else {
			ChannelGuideFragment channelGuideFragment = (ChannelGuideFragment) getSupportFragmentManager()
					.findFragmentByTag("channel_guide_fragment");
			if (channelGuideFragment != null && channelGuideFragment.isVisible()) {
				channelGuideFragment.changeChannel();
			}
		}
	}

	/**
	 * True after a broadcast reported no remaining connectivity, until a connected broadcast
	 * arrives.
	 */
	public boolean isNetworkDisconnected() {
		return mIsNetworkDisconnected;
	}

	/**
	 * A count above zero is what makes the reconnect snackbar call restartPlayback.
	 */
	public int getVideoPlaybackErrorCounter() {
		return mVideoPlaybackErrorCounter;
	}

	public void setVideoPlaybackErrorCounter(int videoPlaybackErrorCounter) {
		this.mVideoPlaybackErrorCounter = videoPlaybackErrorCounter;
	}

	public void incrementVideoPlaybackErrorCounter() {
		this.mVideoPlaybackErrorCounter++;
	}

	public int getVideoPlaybackErrorDelay() {
		return mVideoPlaybackErrorDelay;
	}

	public void setVideoPlaybackErrorDelay(int videoPlaybackErrorDelay) {
		this.mVideoPlaybackErrorDelay = videoPlaybackErrorDelay;
	}

	public void incrementVideoPlaybackErrorDelay() {
		// Grows the delay by half and truncates: 1000 becomes 1500, then 2250, then 3375. A delay
		// of 0 stays 0, so a starting value must be set with setVideoPlaybackErrorDelay first.
		this.mVideoPlaybackErrorDelay = (int) (this.mVideoPlaybackErrorDelay * 1.5);
	}

    /**
     * Callback with a single no-argument notification that loading has finished.
     */
    public interface OnLoadCompleteListener {
        public void onLoaded();
    }
}
