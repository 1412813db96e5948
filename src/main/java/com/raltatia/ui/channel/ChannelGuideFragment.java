/*
 * Shows a two-hour program grid of channels beside a preview player. The user moves through it by
 * touch, swipe and D-pad, and can open a details popup that creates, cancels or opens recordings.
 * The interval bounds mFrom and mTo feed a CursorLoader query on the events table; onLoadFinished
 * groups the rows by channel and gives them to a new ChannelGuideAdapter, whose row holders lay
 * out weighted event cells and send focus and clicks back here. Focus on a cell goes through
 * channelGuideSelected, which debounces and then fills both the side panel and the popup. Paging,
 * the broadcast receivers and the time marker change the interval or call reload, which restarts
 * the loader after storing one-shot scroll and focus requests that onLoadFinished uses up.
 */
package com.raltatia.ui.channel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.exoplayer2.ui.PlayerView;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.dvr.DvrLibraryActivity;
import com.raltatia.ui.guide.ChannelGuideContentProvider;
import com.raltatia.ui.guide.ChannelGuideUpdater;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.listener.OnChannelGuideSelectedEventListener;
import com.raltatia.ui.listener.OnChannelNumberRequestedListener;
import com.raltatia.ui.listener.OnChannelSelectedListener;
import com.raltatia.ui.listener.OnRecyclerViewSwipeTouchListener;
import com.raltatia.ui.listener.OnSwipeTouchListener;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.ChannelProvider;
import com.raltatia.ui.model.Event;
import com.raltatia.ui.model.EventDvrStatus;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement OnChannelSelectedListener. The fragment is also the
 * OnChannelGuideSelectedEventListener given to every adapter it builds, so cell focus in any row
 * comes back to channelGuideSelected. Loader id 0 is the only loader used.
 */
public class ChannelGuideFragment extends ChannelPlayerBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, OnChannelGuideSelectedEventListener {
    private static final String TAG = ChannelGuideFragment.class.getName();

    /**
     * Set to the activity in onAttach and never cleared; channelGuideSelected returns early while
     * it is still null.
     */
    private Context mContext;
    private ChannelProvider mChannelProvider = ChannelProvider.getInstance();
    private LinearLayout mContainer;

    private RecyclerView mRecyclerView;
    private LinearLayout mGrid;
    private ImageView mCurrentTimeMarker;
    /**
     * Pixel width of the channel-name column in the first grid row, used to push the time marker
     * past that column. Zero means not measured yet, so updateCurrentTimeMarker reads it once and
     * then reuses it.
     */
    private int mCurrentTimeMarkerOffset;
    private Handler mCurrentTimeMarkerHandler = new Handler();
    /**
     * Task that reschedules itself: each run moves the marker and posts itself again one minute
     * later. onLoadFinished starts it, and updateCurrentTimeMarker (once the time leaves the
     * interval) and onStop remove the pending post.
     */
    private Runnable mCurrentTimeMarkerUpdater = new Runnable() {
        @Override
        public void run() {
            updateCurrentTimeMarker();
            mCurrentTimeMarkerHandler.postDelayed(mCurrentTimeMarkerUpdater, 1000 * 60);  // Update the time marker every minute
        }
    };

    /**
     * Adapter position of the row whose cell last took focus through channelGuideSelected, or -1
     * for none. Paging and reload read it; onPause and onLoadFinished reset it to -1 so the next
     * focus counts as a row change.
     */
    private int mCurrentPosition = -1;
    /**
     * Earliest start allowed for the interval, computed once by initMinFromDate;
     * loadPreviousInterval refuses to page before it.
     */
    private Date mMinFromDate;
    /**
     * Displayed interval in Unix seconds. Every assignment in this class sets mTo to mFrom plus
     * 7200, so the grid always spans two hours.
     */
    private int mFrom;
    private int mTo;

    private FrameLayout mSubscrRequired;
    private TextView mSubscrRequiredTitle;
    private TextView mSubscrRequiredSubtitle;
    private TextView mPreviewPlayerChannelTitle;

    /**
     * One-shot requests written by reload and used up, then reset, by onLoadFinished. A scroll
     * position of -1 means no request, so the grid jumps to the row of the playing channel
     * instead.
     */
    private int mRequestedScrollPosition = -1;
    private int mRequestedFocusPosition = -1;
    private boolean mRequestedFocusFirst = true;

    private SelectedEventDetailsViewHolder mSelectedEventDetailsViewHolder;
    private PopupEventDetailsViewHolder mPopupEventDetailsViewHolder;
    private OnChannelSelectedListener mListener;

    private boolean mSocialBroadcasts = false;
    private boolean mIsPopupOpened = false;
    /**
     * Base for the ids that getDynamicId gives event cells. View.generateViewId hands out a value
     * at runtime, and row and column offsets are added to it.
     */
    private int mInitialDynamicViewId = View.generateViewId();

    private Api mApi;
    /**
     * Debounce timer for channelGuideSelected. Each new selection cancels the previous pending one
     * before scheduling its own.
     */
    private Timer mSelectedEventDetailsTimer;

