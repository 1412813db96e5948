/*
 * Shows the available channels as a four-column grid and lets the user pick one or switch between
 * the OTT and social broadcast lists. The host activity must implement OnChannelSelectedListener
 * and SimpleExoPlayerControl; onAttach stores both. Clicks on a grid item go to the first, and
 * onResume uses the second to stop playback. newInstance puts the mode in the arguments,
 * onCreateView reads it and sets the titles and tabs, and onViewCreated fills the adapter from
 * ChannelProvider and moves focus to the first item. A focused item updates a position counter,
 * which falls back to the total when focus leaves.
 */
package com.raltatia.ui.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.listener.OnChannelSelectedListener;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.ChannelProvider;
import com.raltatia.ui.video.GridLayoutManager;

import java.util.List;

public class ChannelListFragment extends Fragment {

    private OnChannelSelectedListener mChannelSelectedListener;
    private SimpleExoPlayerControl mSimpleExoPlayerControl;
    private RecyclerView mRecyclerView;
    private TextView mAllChannelsCounter;
    private TextView mNoChannelsInfo;
    private TextView mAllChannelsTitle;
    /**
     * Mode flag read from the "social_broadcasts" argument in onCreateView; it stays false when no
     * arguments were given.
     */
    private boolean mSocialBroadcasts = false;


    /**
     * Creates the fragment with its mode stored in the arguments bundle, so the mode survives when
     * the framework recreates the fragment.
     */
    public static ChannelListFragment newInstance(boolean social) {
        ChannelListFragment channelListFragment = new ChannelListFragment();
        Bundle args = new Bundle();
        args.putBoolean("social_broadcasts", social);
        channelListFragment.setArguments(args);
        return channelListFragment;
    }

