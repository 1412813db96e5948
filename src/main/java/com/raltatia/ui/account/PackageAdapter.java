/*
 * Binds the account's subscription packages into recycled RecyclerView rows. addItems appends a
 * batch and announces only the new range, and onBindViewHolder fills a row from the package at its
 * position, showing one label of each pair (group or channel, day or month). The activity both
 * inflates the rows and scopes the image loads.
 */
package com.raltatia.ui.account;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.raltatia.ui.R;
import com.raltatia.ui.model.Package;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the account's subscriptions, one row each: picture, name, whether it is a package or a
 * premium channel, price and billing period.
 */
public class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.ViewHolder> {
    private Activity mActivity;
    /**
     * Grown only by addItems; onBindViewHolder indexes it by adapter position, so getItemCount
     * must return its size.
     */
    private final List<Package> mItems;

    public PackageAdapter(Activity activity) {
        mActivity = activity;
        mItems = new ArrayList<>();
    }

    /**
     * Copies the given packages to the end of the list.
     */
    public void addItems(List<Package> items) {
        // The size is read before addAll so that the notified range covers only the new rows: with
        // 3 rows present and 2 added, rows 3 and 4 are announced. An empty batch announces a range
        // of zero.
        int start = mItems.size();
        mItems.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent only
        // supplies layout params.
        View v = LayoutInflater.from(mActivity)
                .inflate(R.layout.account_subscriptions_list_item, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Rows are recycled, so every bind sets each label, including the ones it hides.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Package item = mItems.get(position);

        // The placeholder behind the image shows while it loads or when it cannot be loaded.
        Glide.with(mActivity).load(item.getThumb()).centerCrop().into(holder.mThumb);
        holder.mName.setText(item.getName());

        // Any type other than CHANNEL falls to the group label.
        if (item.getType() == Package.Type.CHANNEL) {
            holder.mTypeGroup.setVisibility(View.GONE);
            holder.mTypeChannel.setVisibility(View.VISIBLE);
        } else {
            holder.mTypeGroup.setVisibility(View.VISIBLE);
            holder.mTypeChannel.setVisibility(View.GONE);
        }

        // Price and length are shown as their plain String.valueOf text, with no currency or unit
        // formatting here.
        holder.mPrice.setText(String.valueOf(item.getPrice()));
        holder.mLength.setText(String.valueOf(item.getLength()));

        // Any period other than DAY shows the month label.
        if (item.getPeriod() == Package.Period.DAY) {
            holder.mPeriodDay.setVisibility(View.VISIBLE);
            holder.mPeriodMonth.setVisibility(View.GONE);
        } else {
            holder.mPeriodDay.setVisibility(View.GONE);
            holder.mPeriodMonth.setVisibility(View.VISIBLE);
        }

        holder.mRecurring.setVisibility(item.isRecurring() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mThumb;
        public TextView mName;
        public TextView mTypeGroup;
        public TextView mTypeChannel;
        public TextView mPrice;
        public TextView mLength;
        public TextView mPeriodDay;
        public TextView mPeriodMonth;
        public TextView mRecurring;

        public ViewHolder(View view) {
            super(view);
            // Each id must exist in account_subscriptions_list_item; otherwise findViewById
            // returns null and the first bind throws.
            mThumb = (ImageView) view.findViewById(R.id.subscription_thumb);
            mName = (TextView) view.findViewById(R.id.subscription_name);
            mTypeGroup = (TextView) view.findViewById(R.id.subscription_type_group);
            mTypeChannel = (TextView) view.findViewById(R.id.subscription_type_channel);
            mPrice = (TextView) view.findViewById(R.id.subscription_price);
            mLength = (TextView) view.findViewById(R.id.subscription_length);
            mPeriodDay = (TextView) view.findViewById(R.id.subscription_period_day);
            mPeriodMonth = (TextView) view.findViewById(R.id.subscription_period_month);
            mRecurring = (TextView) view.findViewById(R.id.subscription_recurring);
        }
    }
}
