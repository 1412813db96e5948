/*
 * Feeds a RecyclerView grid of channel cards, where each row pairs a Channel with its own focus
 * and click listener, kept in three parallel lists indexed by position. addItem appends to all
 * three lists and reports one insertion, while clear empties them and forces a full rebind.
 * onBindViewHolder reads the channel and both listeners at the same index, loads the image with
 * Glide and shows one of five type labels. Item ids come from Channel.getId, and RecyclerView
 * expects those stable ids to differ between rows.
 */
package com.raltatia.ui.channel;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.raltatia.ui.R;
import com.raltatia.ui.model.Channel;

import java.util.ArrayList;
import java.util.List;

public class ChannelsAdapter extends RecyclerView.Adapter<ChannelsAdapter.ViewHolder> {
    /**
     * Used both as the context for inflating rows and as the lifecycle owner for Glide image
     * loads.
     */
    private Activity mActivity;
    /**
     * The three lists stay the same size: only addItem and clear change them, and both touch all
     * three, so index i in each belongs to the same row.
     */
    private final List<Channel> mItems;
    private final List<View.OnFocusChangeListener> mFocusChangeListeners;
    private final List<View.OnClickListener> mOnClickListeners;

    public ChannelsAdapter(Activity activity) {
        mActivity = activity;
        mItems = new ArrayList<>();
        mFocusChangeListeners = new ArrayList<>();
        mOnClickListeners = new ArrayList<>();
        // Must run before any observer is attached, because RecyclerView rejects changing stable
        // ids once the adapter is observed; the constructor is the safe place.
        setHasStableIds(true);
    }

    public void addItem(Channel channel, View.OnFocusChangeListener focusChangeListener,
                        View.OnClickListener onClickListener) {
        mItems.add(channel);
        mFocusChangeListeners.add(focusChangeListener);
        mOnClickListeners.add(onClickListener);
        // The new row is always the last index; for example, adding a third channel makes the size
        // 3, so position 2 is reported.
        notifyItemInserted(mItems.size() - 1);
    }

    public void clear() {
        mItems.clear();
        mFocusChangeListeners.clear();
        mOnClickListeners.clear();
        // All rows are gone at once, so a full change notice is used rather than a removal range.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row the parent's layout params, and
        // RecyclerView attaches the view itself.
        View v = LayoutInflater.from(mActivity)
                .inflate(R.layout.channel_list_grid_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final Channel channel = mItems.get(position);

        holder.mChannelTitle.setText(channel.getName());
        // Binding Glide to the activity stops the load when the activity is destroyed; centerCrop
        // fills the image view, cropping any overflow.
        Glide.with(mActivity).load(channel.getImageUrl()).centerCrop().into(holder.mChannelImage);
        holder.mChannelDescription.setText(channel.getFormattedNumber());

        final View.OnFocusChangeListener focusChangeListener = mFocusChangeListeners.get(position);
        // Listeners are set again on every bind because holders are recycled; otherwise a reused
        // view would keep firing the previous row's listener.
        holder.itemView.setOnFocusChangeListener(focusChangeListener);

        final View.OnClickListener onClickListener = mOnClickListeners.get(position);
        holder.itemView.setOnClickListener(onClickListener);

        // Checks run in a fixed order (radio, TV Everywhere, Sling, catch-up, then live), so a
        // channel flagged both radio and catch-up shows only the radio label; every branch sets
        // all five labels so a recycled holder never shows a stale one.
        if (channel.isRadio()) {
            holder.mChannelTypeLive.setVisibility(View.GONE);
            holder.mChannelTypeRadio.setVisibility(View.VISIBLE);
            holder.mChannelTypeTve.setVisibility(View.GONE);
            holder.mChannelTypeCatchUp.setVisibility(View.GONE);
            holder.mChannelTypeSling.setVisibility(View.GONE);
        } else if (channel.isTvEverywhere()) {
            holder.mChannelTypeLive.setVisibility(View.GONE);
            holder.mChannelTypeRadio.setVisibility(View.GONE);
            holder.mChannelTypeTve.setVisibility(View.VISIBLE);
            holder.mChannelTypeCatchUp.setVisibility(View.GONE);
            holder.mChannelTypeSling.setVisibility(View.GONE);
        } else if (channel.isSling()) {
            holder.mChannelTypeLive.setVisibility(View.GONE);
            holder.mChannelTypeRadio.setVisibility(View.GONE);
            holder.mChannelTypeTve.setVisibility(View.GONE);
            holder.mChannelTypeCatchUp.setVisibility(View.GONE);
            holder.mChannelTypeSling.setVisibility(View.VISIBLE);
        } else if (channel.isCatchUpTv()) {
            holder.mChannelTypeLive.setVisibility(View.GONE);
            holder.mChannelTypeRadio.setVisibility(View.GONE);
            holder.mChannelTypeTve.setVisibility(View.GONE);
            holder.mChannelTypeCatchUp.setVisibility(View.VISIBLE);
            holder.mChannelTypeSling.setVisibility(View.GONE);
        } else {
            holder.mChannelTypeLive.setVisibility(View.VISIBLE);
            holder.mChannelTypeRadio.setVisibility(View.GONE);
            holder.mChannelTypeTve.setVisibility(View.GONE);
            holder.mChannelTypeCatchUp.setVisibility(View.GONE);
            holder.mChannelTypeSling.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the channel rather than the position, so RecyclerView follows a
        // channel even when rows shift.
        return mItems.get(position).getId();
    }

    /**
     * Looks up the child views once per inflated row, so binding only sets values and does not
     * search the view tree.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mChannelTitle;
        public ImageView mChannelImage;
        public TextView mChannelDescription;
        public TextView mChannelTypeLive;
        public TextView mChannelTypeRadio;
        public TextView mChannelTypeCatchUp;
        public TextView mChannelTypeTve;
        public TextView mChannelTypeSling;

        public ViewHolder(View view) {
            super(view);
            mChannelTitle = view.findViewById(R.id.channel_title);
            mChannelImage = view.findViewById(R.id.channel_image);
            mChannelDescription = view.findViewById(R.id.channel_description);
            mChannelTypeLive = view.findViewById(R.id.selected_label_live);
            mChannelTypeRadio = view.findViewById(R.id.selected_label_radio);
            mChannelTypeCatchUp = view.findViewById(R.id.selected_label_catchup_tv);
            mChannelTypeTve = view.findViewById(R.id.selected_label_tve);
            mChannelTypeSling = view.findViewById(R.id.selected_label_sling);
        }
    }
}