    /**
     * Casts the host to both required interfaces and rethrows a ClassCastException that names the
     * missing one. This overload and the Context one do the same work, so the fields are set
     * whichever one the framework calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mChannelSelectedListener = (OnChannelSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnChannelSelectedListener");
        }
        try {
            mSimpleExoPlayerControl = (SimpleExoPlayerControl) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SimpleExoPlayerControl");
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mChannelSelectedListener = (OnChannelSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnChannelSelectedListener");
        }
        try {
            mSimpleExoPlayerControl = (SimpleExoPlayerControl) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement SimpleExoPlayerControl");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before the views are set up because the branch below depends on it.
        if (getArguments() != null) {
            mSocialBroadcasts = getArguments().getBoolean("social_broadcasts", false);
        }
        View view = inflater.inflate(R.layout.fragment_channels, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_all_channels_library);
        mAllChannelsCounter = (TextView) view.findViewById(R.id.all_channels_counter);
        mNoChannelsInfo = (TextView) view.findViewById(R.id.no_channels_info);
        TextView breadcrumbs = (TextView) view.findViewById(R.id.breadcrumbs);
        TextView ottChannels = (TextView) view.findViewById(R.id.tab_ott_channels);
        TextView allSocialBroadcasts = (TextView) view.findViewById(R.id.tab_social_broadcasts);
        mAllChannelsTitle = (TextView) view.findViewById(R.id.all_channels_title);

        // Only the tab for the other mode gets a click listener. The current tab is just marked
        // selected, so clicking it does nothing.
        if (mSocialBroadcasts) {
            // Change title to reflect the "social broadcasts" option
            breadcrumbs.setText(" / " + getString(R.string.social_broadcasts));
            mAllChannelsTitle.setText(R.string.all_social_broadcasts);
            // Show focused bg in "social broadcasts" button
            allSocialBroadcasts.setSelected(true);
            // Set click listener to all ott channels button
            ottChannels.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Launch OTT channels view
                    Intent intent = new Intent(getActivity(), ChannelActivity.class);
                    intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST);
                    intent.putExtra(ChannelActivity.EXTRA_CHANNEL_TYPE, ChannelActivity.EXTRA_CHANNEL_TYPE_OTT);
                    // Relaunches ChannelActivity showing the channel list in the chosen mode;
                    // CLEAR_TOP clears activities above an existing ChannelActivity in the task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    ChannelListFragment.this.startActivity(intent);
                }
            });
        } else {
            // Change title to reflect the "ott channels" option
            breadcrumbs.setText(" / " + getString(R.string.ott_channels));
            mAllChannelsTitle.setText(R.string.all_ott_channels);
            // Show focused bg in "ott channels" button
            ottChannels.setSelected(true);
            // Set click listener to all social broadcasts button
            allSocialBroadcasts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Launch All Social Broadcast channels view
                    Intent intent = new Intent(getActivity(), ChannelActivity.class);
                    intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST);
                    intent.putExtra(ChannelActivity.EXTRA_CHANNEL_TYPE, ChannelActivity.EXTRA_CHANNEL_TYPE_SOCIAL_BROADCASTS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    ChannelListFragment.this.startActivity(intent);
                }
            });
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Four columns; GridLayoutManager here is the project's own class from the video package.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new ChannelSpaceItemDecoration((int) getResources().getDimension(R.dimen.video_library_grid_spacing)));
        mRecyclerView.setHasFixedSize(true);

        final ChannelsAdapter recyclerViewAdapter = new ChannelsAdapter(getActivity());

        // The list comes from the ChannelProvider singleton in both modes; the mode changes only
        // the titles, the selected tab and the empty message.
        List<Channel> channels = ChannelProvider.getInstance().getChannels();

        if (channels.size() > 0) {

            final int totalItems = channels.size();
            // The plural form is picked by count, so 12 channels formats the total 12 into the
            // matching plural string. The result is kept and reused whenever focus leaves an item.
            final String channelsCountText = String.format(
                    getResources().getQuantityString(R.plurals.grid_channels_count, totalItems), totalItems);

            View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        mAllChannelsCounter.setText(Html.fromHtml(channelsCountText));
                    } else {
                        // Adapter position is zero-based, so focusing the third item gives 2 + 1 =
                        // 3 and shows 3 of totalItems.
                        int currentItem = mRecyclerView.getChildAdapterPosition(view) + 1;
                        String text = String.format(getResources().getQuantityString(R.plurals.current_grid_channels_count, totalItems), currentItem, totalItems);
                        mAllChannelsCounter.setText(Html.fromHtml(text));
                    }
                }
            };

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item id from ChannelsAdapter is treated as the channel id and narrowed
                    // to int for the provider lookup.
                    long id = mRecyclerView.getChildItemId(view);
                    Channel channel = ChannelProvider.getInstance().getById((int) id);
                    mChannelSelectedListener.onChannelSelected(channel);
                }
            };

            // All items share the same two listeners; each listener finds its item from the view
            // passed in, not from the loop variable.
            for (final Channel channel : channels) {
                recyclerViewAdapter.addItem(channel, focusChangeListener, onClickListener);
            }

            mAllChannelsCounter.setText(Html.fromHtml(channelsCountText));


        } else {

            // With no channels the adapter is still set, but empty. The title is hidden and a
            // mode-specific message is shown instead.
            mAllChannelsTitle.setVisibility(View.GONE);

            if (mSocialBroadcasts) {
                mNoChannelsInfo.setText(R.string.no_social_broadcasts_available);
            } else {
                mNoChannelsInfo.setText(R.string.no_ott_channels_available);
            }
            mNoChannelsInfo.setVisibility(View.VISIBLE);

        }

        mRecyclerView.setAdapter(recyclerViewAdapter);

        // Item views exist only after the first layout pass, so focus on the first item is
        // requested then. The listener removes itself after one call, so if no holder exists at
        // that point no later attempt is made.
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(0);
                if (holder != null) {
                    holder.itemView.requestFocus();
                }
                mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onResume() {
        // Each resume stops the host's player and records the list in History, so both happen
        // again whenever the fragment returns to the foreground.
        super.onResume();

        // Stop any playback
        mSimpleExoPlayerControl.getSimpleExoPlayer().stop();

        History history = History.getInstance(getActivity());
        // Record the channel list in history
        history.setHistoryChannelList();
    }

}