    /**
     * The flag goes into the arguments so it survives fragment re-creation. onCreateView reads it
     * to choose the breadcrumb, the selected tab and which tab relaunches the other guide.
     */
    public static ChannelGuideFragment newInstance(boolean socialBroadcasts) {
        ChannelGuideFragment fragment = new ChannelGuideFragment();
        Bundle args = new Bundle();
        args.putBoolean("social_broadcasts", socialBroadcasts);
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Casting at attach time fails fast with a clear message, instead of failing at the first
        // click, when the host lacks the listener interface.
        try {
            mListener = (OnChannelSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnChannelSelectedListener");
        }
        mContext = activity;

        // Number-entry callback: jumps straight to that channel's row, then hides the base class's
        // requested-channel indicator half a second later so the user can still see the number
        // that was entered.
        mChannelNumberRequestedListener = new OnChannelNumberRequestedListener() {
            @Override
            public void onChannelNumberRequested(int channelNumber) {
                moveToChannelNumber(channelNumber);
                // Delay removal of requested channel with 500ms.
                // The utility of this is to allow user to see requested channel for a little bit longer
                final Timer timer = new Timer();
                // java.util.Timer runs its task on its own thread. The task cancels the timer so
                // that thread ends, and posts the visibility change to the UI thread because views
                // may only be changed there.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        // This place will be called after 500ms.
                        mChannelActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mRequestedChannel.setVisibility(View.GONE);
                            }
                        });
                    }
                }, 500);
            }
        };

        // Gives the login state and the DVR create and delete calls used by the details panel and
        // the popup action button.
        mApi = Api.getInstance(mChannelActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initMinFromDate must run before mFrom is derived from it. Example: a fragment created at
        // 14:10 gets a minimum of 14:00, so the first interval is 14:00 to 16:00; at 14:45 it
        // would be 14:30 to 16:30.
        initMinFromDate();
        mFrom = (int) Math.floor(mMinFromDate.getTime() / 1000);
        mTo = mFrom + 2 * 60 * 60;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ChannelGuideUpdater channelGuideUpdater = ChannelGuideUpdater.getInstance();
        // Guide data is synced only when the updater reports a sync is due, so opening the guide
        // again does not always refetch.
        if (channelGuideUpdater.shouldSync()) {
            channelGuideUpdater.sync(mContext);
        }
        if (getArguments() != null) {
            mSocialBroadcasts = getArguments().getBoolean("social_broadcasts", false);
        }

        // Clear the translucent system bar and no-limits layout flags
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = mChannelActivity.getWindow();
            WindowManager.LayoutParams attrs = w.getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            w.setAttributes(attrs);
            w.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        View view = inflater.inflate(R.layout.fragment_channel_guide, container, false);

        // Tapping the title or the preview player hands the playing channel to the host. Swiping
        // down on the guide container, set up below, does the same.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onChannelSelected(mChannelProvider.getCurrent());
                }
            }
        };
        TextView guideTitle = view.findViewById(R.id.channel_guide_title);
        guideTitle.setOnClickListener(onClickListener);
        PlayerView videoView = view.findViewById(R.id.channel_player);
        videoView.setOnClickListener(onClickListener);

        RelativeLayout channelGuideContainer = view.findViewById(R.id.channel_guide_container);
        channelGuideContainer.setOnTouchListener(new OnSwipeTouchListener(mChannelActivity) {
            @Override
            public boolean onSwipeBottom() {
                if (mListener != null) {
                    mListener.onChannelSelected(mChannelProvider.getCurrent());
                }
                return true;
            }
        });
        mContainer = view.findViewById(R.id.channel_guide_content_container);
        TextView breadcrumbs = view.findViewById(R.id.breadcrumbs);
        TextView tabOttChannels = view.findViewById(R.id.tab_ott_channels);
        TextView tabSocialBroadcasts = view.findViewById(R.id.tab_social_broadcasts);
        // Only the tab that is not selected gets a click listener. It relaunches ChannelActivity
        // on the guide with the other channel type, and CLEAR_TOP removes activities above an
        // existing instance instead of stacking a new guide on top.
        if (mSocialBroadcasts) {
            breadcrumbs.setText(" / " + getString(R.string.social_broadcasts));
            tabSocialBroadcasts.setSelected(true);
            tabOttChannels.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mChannelActivity, ChannelActivity.class);
                    intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_GUIDE);
                    intent.putExtra(ChannelActivity.EXTRA_CHANNEL_TYPE, ChannelActivity.EXTRA_CHANNEL_TYPE_OTT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        } else {
            breadcrumbs.setText(" / " + getString(R.string.ott_channels));
            tabOttChannels.setSelected(true);
            tabSocialBroadcasts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mChannelActivity, ChannelActivity.class);
                    intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_GUIDE);
                    intent.putExtra(ChannelActivity.EXTRA_CHANNEL_TYPE, ChannelActivity.EXTRA_CHANNEL_TYPE_SOCIAL_BROADCASTS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }

        return view;
    }

    /**
     * After the base class switches channel, the radio artwork is refreshed, because for radio the
     * guide shows an image in place of video.
     */
    @Override
    public void changeChannel() {
        super.changeChannel();
        updateCurrentChannelImage();
    }

    /**
     * Acts only for radio channels and leaves the radio view alone otherwise. The image URL of the
     * current event, which onLoadFinished sets on the channel, is preferred; the channel image is
     * used when there is no current event or its URL is empty. Glide delivers the drawable to a
     * SimpleTarget that puts it into mRadioPlayer.
     */
    private void updateCurrentChannelImage() {
        final Channel currentChannel = mChannelProvider.getCurrent();
        if (currentChannel.isRadio()) {
            mRadioPlayer.setVisibility(View.VISIBLE);

            String imgUrl = null;
            final Event currentRadioEvent = currentChannel.getCurrentEvent();
            if (currentRadioEvent != null) {
                imgUrl = currentRadioEvent.getImageUrl();
            } else {
                imgUrl = currentChannel.getImageUrl();
            }
            if (imgUrl.isEmpty()) {
                imgUrl = currentChannel.getImageUrl();
            }

            Glide.with(mChannelActivity).load(imgUrl)
                    .into(new SimpleTarget<GlideDrawable>() {
                              @Override
                              public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                  mRadioPlayer.setImageDrawable(resource);
                              }
                          }
                    );
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSubscrRequired = view.findViewById(R.id.subscription_required);
        mSubscrRequiredTitle = view.findViewById(R.id.subscription_required_title);
        mSubscrRequiredSubtitle = view.findViewById(R.id.subscription_required_subtitle);
        mGrid = view.findViewById(R.id.grid);
        mPreviewPlayerChannelTitle = view.findViewById(R.id.preview_player_channel_title);

        mCurrentTimeMarker = view.findViewById(R.id.current_time_marker);

        mSelectedEventDetailsViewHolder = new SelectedEventDetailsViewHolder(view);
        mPopupEventDetailsViewHolder = new PopupEventDetailsViewHolder(view);

        // Horizontal swipes over the rows page the interval: right goes back two hours and left
        // goes forward. setHasFixedSize tells RecyclerView that adapter changes do not change its
        // own size.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mChannelActivity);
        mRecyclerView = view.findViewById(R.id.guide_container);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addOnItemTouchListener(new OnRecyclerViewSwipeTouchListener(mChannelActivity) {
            @Override
            public boolean onSwipeRight() {
                loadPreviousInterval();
                return true;
            }

            @Override
            public boolean onSwipeLeft() {
                loadNextInterval();
                return true;
            }
        });
        // When the list itself gains focus, for example when the D-pad enters it from outside,
        // focus is passed down to the first visible row so a cell becomes selected and its details
        // are shown.
        mRecyclerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                    int position = layoutManager.findFirstVisibleItemPosition();
                    moveToPosition(position, position);
                }
            }
        });

        // Starts the events query for the current mFrom and mTo. Later reloads restart this same
        // loader id, so onLoadFinished is the single place where the grid is rebuilt.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Receivers are live only between onResume and onPause, so guide-update and radio-song
        // broadcasts sent while paused do not trigger reloads.
        LocalBroadcastManager.getInstance(mChannelActivity).registerReceiver(mChannelGuideUpdatedReceiver,
                new IntentFilter("com.raltatia.ui.service.CHANNEL_GUIDE_UPDATED"));

        LocalBroadcastManager.getInstance(mChannelActivity).registerReceiver(mRadioSongChanged,
                new IntentFilter("com.raltatia.ui.service.RADIO_SONG_CHANGED"));

        // getCurrent may return null before any channel has been chosen; the title text is left
        // unchanged in that case.
        Channel current = mChannelProvider.getCurrent();
        if (current != null) {
            mPreviewPlayerChannelTitle.setText(current.getName());
        }

        History history = History.getInstance(mChannelActivity);
        history.setHistoryChannelGuide();
        // Records the guide in History, and the popup counts as open only while it is shown.
        mIsPopupOpened = mPopupEventDetailsViewHolder.mPopupEventContainer.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(mChannelActivity).unregisterReceiver(mChannelGuideUpdatedReceiver);
        LocalBroadcastManager.getInstance(mChannelActivity).unregisterReceiver(mRadioSongChanged);
        // After a pause, the next cell focus is treated as a row change, so
        // doOnChannelGuideSelectedEvent highlights that row's header again.
        mCurrentPosition = -1;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the minute updates while the fragment is not visible. onLoadFinished posts the
        // updater again on the next load.
        mCurrentTimeMarkerHandler.removeCallbacks(mCurrentTimeMarkerUpdater);
    }

    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Paging forward has no upper bound. It always moves two hours ahead and reloads with focus on
     * the first cell of the row.
     */
    public void loadNextInterval() {
        mFrom += 2 * 60 * 60; // add 2 hours
        mTo = mFrom + 2 * 60 * 60;  // the content of the displayed interval is 2 hours;

        reload();
    }

    /**
     * Returns false, without reloading, when stepping back would start before mMinFromDate; the
     * key handler then leaves the D-pad press unconsumed. Example with a minimum of 14:00: from
     * 16:00 it moves to 14:00, and from 14:00 the try at 12:00 is rejected. reload(false) puts
     * focus on the last cell, next to the edge the user came from.
     */
    public boolean loadPreviousInterval() {
        int tryFrom = mFrom - (2 * 60 * 60); // subtract 2 hours

        if (tryFrom >= Math.floor(mMinFromDate.getTime() / 1000)) {
            mFrom = tryFrom;
            mTo = mFrom + 2 * 60 * 60;  // the content of the displayed interval is 2 hours;

            reload(false);
            return true;
        } else {
            return false;  // cannot go before the minimum from date
        }
    }

    /**
     * Stores scroll and focus targets before the loader restarts, because onLoadFinished replaces
     * the adapter and would otherwise lose the place. The first completely visible row keeps the
     * same rows on screen, and mCurrentPosition, possibly -1, names the row to focus.
     */
    public void reload(boolean requestedFocusFirst) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        mRequestedScrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        mRequestedFocusPosition = mCurrentPosition;
        mRequestedFocusFirst = requestedFocusFirst;

        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Reload that focuses the first cell of the requested row.
     */
    public void reload() {
        reload(true);
    }

    /**
     * Places the marker in proportion to where now falls in the interval. Example: a 1200 px grid
     * with a 200 px channel column leaves 1000 px; 45 minutes in gives 1000 * 2700 / 7200 = 375,
     * so translationX is 575. Outside the interval it hides the marker and stops the updates; once
     * now is past mTo it pages forward, and that reload starts the updater again.
     */
    private void updateCurrentTimeMarker() {
        int timestamp = (int) Math.floor(new Date().getTime() / 1000);
        if (mFrom <= timestamp && timestamp <= mTo) {
            if (mCurrentTimeMarkerOffset == 0) {
                // Measured lazily because view widths are zero before layout. The code expects the
                // grid's first child to be a LinearLayout whose first child is the channel column.
                mCurrentTimeMarkerOffset = ((LinearLayout) mGrid.getChildAt(0)).getChildAt(0).getWidth();
            }
            int gridWidth = mGrid.getWidth() - mCurrentTimeMarkerOffset;
            int offsetLeft = (int) Math.floor(gridWidth * (timestamp - mFrom) / (mTo - mFrom));

            mCurrentTimeMarker.setVisibility(View.VISIBLE);
            mCurrentTimeMarker.setTranslationX(offsetLeft + mCurrentTimeMarkerOffset);
        } else {
            mCurrentTimeMarkerHandler.removeCallbacks(mCurrentTimeMarkerUpdater);
            mCurrentTimeMarker.setVisibility(View.GONE);
            if (timestamp > mTo) {
                loadNextInterval();
            }
        }

    }

    /**
     * Jumps five rows up from the focused row and clamps at row 0. With no focused row (-1) it
     * lands on row 0.
     */
    public void moveChannelPageUp() {
        if (mRecyclerView == null) {
            return;
        }

        int newPosition = mCurrentPosition - 5;
        if (newPosition < 0) {
            newPosition = 0;
        }
        moveToPosition(newPosition, newPosition);
    }

    /**
     * Jumps five rows down and clamps at the last row; with no focused row (-1) it lands on row 4.
     * The adapter must already be set, because getItemCount is read from it.
     */
    public void moveChannelPageDown() {
        if (mRecyclerView == null) {
            return;
        }

        int itemCount = mRecyclerView.getAdapter().getItemCount() - 1;

        int newPosition = mCurrentPosition + 5;
        if (newPosition > itemCount) {
            newPosition = itemCount;
        }

        moveToPosition(newPosition, newPosition);
    }

    /**
     * Used when no scroll was requested. It expects a current channel to exist, since getNumber is
     * called on it directly.
     */
    private void moveToCurrentChannel() {
        Channel channel = mChannelProvider.getCurrent();
        moveToChannelNumber(channel.getNumber());
    }

    /**
     * An unknown number or a channel without a row ends up on row 0, because getPositionForChannel
     * returns 0 when nothing matches.
     */
    private void moveToChannelNumber(int channelNumber) {
        Channel channel = mChannelProvider.getByNumber(channelNumber);
        ChannelGuideAdapter adapter = (ChannelGuideAdapter) mRecyclerView.getAdapter();
        int position = adapter.getPositionForChannel(channel);
        moveToPosition(position, position);
    }

    /**
     * Scrolls so that position is the top row. If that row's holder is already laid out, its
     * events list gets focus at once. Otherwise a one-shot scroll listener waits until the holder
     * for focusPosition exists, focuses that row's first or last cell according to the flag, and
     * then removes itself so later scrolls are not affected.
     */
    private void moveToPosition(int position, int focusPosition, final boolean requestedFocusFirst) {
        final LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        layoutManager.scrollToPositionWithOffset(position, 0);
        final ChannelGuideAdapter.ChannelGuideRowViewHolder holderForAdapterPosition = (ChannelGuideAdapter.ChannelGuideRowViewHolder) mRecyclerView.findViewHolderForAdapterPosition(position);
        if (holderForAdapterPosition != null) {
            holderForAdapterPosition.mEventsList.requestFocus();
        } else {
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    ChannelGuideAdapter.ChannelGuideRowViewHolder holderForAdapterPosition = (ChannelGuideAdapter.ChannelGuideRowViewHolder) mRecyclerView.findViewHolderForLayoutPosition(focusPosition);
                    if (holderForAdapterPosition != null) {
                        if (requestedFocusFirst) {
                            holderForAdapterPosition.mEventsList.requestFocus();
                        } else {
                            int count = holderForAdapterPosition.mEventsList.getChildCount();
                            // bindItem always adds at least one cell to a row, so count - 1 is a
                            // valid child index here.
                            holderForAdapterPosition.mEventsList.getChildAt(count - 1).requestFocus();
                        }
                        mRecyclerView.removeOnScrollListener(this);
                    }
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        }
    }

    /**
     * Default overload that focuses the first cell.
     */
    private void moveToPosition(int position, int focusPosition) {
        moveToPosition(position, focusPosition, true);
    }

    /**
     * Truncates now to the hour, adds 30 minutes, and steps back again if the result is in the
     * future. The result is the latest :00 or :30 mark at or before now, for example 14:45 gives
     * 14:30 and 14:10 gives 14:00. It is computed only once; later calls return the stored date.
     */
    private Date initMinFromDate() {
        if (mMinFromDate == null) {
            // We'll set the minimum from date
            Calendar cal = GregorianCalendar.getInstance();
            cal.set(cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DATE),
                    cal.get(Calendar.HOUR_OF_DAY),
                    0,
                    0);
            cal.add(Calendar.MINUTE, 30);
            if (cal.getTime().getTime() > new Date().getTime()) {
                cal.add(Calendar.MINUTE, -30);
            }
            mMinFromDate = cal.getTime();
        }
        return mMinFromDate;
    }

    /**
     * Matches events that start in [mFrom, mTo), end strictly inside (mFrom, mTo), or start before
     * mFrom and end after it; the six arguments fill the placeholders in that order. Sorting by
     * start lets bindItem walk each row from left to right and fill the gaps between events.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The order of these columns is fixed: cursorToEvent and onLoadFinished read them by
        // index, so 1 is channel_id and 9 is status.
        final String[] projection = { "id", "channel_id", "name", "description", "start", "end", "img", "ppv", "ticket", "status" };

        final String[] selectionArgs = {
                String.valueOf(mFrom), String.valueOf(mTo),
                String.valueOf(mFrom), String.valueOf(mTo),
                String.valueOf(mFrom), String.valueOf(mFrom)
        };

        return new CursorLoader(mChannelActivity,
                ChannelGuideContentProvider.CONTENT_URI_EVENTS,
                projection,
                "((? <= start AND start < ?) OR (? < end AND end < ?) OR (start < ? AND ? < end))",
                selectionArgs,
                "start ASC"
        );
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Filled first with every provider channel, in provider order and with empty lists, so
        // channels without events still get a row and the row order follows the provider. Cursor
        // rows whose channel_id the provider does not know are skipped.
        LinkedHashMap<Channel, ArrayList<Event>> data = new LinkedHashMap<>();

        for (Channel channel : mChannelProvider.getChannels()) {
            data.put(channel, new ArrayList<Event>());
        }

        cursor.moveToFirst();

        int currentTimestamp = (int) Math.floor(new Date().getTime() / 1000);
        while (!cursor.isAfterLast()) {
            int channelId = cursor.getInt(1);
            if (mChannelProvider.hasById(channelId)) {
                Channel channel = mChannelProvider.getById(channelId);
                Event event = cursorToEvent(cursor);
                // A radio event is stretched across the whole interval, so each radio row shows a
                // single block holding the latest matching event.
                if (channel.isRadio()) {
                    event.setStart(mFrom);
                    event.setDuration(mTo - mFrom);
                }

                // Both ends are inclusive. At a changeover the event that starts later is set
                // last, because rows arrive sorted by start, so it becomes the channel's current
                // event.
                if (event.getStart() <= currentTimestamp
                        && currentTimestamp <= event.getStart() + event.getDuration()) {
                    channel.setCurrentEvent(event);
                }
                ArrayList<Event> events = data.get(channel);
                // Covers a channel found by id that has no entry from the seeding loop above.
                if (events == null) {
                    events = new ArrayList<>();
                    events.add(event);
                    data.put(channel, events);
                } else {
                    events.add(event);
                }
            }

            cursor.moveToNext();
        }

        // Header date uses the pattern "E L/d", and the four time labels guide_header_time1 to 4
        // are found by resource name and set 30 minutes apart from mFrom. Example: a 14:00
        // interval labels 14:00, 14:30, 15:00 and 15:30 in the device's time format.
        Date header = new Date(mFrom * 1000L);

        ((TextView) getView().findViewById(R.id.guide_header_date)).setText(new SimpleDateFormat("E L/d").format(header));

        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(header);
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mChannelActivity);
        for (int i = 1; i <= 4; i++) {
            int resourceId = getResources().getIdentifier("guide_header_time" + i, "id", mChannelActivity.getPackageName());
            ((TextView) getView().findViewById(resourceId)).setText(timeFormat.format(cal.getTime()));
            cal.add(Calendar.MINUTE, 30);
        }

        // A new adapter per load holds this load's mFrom and mTo, which every row holder uses for
        // clamping and focus ids.
        ChannelGuideAdapter adapter = new ChannelGuideAdapter(data, mFrom, mTo, mListener, this);
        mRecyclerView.setAdapter(adapter);

        // Focus/highlight the requested position (if any)
        int scrollPosition = mRequestedScrollPosition;
        int focusPosition = mRequestedFocusPosition;
        boolean focusFirst = mRequestedFocusFirst;
        mRequestedScrollPosition = -1;
        mRequestedFocusPosition = -1;
        mRequestedFocusFirst = true;
        mCurrentPosition = -1;
        if (scrollPosition == -1) {
            moveToCurrentChannel();
        } else {
            moveToPosition(scrollPosition, focusPosition, focusFirst);
        }

        mGrid.setVisibility(View.VISIBLE);
        // Starts the minute updates. The first run comes on a later pass of the UI loop, after the
        // new rows have been set.
        mCurrentTimeMarkerHandler.post(mCurrentTimeMarkerUpdater);
    }

    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Duration is end minus start in seconds. A null status leaves the Event's own DVR status
     * unchanged; "finished" maps to READY and any string not listed maps to NONE.
     */
    private Event cursorToEvent(Cursor cursor) {
        Event event = new Event(cursor.getInt(0), cursor.getString(2));
        event.setDescription(cursor.getString(3));
        event.setStart(cursor.getInt(4));
        event.setDuration(cursor.getInt(5) - cursor.getInt(4));
        event.setImageUrl(cursor.getString(6));
        event.setPpv(cursor.getInt(7) != 0);
        event.setTicket(cursor.getInt(8) != 0);

        String status = cursor.getString(9);
        if (status != null) {
            switch (status) {
                case "pending":
                    event.setDvrStatus(EventDvrStatus.PENDING);
                    break;
                case "recording":
                    event.setDvrStatus(EventDvrStatus.RECORDING);
                    break;
                case "finished":
                    event.setDvrStatus(EventDvrStatus.READY);
                    break;
                case "failed":
                    event.setDvrStatus(EventDvrStatus.FAILED);
                    break;
                default:
                    event.setDvrStatus(EventDvrStatus.NONE);
                    break;
            }
        }

        return event;
    }

    @Override
    public void channelGuideSelected(final Channel channel, final Event event, final int start, final int end, final int position, final RelativeLayout eventContainer) {
        // Does nothing before onAttach has set the context.
        if (mContext == null) {
            return;
        }

        // Debounce the selection: only the last selection within a short delay updates the highlighting and details
        if (mSelectedEventDetailsTimer != null) {
            mSelectedEventDetailsTimer.cancel();
            mSelectedEventDetailsTimer = null;
        }
        // The new row is stored at once, so paging and reload use it even while rendering is still
        // pending. The old row is captured first so the delayed step can clear its header
        // highlight.
        final int previousPosition = mCurrentPosition;
        mCurrentPosition = position;
        mSelectedEventDetailsTimer = new Timer();
        // Rendering waits 25 ms and a newer selection cancels it, so fast D-pad movement draws
        // details only where focus stops. The TimerTask runs on the timer's own thread, so the
        // work is posted to the UI thread.
        mSelectedEventDetailsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mChannelActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        doOnChannelGuideSelectedEvent(channel, event, start, end, previousPosition, eventContainer);
                    }
                });
            }
        }, 25);
    }

    /**
     * Updates the cell's recording icon and the row header highlights, then writes the same
     * details into the side panel and the popup, so a popup opened later by a click already shows
     * this cell.
     */
    private void doOnChannelGuideSelectedEvent(final Channel channel, final Event event, final int start, final int end, final int previousPosition, RelativeLayout eventContainer) {

        TextView recordingIcon = eventContainer.findViewById(R.id.recording_icon);
        // The icon is shown only for a real event when the user is logged in, the channel is not
        // radio, TV-everywhere or of the third excluded kind, and the DVR status is not NONE.
        // renderEventCell applies the same rule.
        if (event != null && mApi.isLoggedIn() && !channel.isTvEverywhere() && !channel.isSling() && !channel.isRadio()) {
            if (event.getDvrStatus() == EventDvrStatus.NONE) {
                recordingIcon.setVisibility(View.GONE);
            } else {
                recordingIcon.setVisibility(View.VISIBLE);
            }
        } else {
            recordingIcon.setVisibility(View.GONE);
        }

        // Only update the channel highlighting when the selected row changed
        if (mCurrentPosition != previousPosition) {
            // A previous position of -1, or a row scrolled off screen, gives no holder, and that
            // step is skipped.
            ChannelGuideAdapter.ChannelGuideRowViewHolder holderForPreviousAdapterPosition = (ChannelGuideAdapter.ChannelGuideRowViewHolder) mRecyclerView.findViewHolderForAdapterPosition(previousPosition);
            if (holderForPreviousAdapterPosition != null) {
                Channel previousChannel = ((ChannelGuideAdapter) mRecyclerView.getAdapter()).getChannelAtPosition(previousPosition);
                if (previousChannel != null) {
                    holderForPreviousAdapterPosition.markChannelSelected(false, previousChannel.isPremium() || previousChannel.isTvEverywhere() || previousChannel.isSling());
                }
            }

            ChannelGuideAdapter.ChannelGuideRowViewHolder holderForAdapterPosition = (ChannelGuideAdapter.ChannelGuideRowViewHolder) mRecyclerView.findViewHolderForAdapterPosition(mCurrentPosition);
            if (holderForAdapterPosition != null) {
                holderForAdapterPosition.markChannelSelected(true, channel.isPremium() || channel.isTvEverywhere() || channel.isSling());
            }
        }

        mSelectedEventDetailsViewHolder.mSelectedEventContainer.setVisibility(View.VISIBLE);

        String noInfoAvailableMessage = mContext.getText(R.string.no_information_available).toString();
        // Radio channels show their genre in place of the generic no-information text when an
        // empty slot is selected, and fall back to that text when the genre is missing.
        if (channel.isRadio()) {
            noInfoAvailableMessage = channel.getGenre();
            if (noInfoAvailableMessage == null || noInfoAvailableMessage.isEmpty()) {
                noInfoAvailableMessage = mContext.getText(R.string.no_information_available).toString();
            }
        }

        mSelectedEventDetailsViewHolder.mSelectedEventTitle.setText(event != null ? event.getName() : noInfoAvailableMessage);
        mPopupEventDetailsViewHolder.mPopupEventTitle.setText(event != null ? event.getName() : noInfoAvailableMessage);

        mSelectedEventDetailsViewHolder.mSelectedEventChannelTitle.setText(channel.getFormattedNumber() + " " + channel.getName());
        mPopupEventDetailsViewHolder.mPopupEventChannelTitle.setText(channel.getFormattedNumber() + " " + channel.getName());
        Glide.with(mContext)
                .load(channel.getImageUrl())
                .into(mPopupEventDetailsViewHolder.mPopupEventChannelThumb);

        // Exactly one type label is shown, checked in the order radio, TV-everywhere, the next
        // flag, catch-up, and otherwise live. bindItem uses the same order for the row labels.
        if (channel.isRadio()) {
            mSelectedEventDetailsViewHolder.mSelectedLabelLive.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelRadio.setVisibility(View.VISIBLE);
            mSelectedEventDetailsViewHolder.mSelectedLabelTve.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelCatchupTv.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelSling.setVisibility(View.GONE);

            mPopupEventDetailsViewHolder.mPopupLabelLive.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelRadio.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupLabelTve.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelCatchupTv.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelSling.setVisibility(View.GONE);
        } else if (channel.isTvEverywhere()) {
            mSelectedEventDetailsViewHolder.mSelectedLabelLive.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelRadio.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelTve.setVisibility(View.VISIBLE);
            mSelectedEventDetailsViewHolder.mSelectedLabelCatchupTv.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelSling.setVisibility(View.GONE);

            mPopupEventDetailsViewHolder.mPopupLabelLive.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelRadio.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelTve.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupLabelCatchupTv.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelSling.setVisibility(View.GONE);
        } else if (channel.isSling()) {
            mSelectedEventDetailsViewHolder.mSelectedLabelLive.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelRadio.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelTve.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelCatchupTv.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelSling.setVisibility(View.VISIBLE);

            mPopupEventDetailsViewHolder.mPopupLabelLive.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelRadio.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelTve.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelCatchupTv.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelSling.setVisibility(View.VISIBLE);
        } else if (channel.isCatchUpTv()) {
            mSelectedEventDetailsViewHolder.mSelectedLabelLive.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelRadio.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelTve.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelCatchupTv.setVisibility(View.VISIBLE);
            mSelectedEventDetailsViewHolder.mSelectedLabelSling.setVisibility(View.GONE);

            mPopupEventDetailsViewHolder.mPopupLabelLive.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelRadio.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelTve.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelCatchupTv.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupLabelSling.setVisibility(View.GONE);
        } else {
            mSelectedEventDetailsViewHolder.mSelectedLabelLive.setVisibility(View.VISIBLE);
            mSelectedEventDetailsViewHolder.mSelectedLabelRadio.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelTve.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelCatchupTv.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelSling.setVisibility(View.GONE);

            mPopupEventDetailsViewHolder.mPopupLabelLive.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupLabelRadio.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelTve.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelCatchupTv.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelSling.setVisibility(View.GONE);
        }

        if (channel.isAdult()) {
            mSelectedEventDetailsViewHolder.mSelectedLabelAdult.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupLabelAdult.setVisibility(View.VISIBLE);
        } else {
            mSelectedEventDetailsViewHolder.mSelectedLabelAdult.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelAdult.setVisibility(View.GONE);
        }
        if (channel.isHd()) {
            mSelectedEventDetailsViewHolder.mSelectedLabelHd.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupLabelHd.setVisibility(View.VISIBLE);
        } else {
            mSelectedEventDetailsViewHolder.mSelectedLabelHd.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelHd.setVisibility(View.GONE);
        }

        // Radio hides the timeline, the progress bar and the popup action button. For other
        // channels the times come from the event, or from the cell's start and end when it is an
        // empty slot.
        if (channel.isRadio()) {
            mSelectedEventDetailsViewHolder.mSelectedEventTimelineStart.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedEventTimelineEnd.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedEventTimelineDelimiter.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedEventTimelineMiddle.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedEventProgress.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedEventProgressDelimiter.setVisibility(View.GONE);

            mPopupEventDetailsViewHolder.mPopupEventActionButton.setVisibility(View.GONE);
        } else {
            mSelectedEventDetailsViewHolder.mSelectedEventTimelineStart.setVisibility(View.VISIBLE);
            mSelectedEventDetailsViewHolder.mSelectedEventTimelineEnd.setVisibility(View.VISIBLE);
            mSelectedEventDetailsViewHolder.mSelectedEventTimelineDelimiter.setVisibility(View.VISIBLE);
            mSelectedEventDetailsViewHolder.mSelectedEventTimelineMiddle.setVisibility(View.VISIBLE);

            mPopupEventDetailsViewHolder.mPopupEventTimelineStart.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupEventTimelineEnd.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupEventTimelineDelimiter.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupEventTimelineMiddle.setVisibility(View.VISIBLE);

            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);

            Date startDate;
            Date endDate;
            if (event != null) {
                startDate = new Date(event.getStart() * 1000L);
                endDate = new Date((event.getStart() + event.getDuration()) * 1000L);
            } else {
                startDate = new Date(start * 1000L);
                endDate = new Date(end * 1000L);
            }

            mSelectedEventDetailsViewHolder.mSelectedEventTimelineStart.setText(timeFormat.format(startDate.getTime()));
            mPopupEventDetailsViewHolder.mPopupEventTimelineStart.setText(timeFormat.format(startDate.getTime()));

            mSelectedEventDetailsViewHolder.mSelectedEventTimelineEnd.setText(timeFormat.format(endDate.getTime()));
            mPopupEventDetailsViewHolder.mPopupEventTimelineEnd.setText(timeFormat.format(endDate.getTime()));

            // Progress example: an event from 14:00 to 15:00 viewed at 14:15 gives 100 * 900000 /
            // 3600000 = 25. The math runs on long milliseconds, so it cannot overflow int. The DVR
            // action button is set up only in the branch for cells not airing now.
            Date now = new Date();
            if (startDate.getTime() <= now.getTime() && now.getTime() <= endDate.getTime()) {
                mSelectedEventDetailsViewHolder.mSelectedEventProgressDelimiter.setVisibility(View.VISIBLE);
                mSelectedEventDetailsViewHolder.mSelectedEventProgress.setVisibility(View.VISIBLE);
                mSelectedEventDetailsViewHolder.mSelectedEventProgress.setProgress((int) Math.floor(100 * (now.getTime() - startDate.getTime()) / (endDate.getTime() - startDate.getTime())));
            } else {
                mSelectedEventDetailsViewHolder.mSelectedEventProgress.setProgress(0);
                mSelectedEventDetailsViewHolder.mSelectedEventProgress.setVisibility(View.GONE);
                mSelectedEventDetailsViewHolder.mSelectedEventProgressDelimiter.setVisibility(View.GONE);

                mPopupEventDetailsViewHolder.mPopupEventProgress.setProgress(0);
                mPopupEventDetailsViewHolder.mPopupEventProgress.setVisibility(View.GONE);
                mPopupEventDetailsViewHolder.mPopupEventProgressDelimiter.setVisibility(View.GONE);

                // Button label follows the DVR status: NONE and not expired shows record, expired
                // NONE hides the button, PENDING shows cancel, READY shows watch, and FAILED shows
                // the failed label.
                if (event != null && mApi.isLoggedIn() && channel.canDvr()) {
                    boolean hideActionButton = false;
                    if (event.getDvrStatus() == EventDvrStatus.NONE) {
                        if (!event.hasExpired()) {
                            mPopupEventDetailsViewHolder.mPopupEventActionButton.setText(R.string.guide_button_record);
                        } else {
                            hideActionButton = true;
                        }
                    } else {
                        if (event.getDvrStatus() == EventDvrStatus.PENDING) {
                            mPopupEventDetailsViewHolder.mPopupEventActionButton.setText(R.string.guide_button_cancel_recording);
                        } else if (event.getDvrStatus() == EventDvrStatus.READY) {
                            mPopupEventDetailsViewHolder.mPopupEventActionButton.setText(R.string.guide_button_watch_recording);
                        } else if (event.getDvrStatus() == EventDvrStatus.FAILED) {
                            mPopupEventDetailsViewHolder.mPopupEventActionButton.setText(R.string.guide_button_recording_failed);
                        }
                    }

                    if (hideActionButton) {
                        mPopupEventDetailsViewHolder.mPopupEventActionButton.setVisibility(View.GONE);
                    } else {
                        mPopupEventDetailsViewHolder.mPopupEventActionButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    mPopupEventDetailsViewHolder.mPopupEventActionButton.setVisibility(View.GONE);
                }
            }
        }

        // An event with a null or empty description, and any empty slot, gets the no-description
        // text.
        String description = "";
        if (event != null) {
            description = event.getDescription();
        }
        if (description == null || description.isEmpty()) {
            description = mContext.getString(R.string.no_event_description);
        }
        mSelectedEventDetailsViewHolder.mSelectedEventDescription.setText(description);
        mPopupEventDetailsViewHolder.mPopupEventDescription.setText(description);
    }

    /**
     * Returns whether a popup was open. Closing goes through the close button's click handler, so
     * the grid and focus are restored exactly as after a tap.
     */
    public boolean closePopup() {
        if (mIsPopupOpened) {
            mPopupEventDetailsViewHolder.mPopupEventCloseButton.performClick();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void hideErrorLayoutElements() {
        // Also hides the subscription overlay and shows the channel title again, so an earlier
        // subscription or membership screen does not stay over the player.
        super.hideErrorLayoutElements();
        mSubscrRequired.setVisibility(View.GONE);
        mPreviewPlayerChannelTitle.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showErrorScreen(String msg) {
        super.showErrorScreen(msg);
    }

    @Override
    protected void showSubscriptionErrorScreen(String msg, int availablePackages, String previewUrl) {
        // Clears earlier error elements, shows the message with a purchase hint built from a
        // string resource and rendered as HTML, and asks the base class to play the preview
        // stream.
        hideErrorLayoutElements();
        mPreviewPlayerChannelTitle.setVisibility(View.GONE);
        mSubscrRequiredTitle.setText(msg);
        String url = "https://portal.example".replace("http://", "") + "/offers";
        mSubscrRequiredSubtitle.setText(Html.fromHtml(String.format(getString(R.string.visit_purchase_package), url)));
        mSubscrRequired.setVisibility(View.VISIBLE);
        playPreviewStream(previewUrl);
    }

    @Override
    protected void showRequiredMembershipScreen(String title, String info) {
        // Same overlay as the subscription screen but with caller-supplied text and no preview
        // stream; the player view is kept visible behind it.
        mPreviewPlayerChannelTitle.setVisibility(View.GONE);
        mSubscrRequiredTitle.setText(title);
        mSubscrRequiredSubtitle.setText(info);
        mSubscrRequired.setVisibility(View.VISIBLE);
        mChannelPlayerView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void handlePlayerTimeout() {
        // The channel title is hidden while a timeout is shown and shown again when it resets; the
        // pause handlers below follow the same pattern.
        super.handlePlayerTimeout();
        mPreviewPlayerChannelTitle.setVisibility(View.GONE);
    }

    @Override
    protected void resetPlayerTimeout() {
        super.resetPlayerTimeout();
        mPreviewPlayerChannelTitle.setVisibility(View.VISIBLE);
    }

    @Override
    protected void handlePlayerPaused() {
        super.handlePlayerPaused();
        mPreviewPlayerChannelTitle.setVisibility(View.GONE);
    }

    @Override
    protected void resetPlayerPaused() {
        super.resetPlayerPaused();
        mPreviewPlayerChannelTitle.setVisibility(View.VISIBLE);
    }

    private BroadcastReceiver mChannelGuideUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // from and duration are in Unix seconds. Missing extras read as 0 and are ignored,
            // like any non-positive value.
            int from = intent.getIntExtra("from", 0);
            int duration = intent.getIntExtra("duration", 0);
            int to = from + duration;

            if (from <= 0 || duration <= 0) {
                return;
            }

            Log.d(TAG, "Channel guide cache updated: " + new Date(from * 1000L).toString() + " => " + new Date(to * 1000L).toString());

            // ensure that current displayed interval overlaps with the updated interval. Otherwise, do not issue a redraw
            if ((mFrom <= from && from < mTo) || (mFrom < to && to < mTo) || (from < mFrom && mFrom < to)) {
                Log.d(TAG, " ==> refreshing displayed interval");
                reload();
            } else {
                Log.d(TAG, " ==> no need to refresh, the display interval is outside the updated interval");
            }
        }
    };

    private BroadcastReceiver mRadioSongChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as -1, and any value of 0 or less is rejected.
            int channelId = intent.getIntExtra("channel_id", -1);

            Log.d(TAG, "received Push Notification broadcast for channel " + channelId);
            if (channelId <= 0) {
                Log.e(TAG, "==> invalid channel ID");
                return;
            }

            Channel channel;
            // An id the provider cannot resolve shows up as IndexOutOfBoundsException and is
            // treated as an unknown channel.
            try {
                channel = mChannelProvider.getById(channelId);
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "==> no such channel ID could be found in channel provider");
                return;
            }
            // Before the first load there are no rows to refresh.
            if (mRecyclerView.getAdapter() == null) {
                return;
            }
            int channelPosition = ((ChannelGuideAdapter) mRecyclerView.getAdapter()).getPositionForChannel(channel);

            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            int firstPosition = layoutManager.findFirstVisibleItemPosition();
            int lastPosition = layoutManager.findLastVisibleItemPosition();

            // Reloads only when the channel's row is on screen. The artwork update below runs in
            // either case, because the playing channel may be that radio channel.
            if (firstPosition <= channelPosition && channelPosition <= lastPosition) {
                Log.d(TAG, " ==> refreshing channel guide ");
                reload();
            } else {
                Log.d(TAG, " ==> no need to refresh, the radio channel is not visible");
            }
            updateCurrentChannelImage();
        }
    };

    /**
     * Holds the side panel views, looked up once in onViewCreated so each selection does not
     * search the view tree.
     */
    private static class SelectedEventDetailsViewHolder {
        public LinearLayout mSelectedEventContainer;
        public TextView mSelectedEventTitle;
        public TextView mSelectedEventChannelTitle;
        public TextView mSelectedEventTimelineStart;
        public TextView mSelectedEventTimelineEnd;
        public TextView mSelectedEventTimelineMiddle;
        public TextView mSelectedEventTimelineDelimiter;
        public ProgressBar mSelectedEventProgress;
        public TextView mSelectedEventProgressDelimiter;
        public TextView mSelectedEventDescription;
        public TextView mSelectedLabelLive;
        public TextView mSelectedLabelRadio;
        public TextView mSelectedLabelTve;
        public TextView mSelectedLabelSling;
        public TextView mSelectedLabelCatchupTv;
        public TextView mSelectedLabelAdult;
        public TextView mSelectedLabelHd;

        public SelectedEventDetailsViewHolder(View selectedEventContainer) {
            mSelectedEventContainer = selectedEventContainer.findViewById(R.id.selected_event_container);
            mSelectedEventTitle = selectedEventContainer.findViewById(R.id.selected_event_title);
            mSelectedEventChannelTitle = selectedEventContainer.findViewById(R.id.selected_event_channel_title);
            mSelectedEventTimelineStart = selectedEventContainer.findViewById(R.id.selected_event_timeline_start);
            mSelectedEventTimelineEnd = selectedEventContainer.findViewById(R.id.selected_event_timeline_end);
            mSelectedEventTimelineMiddle = selectedEventContainer.findViewById(R.id.selected_event_timeline_middle);
            mSelectedEventTimelineDelimiter = selectedEventContainer.findViewById(R.id.selected_event_timeline_delimiter);
            mSelectedEventProgress = selectedEventContainer.findViewById(R.id.selected_event_progress);
            mSelectedEventProgressDelimiter = selectedEventContainer.findViewById(R.id.selected_event_progress_delimiter);
            mSelectedEventDescription = selectedEventContainer.findViewById(R.id.selected_event_description);
            mSelectedLabelLive = selectedEventContainer.findViewById(R.id.selected_label_live);
            mSelectedLabelRadio = selectedEventContainer.findViewById(R.id.selected_label_radio);
            mSelectedLabelTve = selectedEventContainer.findViewById(R.id.selected_label_tve);
            mSelectedLabelSling = selectedEventContainer.findViewById(R.id.selected_label_sling);
            mSelectedLabelCatchupTv = selectedEventContainer.findViewById(R.id.selected_label_catchup_tv);
            mSelectedLabelAdult = selectedEventContainer.findViewById(R.id.selected_label_adult);
            mSelectedLabelHd = selectedEventContainer.findViewById(R.id.selected_label_hd);
        }
    }

    /**
     * Holds the popup views. The container's visibility is what onResume reads to restore
     * mIsPopupOpened.
     */
    private static class PopupEventDetailsViewHolder {
        LinearLayout mPopupEventContainer;
        ImageView mPopupEventChannelThumb;
        TextView mPopupEventTitle;
        TextView mPopupEventChannelTitle;
        TextView mPopupEventTimelineStart;
        TextView mPopupEventTimelineEnd;
        TextView mPopupEventTimelineMiddle;
        TextView mPopupEventTimelineDelimiter;
        ProgressBar mPopupEventProgress;
        TextView mPopupEventProgressDelimiter;
        TextView mPopupEventDescription;
        Button mPopupEventLaunchButton;
        Button mPopupEventActionButton;
        Button mPopupEventCloseButton;
        TextView mPopupLabelLive;
        TextView mPopupLabelRadio;
        TextView mPopupLabelTve;
        TextView mPopupLabelSling;
        TextView mPopupLabelCatchupTv;
        TextView mPopupLabelAdult;
        TextView mPopupLabelHd;

        PopupEventDetailsViewHolder(View view) {
            mPopupEventContainer = view.findViewById(R.id.popup_event_container);
            mPopupEventChannelThumb = view.findViewById(R.id.popup_event_channel_thumb);
            mPopupEventTitle = view.findViewById(R.id.popup_event_title);
            mPopupEventChannelTitle = view.findViewById(R.id.popup_event_channel_title);
            mPopupEventTimelineStart = view.findViewById(R.id.popup_event_timeline_start);
            mPopupEventTimelineEnd = view.findViewById(R.id.popup_event_timeline_end);
            mPopupEventTimelineMiddle = view.findViewById(R.id.popup_event_timeline_middle);
            mPopupEventTimelineDelimiter = view.findViewById(R.id.popup_event_timeline_delimiter);
            mPopupEventProgress = view.findViewById(R.id.popup_event_progress);
            mPopupEventProgressDelimiter = view.findViewById(R.id.popup_event_progress_delimiter);
            mPopupEventDescription = view.findViewById(R.id.popup_event_description);
            mPopupEventLaunchButton = view.findViewById(R.id.popup_event_launch_button);
            mPopupEventActionButton = view.findViewById(R.id.popup_event_action_button);
            mPopupEventCloseButton = view.findViewById(R.id.popup_event_close_button);
            mPopupLabelLive = view.findViewById(R.id.popup_label_live);
            mPopupLabelRadio = view.findViewById(R.id.popup_label_radio);
            mPopupLabelTve = view.findViewById(R.id.popup_label_tve);
            mPopupLabelSling = view.findViewById(R.id.popup_label_sling);
            mPopupLabelCatchupTv = view.findViewById(R.id.popup_label_catchup_tv);
            mPopupLabelAdult = view.findViewById(R.id.popup_label_adult);
            mPopupLabelHd = view.findViewById(R.id.popup_label_hd);
        }
    }

    /**
     * Non-static inner class, so rows can reach the fragment's context, Api, RecyclerView, popup
     * holder and interval paging. Each load builds a new instance instead of updating an old one.
     */
    private class ChannelGuideAdapter extends RecyclerView.Adapter<ChannelGuideAdapter.ChannelGuideRowViewHolder> {
        private final ArrayList<DataRow> mDataRows = new ArrayList<>();
        private OnChannelSelectedListener mChannelSelectedListener;
        private OnChannelGuideSelectedEventListener mChannelGuideSelectedEventListener;
        private int mFrom;
        private int mTo;

        /**
         * Turns the map into rows in its iteration order; for the LinkedHashMap from
         * onLoadFinished that is provider order.
         */
        public ChannelGuideAdapter(Map<Channel, ArrayList<Event>> data, int from, int to, OnChannelSelectedListener channelSelectedListener, OnChannelGuideSelectedEventListener channelGuideSelectedEventListener) {
            for (Map.Entry<Channel, ArrayList<Event>> entry : data.entrySet()) {
                Channel channel = entry.getKey();
                ArrayList<Event> events = entry.getValue();

                mDataRows.add(new DataRow(channel, events));
            }

            mFrom = from;
            mTo = to;
            mChannelSelectedListener = channelSelectedListener;
            mChannelGuideSelectedEventListener = channelGuideSelectedEventListener;
        }

        @Override
        public ChannelGuideRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.guide_channel_row, parent, false);
            return new ChannelGuideRowViewHolder(view, mFrom, mTo, this);
        }

        @Override
        public void onBindViewHolder(ChannelGuideRowViewHolder holder, int position) {
            holder.bindItem(mDataRows.get(position), position);
        }

        @Override
        public int getItemCount() {
            return mDataRows.size();
        }

        /**
         * Bounds check used for focus links between rows and for header lookup by position.
         */
        public boolean hasItemAtPosition(int position) {
            return position >= 0 && position < mDataRows.size();
        }

        /**
         * Compares by identity, so the Channel object must come from the same provider that built
         * the rows; on a miss it returns 0, not -1.
         */
        public int getPositionForChannel(Channel channel) {
            for (int i = 0; i < mDataRows.size(); i++) {
                if (mDataRows.get(i).channel == channel) {
                    return i;
                }
            }
            return 0;
        }

        public Channel getChannelAtPosition(int position) {
            if (hasItemAtPosition(position)) {
                return mDataRows.get(position).channel;
            }
            return null;
        }

        public OnChannelSelectedListener getOnChannelSelectedListener() { return mChannelSelectedListener; }

        public OnChannelGuideSelectedEventListener getOnChannelGuideSelectedEventListener() {
            return mChannelGuideSelectedEventListener;
        }

        private class DataRow {
            public Channel channel;
            public ArrayList<Event> events;

            public DataRow(Channel channel, ArrayList<Event> events) {
                this.channel = channel;
                this.events = events;
            }
        }

        /**
         * Row holder. mCount counts the cells added in the current bind and is also the next
         * column index used for focus ids.
         */
        class ChannelGuideRowViewHolder extends RecyclerView.ViewHolder {
            private int mFrom;
            private int mTo;
            private int mPosition;
            private int mCount = 0;
            private LinearLayout mChannelContainer;
            private LinearLayout mEventsList;
            private LayoutInflater mInflater;
            private ChannelProvider mChannelProvider;
            private ChannelGuideAdapter mAdapter;
            private TextView mChannelName;
            private TextView mChannelNumber;
            private ImageView mChannelImage;
            private TextView mLabelLive;
            private TextView mLabelRadio;
            private TextView mLabelCatchupTv;
            private TextView mLabelTVE;
            private TextView mLabelSling;
            private TextView mLabelHD;
            private TextView mLabelAdult;

            /**
             * from and to come from the adapter, so every row of one load clamps to the same
             * interval.
             */
            ChannelGuideRowViewHolder(View itemView, int from, int to, ChannelGuideAdapter adapter) {
                super(itemView);
                this.mFrom = from;
                this.mTo = to;
                mAdapter = adapter;
                mChannelProvider = ChannelProvider.getInstance();
                mInflater = LayoutInflater.from(mContext);

                mChannelContainer = itemView.findViewById(R.id.channel_container);
                mChannelName = itemView.findViewById(R.id.channel_name);
                mChannelNumber = itemView.findViewById(R.id.channel_number);
                mChannelImage = itemView.findViewById(R.id.channel_image);
                mEventsList = itemView.findViewById(R.id.events);
                mLabelLive = itemView.findViewById(R.id.label_live);
                mLabelRadio = itemView.findViewById(R.id.label_radio);
                mLabelCatchupTv = itemView.findViewById(R.id.label_catchup_tv);
                mLabelTVE = itemView.findViewById(R.id.label_tve);
                mLabelSling = itemView.findViewById(R.id.label_sling);
                mLabelHD = itemView.findViewById(R.id.label_hd);
                mLabelAdult = itemView.findViewById(R.id.label_adult);
            }

            /**
             * Premium, TV-everywhere and Sling channels use their own header backgrounds.
             */
            public void markChannelSelected(boolean isSelected, boolean isPremiumChannel) {
                // Every caller passes isPremium, isTvEverywhere and the third flag ORed together
                // as isPremiumChannel.
                if(isPremiumChannel){
                    if (isSelected){
                        mChannelContainer.setBackgroundResource(R.drawable.guide_item_header_focused_premium);
                    }else{
                        mChannelContainer.setBackgroundResource(R.drawable.guide_item_header_normal_premium);
                    }
                }else{
                    if (isSelected){
                        mChannelContainer.setBackgroundResource(R.drawable.guide_item_header_focused);
                    }else{
                        mChannelContainer.setBackgroundResource(R.drawable.guide_item_header_normal);
                    }
                }
            }

            public void bindItem(DataRow row, int position) {
                // The count is reset because holders are recycled and column ids must start at 0
                // for each bind.
                mPosition = position;
                mCount = 0;

                final Channel channel = row.channel;

                // Each new bind starts with the header unselected; focus on a cell highlights it
                // again.
                markChannelSelected(false, channel.isPremium() || channel.isTvEverywhere() || channel.isSling());

                mChannelName.setText(channel.getName());
                mChannelNumber.setText(channel.getFormattedNumber());
                Glide.with(mContext).load(channel.getImageUrl()).into(mChannelImage);

                boolean isCurrentChannel = channel == mChannelProvider.getCurrent();
                // Clicking the channel header plays that channel through the host listener.
                mChannelContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeChannel(channel);
                    }
                });

                if (channel.isRadio()) {
                    mLabelLive.setVisibility(View.GONE);
                    mLabelRadio.setVisibility(View.VISIBLE);
                    mLabelCatchupTv.setVisibility(View.GONE);
                    mLabelTVE.setVisibility(View.GONE);
                    mLabelSling.setVisibility(View.GONE);
                } else if (channel.isTvEverywhere()) {
                    mLabelLive.setVisibility(View.GONE);
                    mLabelRadio.setVisibility(View.GONE);
                    mLabelCatchupTv.setVisibility(View.GONE);
                    mLabelTVE.setVisibility(View.VISIBLE);
                    mLabelSling.setVisibility(View.GONE);
                } else if (channel.isSling()) {
                    mLabelLive.setVisibility(View.GONE);
                    mLabelRadio.setVisibility(View.GONE);
                    mLabelCatchupTv.setVisibility(View.GONE);
                    mLabelTVE.setVisibility(View.GONE);
                    mLabelSling.setVisibility(View.VISIBLE);
                } else if (channel.isCatchUpTv()) {
                    mLabelLive.setVisibility(View.GONE);
                    mLabelRadio.setVisibility(View.GONE);
                    mLabelCatchupTv.setVisibility(View.VISIBLE);
                    mLabelTVE.setVisibility(View.GONE);
                    mLabelSling.setVisibility(View.GONE);
                } else {
                    mLabelLive.setVisibility(View.VISIBLE);
                    mLabelRadio.setVisibility(View.GONE);
                    mLabelCatchupTv.setVisibility(View.GONE);
                    mLabelTVE.setVisibility(View.GONE);
                    mLabelSling.setVisibility(View.GONE);
                }

                // Adult takes precedence over HD, so at most one of the two labels is shown.
                if (channel.isAdult()) {
                    mLabelAdult.setVisibility(View.VISIBLE);
                    mLabelHD.setVisibility(View.GONE);
                } else if (channel.isHd()) {
                    mLabelAdult.setVisibility(View.GONE);
                    mLabelHD.setVisibility(View.VISIBLE);
                } else {
                    mLabelAdult.setVisibility(View.GONE);
                    mLabelHD.setVisibility(View.GONE);
                }

                // A recycled holder still carries the cells of its previous row, so they are
                // removed before new ones are added.
                mEventsList.removeAllViews();
                ArrayList<Event> events = row.events;
                if (events != null && events.size() > 0) {
                    // Walks the sorted events and fills gaps longer than a minute with empty
                    // cells. Example for 14:00 to 16:00 with events 14:00–14:30 and 14:45–16:30: a
                    // cell 14:00–14:30, an empty cell 14:30–14:45, then the second event clipped
                    // to end at 16:00, with no tail cell.
                    int previousEventEnd = mFrom;

                    boolean currentRendered = false;
                    int ONE_MINUTE = 60;
                    int TWO_HOUR = 2 * 60 * 60;
                    int intervalEnd = mFrom + TWO_HOUR;
                    for (Event event : events) {
                        int startTimestamp;
                        int endTimestamp;

                        // Events that started before the interval are drawn from mFrom, and events
                        // that run past it are cut at intervalEnd, which equals mTo for every
                        // adapter built here.
                        if (event.getStart() < mFrom) {
                            startTimestamp = mFrom;
                        } else {
                            startTimestamp = event.getStart();
                        }

                        endTimestamp = event.getStart() + event.getDuration();
                        if (endTimestamp > intervalEnd) {
                            endTimestamp = intervalEnd;  // clamp to the end of the displayed interval
                        }

                        // A gap of 60 seconds or less gets no cell, so the neighbouring cells sit
                        // side by side.
                        if (startTimestamp - previousEventEnd > ONE_MINUTE) {
                            renderEventCell(channel, null, previousEventEnd, startTimestamp, isCurrentChannel && !currentRendered);
                            currentRendered = true;
                        }


                        // On the playing channel's row, only the first airing event requests
                        // focus, and only if an earlier empty cell has not already used that one
                        // focus request.
                        if (!isCurrentChannel || currentRendered || !event.isCurrent()) {
                            renderEventCell(channel, event, startTimestamp, endTimestamp, false);
                        } else {
                            currentRendered = true;
                            renderEventCell(channel, event, startTimestamp, endTimestamp, true);
                        }
                        previousEventEnd = endTimestamp;
                    }

                    // Tail gap after the last event, handled with the same one-minute threshold
                    // and focus rule.
                    if (intervalEnd - previousEventEnd > ONE_MINUTE) {
                        renderEventCell(channel, null, previousEventEnd, intervalEnd, isCurrentChannel && !currentRendered);
                    }
                } else {
                    // No events: add a single slot that spans the whole interval
                    renderEventCell(channel, null, mFrom, mTo, isCurrentChannel);
                }
            }

            /**
             * Weight is the cell's length in seconds, so widths follow time. In the bindItem
             * example the weights 1800, 900 and 4500 of 7200 give 25, 12.5 and 62.5 percent of the
             * row.
             */
            private void renderEventCell(final Channel channel, final Event event, final int start, final int end, boolean isCurrent) {
                final RelativeLayout eventContainer = (RelativeLayout) mInflater.inflate(R.layout.guide_event_details, mEventsList, false);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) eventContainer.getLayoutParams();
                layoutParams.weight = end - start;

                // The empty-slot text follows the same radio-genre rule as the details panel.
                final TextView eventDetails = eventContainer.findViewById(R.id.guide_event_details);
                String noInfo = mContext.getText(R.string.no_information_available).toString();
                if (channel.isRadio()) {
                    noInfo = channel.getGenre();
                    if (noInfo == null || noInfo.isEmpty()) {
                        noInfo = mContext.getText(R.string.no_information_available).toString();
                    }
                }
                eventDetails.setText(event != null ? event.getName() : noInfo);
                if (channel.isPremium() || channel.isTvEverywhere() || channel.isSling()) {
                    eventDetails.setBackgroundResource(R.drawable.guide_item_premium);
                } else {
                    eventDetails.setBackgroundResource(R.drawable.guide_item);
                }

                Date now = new Date();
                Date startDate = new Date(start * 1000L);
                Date endDate = new Date(end * 1000L);

                int timestamp = (int) Math.floor(new Date().getTime() / 1000);
                // When now is inside the interval, the cell airing now gets column 9999, and its
                // up and down links point to column 9999 of the adjacent rows, so vertical D-pad
                // moves go from current cell to current cell. Other cells use their running column
                // index.
                if (mFrom <= timestamp && timestamp <= mTo) {  // is the current time within the displayed interval?
                    if (startDate.getTime() <= now.getTime() && now.getTime() <= endDate.getTime()) {
                        // this is the current event. It will get a well known ID to make cross page arrow navigation easier.
                        eventDetails.setId(getDynamicId(mPosition, 9999));

                        int nextUpPos = mPosition - 1;
                        if (mAdapter.hasItemAtPosition(nextUpPos)) {
                            eventDetails.setNextFocusUpId(getDynamicId(nextUpPos, 9999));
                        }
                        int nextDownPos = mPosition + 1;
                        if (mAdapter.hasItemAtPosition(nextDownPos)) {
                            eventDetails.setNextFocusDownId(getDynamicId(nextDownPos, 9999));
                        }
                    } else {
                        eventDetails.setId(getDynamicId(mPosition, mCount));
                    }
                } else {
                    // Outside the interval, only the first cell of each row links up and down to
                    // the first cell of the adjacent rows.
                    eventDetails.setId(getDynamicId(mPosition, mCount));

                    if (mCount == 0) {
                        int nextUpPos = mPosition - 1;
                        if (mAdapter.hasItemAtPosition(nextUpPos)) {
                            eventDetails.setNextFocusUpId(getDynamicId(nextUpPos, 0));
                        }
                        int nextDownPos = mPosition + 1;
                        if (mAdapter.hasItemAtPosition(nextDownPos)) {
                            eventDetails.setNextFocusDownId(getDynamicId(nextDownPos, 0));
                        }
                    }
                }


                // The airing cell gets the selected background only on the playing channel's row.
                // Cells not airing now get faded text.
                if (startDate.getTime() <= now.getTime() && now.getTime() <= endDate.getTime()) {
                    if (channel == mChannelProvider.getCurrent()) {
                        if (channel.isPremium() || channel.isTvEverywhere() || channel.isSling()) {
                            eventDetails.setBackgroundResource(R.drawable.guide_item_selected_premium);
                        } else {
                            eventDetails.setBackgroundResource(R.drawable.guide_item_selected);
                        }
                    }
                } else {
                    eventDetails.setTextColor(ContextCompat.getColor(mContext, R.color.channel_guide_text_color_faded));
                }

                // Losing focus clears the row header highlight, and gaining focus sets it again
                // and reports the cell through the debounced channelGuideSelected, which keeps the
                // header highlight and the details in step.
                eventDetails.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            ChannelGuideAdapter.ChannelGuideRowViewHolder holderForAdapterPosition = (ChannelGuideAdapter.ChannelGuideRowViewHolder) mRecyclerView.findViewHolderForAdapterPosition(mPosition);
                            if (holderForAdapterPosition != null) {
                                holderForAdapterPosition.markChannelSelected(false, channel.isPremium() || channel.isTvEverywhere() || channel.isSling());
                            }
                            return;
                        }

                        ChannelGuideAdapter.ChannelGuideRowViewHolder holderForAdapterPosition = (ChannelGuideAdapter.ChannelGuideRowViewHolder) mRecyclerView.findViewHolderForAdapterPosition(mPosition);
                        if (holderForAdapterPosition != null) {
                            holderForAdapterPosition.markChannelSelected(true, channel.isPremium() || channel.isTvEverywhere() || channel.isSling());
                        }
                        mAdapter.getOnChannelGuideSelectedEventListener().channelGuideSelected(channel, event, start, end, mPosition, eventContainer);
                    }
                });
                eventDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Empty slots, events airing now and radio play the channel directly; any
                        // other event opens the popup.
                        if (event == null || event.isCurrent() || channel.isRadio()) {
                            changeChannel(channel);
                            return;
                        }

                        // Hides the grid, shows the popup and focuses its close button. The launch
                        // and close listeners are replaced on every open, so they always refer to
                        // this cell.
                        mIsPopupOpened = true;
                        mContainer.setVisibility(View.GONE);
                        mPopupEventDetailsViewHolder.mPopupEventContainer.setVisibility(View.VISIBLE);
                        mPopupEventDetailsViewHolder.mPopupEventCloseButton.requestFocus();

                        mPopupEventDetailsViewHolder.mPopupEventLaunchButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                changeChannel(channel);
                            }
                        });

                        mPopupEventDetailsViewHolder.mPopupEventCloseButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mContainer.setVisibility(View.VISIBLE);
                                mPopupEventDetailsViewHolder.mPopupEventContainer.setVisibility(View.GONE);
                                // Focus goes back to the cell that opened the popup.
                                eventDetails.requestFocus();
                                mIsPopupOpened = false;
                            }
                        });

                        // The action listener is set only for logged-in users on DVR-capable
                        // channels that are not TV-everywhere or of the third excluded kind. At
                        // click time it checks the state again, because login or the event may
                        // have changed while the popup was open.
                        if (!channel.isTvEverywhere() && !channel.isSling() && mApi.isLoggedIn() && channel.canDvr()) {
                            mPopupEventDetailsViewHolder.mPopupEventActionButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (event == null || event.isCurrent() || !mApi.isLoggedIn() || !channel.canDvr()) {
                                        changeChannel(channel);
                                        return;
                                    }

                                    // Creates a recording only for events that have not expired;
                                    // for an expired one the button plays the channel instead.
                                    if (event.getDvrStatus() == EventDvrStatus.NONE) {
                                        if (!event.hasExpired()) {
                                            mApi.createDvr(
                                                    event.getId(),
                                                    new com.android.volley.Response.Listener<JSONObject>() {
                                                        @Override
                                                        public void onResponse(JSONObject response) {
                                                            try {
                                                                int status = response.getInt("status");
                                                                if (status == HttpURLConnection.HTTP_OK) {
                                                                    event.setDvrStatus(EventDvrStatus.PENDING);

                                                                    // The local DVR table is kept in step with the
                                                                    // server: any row for this event is deleted and a
                                                                    // pending row inserted, so later guide queries
                                                                    // return the new status. The selection is then
                                                                    // replayed to refresh the icon and the details
                                                                    // before the popup closes.
                                                                    mChannelActivity.getContentResolver().delete(
                                                                            ChannelGuideContentProvider.CONTENT_URI_DVRS.buildUpon()
                                                                                    .appendEncodedPath(String.valueOf(event.getId()))
                                                                                    .build(),
                                                                            null,
                                                                            null);

                                                                    ContentValues values = new ContentValues();
                                                                    values.put("event_id", String.valueOf(event.getId()));
                                                                    values.put("status", "pending");
                                                                    mChannelActivity.getContentResolver().insert(ChannelGuideContentProvider.CONTENT_URI_DVRS, values);

                                                                    mAdapter.getOnChannelGuideSelectedEventListener().channelGuideSelected(channel, event, start, end, mPosition, eventContainer);

                                                                    // The toast shows the event start with the patterns
                                                                    // "E L/d" and "hh:mm a".
                                                                    Utils.showRecordingToast(mChannelActivity, getString(R.string.guide_recording_setup, new SimpleDateFormat("E L/d").format(event.getStart() * 1000L), new SimpleDateFormat("hh:mm a").format(event.getStart() * 1000L)), true);
                                                                    mPopupEventDetailsViewHolder.mPopupEventCloseButton.performClick();
                                                                } else if (status == HttpURLConnection.HTTP_FORBIDDEN) {
                                                                    // One server reason text is turned into the
                                                                    // localized DVR-limit message; any other reason is
                                                                    // shown as sent.
                                                                    String info = response.getString("reason");
                                                                    if (info.equals("The user reached the DVR limit")) {
                                                                        Utils.showRecordingToast(mChannelActivity, getString(R.string.dvr_library_limit_reached), false);
                                                                    } else {
                                                                        Utils.showRecordingToast(mChannelActivity, response.getString("reason"), false);
                                                                    }
                                                                } else {
                                                                    // Any other status is shown as "status. title:
                                                                    // reason" taken from the response.
                                                                    String message = response.getString("status") + ". " + response.getString("title");
                                                                    message = message + ": " + response.getString("reason");
                                                                    Utils.showRecordingToast(mChannelActivity, message, false);
                                                                }
                                                            } catch (JSONException e) {
                                                                // A response missing any of these fields ends here
                                                                // and shows the generic JSON error.
                                                                Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString(), e);
                                                                Utils.showRecordingToast(mChannelActivity, getString(R.string.json_error_message), false);
                                                            }
                                                        }
                                                    },
                                                    new com.android.volley.Response.ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(VolleyError error) {
                                                            Log.e(TAG, error.getMessage(), error);
                                                            Utils.showRecordingToast(mChannelActivity, getString(R.string.communication_error_details), false);
                                                        }
                                                    }
                                            );
                                        } else {
                                            changeChannel(channel);
                                        }
                                    } else if (event.getDvrStatus() == EventDvrStatus.PENDING) {
                                        // Cancels a pending recording; on success it removes the
                                        // local DVR row, sets NONE and refreshes the details the
                                        // same way as after creation.
                                        mApi.deleteDvr(
                                                event.getId(),
                                                new com.android.volley.Response.Listener<JSONObject>() {
                                                    @Override
                                                    public void onResponse(JSONObject response) {
                                                        try {
                                                            int status = response.getInt("status");
                                                            if (status == HttpURLConnection.HTTP_OK) {
                                                                event.setDvrStatus(EventDvrStatus.NONE);

                                                                mChannelActivity.getContentResolver().delete(
                                                                        ChannelGuideContentProvider.CONTENT_URI_DVRS.buildUpon()
                                                                                .appendEncodedPath(String.valueOf(event.getId()))
                                                                                .build(),
                                                                        null,
                                                                        null);

                                                                mAdapter.getOnChannelGuideSelectedEventListener().channelGuideSelected(channel, event, start, end, mPosition, eventContainer);

                                                                Utils.showRecordingToast(mChannelActivity, getString(R.string.guide_recording_cancelled), false);
                                                                mPopupEventDetailsViewHolder.mPopupEventCloseButton.performClick();
                                                            } else {
                                                                String message = response.getString("status") + ". " + response.getString("title");
                                                                message = message + ": " + response.getString("reason");
                                                                Utils.showRecordingToast(mChannelActivity, message, false);
                                                            }
                                                        } catch (JSONException e) {
                                                            Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString(), e);
                                                            Utils.showRecordingToast(mChannelActivity, getString(R.string.json_error_message), false);
                                                        }
                                                    }
                                                },
                                                new com.android.volley.Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        Log.e(TAG, error.getMessage(), error);
                                                        Utils.showRecordingToast(mChannelActivity, getString(R.string.communication_error_details), false);
                                                    }
                                                });
                                    } else if (event.getDvrStatus() == EventDvrStatus.READY || event.getDvrStatus() == EventDvrStatus.FAILED) {
                                        Intent intent = new Intent(mChannelActivity, DvrLibraryActivity.class);
                                        intent.putExtra("selected_dvr_item_id", event.getId());
                                        startActivity(intent);
                                    }
                                }
                            });
                        } else {
                            mPopupEventDetailsViewHolder.mPopupEventActionButton.setVisibility(View.GONE);
                        }
                    }
                });

                eventDetails.setOnKeyListener(new View.OnKeyListener() {
                    // This cell's column index, captured when the cell was rendered. At key time
                    // mCount holds the row's total cell count, so count == mCount - 1 marks the
                    // last cell.
                    private int count = mCount;

                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                        // On the bottom visible row, DOWN first scrolls one row of 80 dp times the
                        // density, then returns false so the normal focus search moves into the
                        // row that scrolled into view. UP does the same at the top.
                        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                            int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                            if (mPosition == lastVisibleItemPosition) {
                                int height = (int) Math.ceil(80 * Utils.getLogicalDensity(mChannelActivity));
                                mRecyclerView.scrollBy(0, height);
                                return false;
                            }
                        }

                        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                            if (mPosition == firstVisibleItemPosition) {
                                int height = (int) Math.ceil(80 * Utils.getLogicalDensity(mChannelActivity));
                                mRecyclerView.scrollBy(0, -height);
                                return false;
                            }
                        }

                        // RIGHT on the last cell pages forward and consumes the key.
                        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && count == mCount - 1) {
                            loadNextInterval();
                            return true;
                        }

                        // LEFT on the first cell returns the paging result, so at the minimum date
                        // the key is left for default handling.
                        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT && count == 0) {
                            return loadPreviousInterval();
                        }

                        return false;
                    }
                });

                // Added before the focus request below, because a view must be in the hierarchy to
                // take focus.
                mEventsList.addView(eventContainer);

                // Same visibility rule as in doOnChannelGuideSelectedEvent, applied when the cell
                // is first drawn.
                TextView recordingIcon = eventContainer.findViewById(R.id.recording_icon);
                if (event != null && mApi.isLoggedIn() && !channel.isTvEverywhere() && !channel.isSling() && !channel.isRadio()) {
                    if (event.getDvrStatus() == EventDvrStatus.NONE) {
                        recordingIcon.setVisibility(View.GONE);
                    } else {
                        recordingIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    recordingIcon.setVisibility(View.GONE);
                }

                if (isCurrent) {
                    eventDetails.requestFocus();
                }

                // Increased after the id and the key listener have used it, so the next cell gets
                // the next column.
                mCount++;
            }

            /**
             * Id = base + row * 10000 + column. Example: row 3, column 2 gives base + 30002, and
             * the current-cell column 9999 on row 3 gives base + 39999. Columns must stay below
             * 10000 or ids would run into the next row.
             */
            private int getDynamicId(int row, int column) {
                return mInitialDynamicViewId + row * 10000 + column;
            }

            /**
             * After onDetach the fragment's listener is null, so clicks do nothing.
             */
            private void changeChannel(Channel channel) {
                OnChannelSelectedListener onChannelSelectedListener = mAdapter.getOnChannelSelectedListener();
                if (onChannelSelectedListener != null) {
                    onChannelSelectedListener.onChannelSelected(channel);
                }
            }
        }
    }
}
