/*
 * Feeds a package's channel thumbnails into a grid. addItem appends channels, and each bound cell
 * has its image URL loaded by Glide with a center crop. Item ids come from the channel ids, which
 * the constructor declares stable.
 */
package com.raltatia.ui.upgrade;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.raltatia.ui.R;
import com.raltatia.ui.model.Channel;

import java.util.ArrayList;
import java.util.List;

public class PackageChannelsAdapter extends RecyclerView.Adapter<PackageChannelsAdapter.ViewHolder> {
    private final List<Channel> mChannels;
    private Activity mActivity;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mChannelImage;

        public ViewHolder(View itemView) {

            super(itemView);

            mChannelImage = (ImageView) itemView.findViewById(R.id.channel_image);
        }
    }

    public PackageChannelsAdapter(Activity activity) {

        mActivity = activity;
        mChannels = new ArrayList<Channel>();

        setHasStableIds(true);
    }

    public void addItem(Channel item) {

        // add the channel at the end of the list
        mChannels.add(item);

        // notify the data changed, animate the new item
        notifyItemInserted(mChannels.size() - 1);
    }

    public void clear() {

        mChannels.clear();

        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View itemView = LayoutInflater.from(mActivity).inflate(R.layout.package_channels_grid_item, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final Channel channel = mChannels.get(position);

        // Glide is bound to the activity, so image loads follow the activity's lifecycle.
        Glide.with(mActivity)
                .load(channel.getImageUrl())
                .centerCrop()
                .into(holder.mChannelImage);
    }

    @Override
    public int getItemCount() {

        return mChannels.size();
    }

    @Override
    public long getItemId(int position) {
        // Stable ids depend on this: the channel's id, not its position, identifies the item
        // across updates.
        return mChannels.get(position).getId();
    }
}
