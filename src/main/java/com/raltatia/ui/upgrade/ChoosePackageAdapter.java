/*
 * Shows packages as rows with a title, price, description and a grid of channel thumbnails.
 * addItem appends a package together with its focus and click listeners into three parallel lists,
 * so one position indexes all three. onBindViewHolder reads them by that position and builds a
 * fresh PackageChannelsAdapter from the package's channels.
 */
package com.raltatia.ui.upgrade;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.channel.ChannelSpaceItemDecoration;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.video.GridLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class ChoosePackageAdapter extends RecyclerView.Adapter<ChoosePackageAdapter.ViewHolder> {
    /**
     * mPackages, mFocusChangeListeners and mOnClickListeners grow in addItem and empty in clear
     * together, so index i of each belongs to the same package.
     */
    private final List<com.raltatia.ui.model.Package> mPackages;
    private final List<View.OnFocusChangeListener> mFocusChangeListeners;
    private final List<View.OnClickListener> mOnClickListeners;
    private Activity mActivity;

    /**
     * Inner rather than static, so its constructor can use mActivity to build the channel grid's
     * layout manager and read the spacing dimension.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mPackageTitle;
        public TextView mPackagePrice;
        public TextView mPackageDescription;
        public RecyclerView mPackageChannels;

        public ViewHolder(View itemView) {

            super(itemView);
            mPackageTitle = (TextView) itemView.findViewById(R.id.package_title);
            mPackagePrice = (TextView) itemView.findViewById(R.id.package_price);
            mPackageDescription = (TextView) itemView.findViewById(R.id.package_description);
            mPackageChannels = (RecyclerView) itemView.findViewById(R.id.package_channels);
            // Each holder gets its own layout manager and spacing decoration once, at creation;
            // binding only swaps the adapter, so decorations do not pile up on recycled rows.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(mActivity, 4);
            mPackageChannels.setLayoutManager(gridLayoutManager);
            mPackageChannels.addItemDecoration(new ChannelSpaceItemDecoration((int) mActivity.getResources().getDimension(R.dimen.package_channels_grid_spacing)));
            mPackageChannels.setHasFixedSize(true);
        }
    }

    public ChoosePackageAdapter(Activity activity) {
        mActivity = activity;
        mPackages = new ArrayList<com.raltatia.ui.model.Package>();
        mFocusChangeListeners = new ArrayList<View.OnFocusChangeListener>();
        mOnClickListeners = new ArrayList<View.OnClickListener>();
    }

    /**
     * The listeners may be null; binding then sets null on the row, removing any listener a
     * recycled view still had.
     */
    public void addItem(com.raltatia.ui.model.Package item, View.OnFocusChangeListener focusChangeListener, View.OnClickListener onClickListener) {

        // add the package at the end of the list
        mPackages.add(item);

        // add the view focus change listener
        mFocusChangeListeners.add(focusChangeListener);

        // add the view click listener
        mOnClickListeners.add(onClickListener);

        // notify the data changed, animate the new item
        notifyItemInserted(mPackages.size() - 1);
    }

    public void clear() {

        mPackages.clear();
        mFocusChangeListeners.clear();
        mOnClickListeners.clear();
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View itemView = LayoutInflater.from(mActivity).inflate(R.layout.packages_list_item, parent, false);
        // return the new ViewHolder
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final com.raltatia.ui.model.Package aPackage = mPackages.get(position);

        holder.mPackageTitle.setText(aPackage.getName());

        String description = aPackage.getDescription();

        // An empty or null description clears the text, so a recycled holder does not keep the
        // previous package's description.
        if (description != null && !description.isEmpty()) {
            holder.mPackageDescription.setText(description);
        } else {
            holder.mPackageDescription.setText("");
        }

        // Formats the double with String.valueOf, so 9.99 shows as "9.99" and 10 shows as "10.0".
        holder.mPackagePrice.setText(String.valueOf(aPackage.getPrice()));

        // connect the view listener
        View.OnFocusChangeListener onFocusChangeListener = mFocusChangeListeners.get(position);
        holder.itemView.setOnFocusChangeListener(onFocusChangeListener);

        // bind the view click listener
        View.OnClickListener onClickListener = mOnClickListeners.get(position);
        holder.itemView.setOnClickListener(onClickListener);

        // create the package channels adapter
        PackageChannelsAdapter packageChannelsAdapter = new PackageChannelsAdapter(mActivity);

        // add the channels into the adapter
        List<Channel> channels = aPackage.getChannels();

        if (channels.size()>0){
            for (Channel channel : channels){
                packageChannelsAdapter.addItem(channel);
            }
        }

        // connect the package channels adapter
        holder.mPackageChannels.setAdapter(packageChannelsAdapter);
    }

    @Override
    public int getItemCount() {

        return mPackages.size();
    }

    /**
     * The fragment's click listener uses this to map a clicked row's adapter position back to its
     * package.
     */
    public com.raltatia.ui.model.Package getItem(int position) {

        return mPackages.get(position);
    }
}
