package com.raltatia.ui.dvr;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.raltatia.ui.R;
import com.raltatia.ui.model.Dvr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * UI helper class representing and customizing the dvr item.
 */

public class DvrLibraryAdapter extends RecyclerView.Adapter<DvrLibraryAdapter.ViewHolder> {

    private Activity mActivity;
    /**
     * The three lists are parallel: index i of each belongs to the same item, so every add and
     * clear must touch all three together.
     */
    private final List<Dvr> mItems;
    private final List<View.OnFocusChangeListener> mFocusChangeListeners;
    private final List<View.OnClickListener> mOnClickListeners;

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mDvrItemImage;
        public TextView mDvrItemTitle;
        public TextView mDvrItemDetails;
        public ProgressBar mDvrItemProgress;

        public ViewHolder(View view) {
            super(view);
            mDvrItemTitle = (TextView) view.findViewById(R.id.dvr_item_title);
            mDvrItemImage = (ImageView) view.findViewById(R.id.dvr_item_image);
            mDvrItemDetails = (TextView) view.findViewById(R.id.dvr_item_details);
            mDvrItemProgress = (ProgressBar) view.findViewById(R.id.recording_progress);
        }
    }

    public DvrLibraryAdapter(Activity activity) {
        mActivity = activity;
        mItems = new ArrayList<>();
        mFocusChangeListeners = new ArrayList<>();
        mOnClickListeners = new ArrayList<>();
        // Stable ids let RecyclerView keep views across notifyDataSetChanged; getItemId supplies
        // the event id, so two items sharing an event id would be treated as one.
        setHasStableIds(true);
    }

    /**
     * Add a custom dvr element along with focus and click listeners
     * @param dvr
     * @param focusChangeListener
     * @param onClickListener
     */
    public void addItem(Dvr dvr, View.OnFocusChangeListener focusChangeListener, View.OnClickListener onClickListener) {
        mItems.add(dvr);
        mFocusChangeListeners.add(focusChangeListener);
        mOnClickListeners.add(onClickListener);
        // The new item is always appended, so its position is the last index after the add.
        notifyItemInserted(mItems.size() - 1);
    }

    /**
     * Clear previous items and listeners
     */
    public void clear() {
        mItems.clear();
        mFocusChangeListeners.clear();
        mOnClickListeners.clear();
        // A full change notification is used because every position is removed at once.
        notifyDataSetChanged();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dvr_library_grid_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final Dvr dvr = mItems.get(position);
        holder.mDvrItemTitle.setText(dvr.getEvent().getName());

        Glide.with(mActivity)
                .load(dvr.getImageUrl())
                .centerCrop()
                .into(holder.mDvrItemImage);

        StringBuilder builder = new StringBuilder();
        // Event start and duration are in seconds; multiplying by 1000L converts to milliseconds
        // in long arithmetic so large values do not overflow int.
        Date startTime = new Date(dvr.getEvent().getStart() * 1000L);
        Date endTime = new Date((dvr.getEvent().getStart() + dvr.getEvent().getDuration()) * 1000L);

        switch (dvr.getStatus()) {
            case PENDING:
            case FAILED:
                builder.append(new SimpleDateFormat("E L/d").format(startTime));
                builder.append(" | ");
                builder.append(new SimpleDateFormat("hh:mm a").format(startTime));
                builder.append(" - ");
                builder.append(new SimpleDateFormat("hh:mm a").format(endTime));
                holder.mDvrItemProgress.setVisibility(View.GONE);
                break;
            case RECORDING:
                builder.append(new SimpleDateFormat("hh:mm a").format(startTime));
                builder.append(" - ");
                builder.append(new SimpleDateFormat("hh:mm a").format(endTime));

                Date currentTime = new Date();

                long currentMillis = currentTime.getTime();
                long startMillis = new Date(dvr.getEvent().getStart() * 1000L).getTime();
                long endMillis = new Date((dvr.getEvent().getStart() + dvr.getEvent().getDuration()) * 1000L).getTime();

                // Percentage of the event already elapsed. Example: start 1000 s, duration 100 s,
                // now 1050 s gives 100 * 50000 / 100000 = 50. The division is integer division, so
                // floor has no further effect; a zero duration divides by zero, and times outside
                // the event give values below 0 or above 100.
                int progress = (int) Math.floor(100 * (currentMillis - startMillis) / (endMillis - startMillis));

                holder.mDvrItemProgress.setProgress(progress);
                // Views are recycled, so every branch must set the progress bar visibility
                // explicitly or a stale bar from another item would show.
                holder.mDvrItemProgress.setVisibility(View.VISIBLE);
                break;
            case READY:
                builder.append(new SimpleDateFormat("E L/d").format(startTime));
                builder.append(" | ");
                builder.append(dvr.getVideo().getDurationFormatted());
                holder.mDvrItemProgress.setVisibility(View.GONE);
                break;
        }

        holder.mDvrItemDetails.setText(builder.toString());

        // Listeners are looked up by the same position as the item, relying on the parallel lists
        // staying aligned.
        View.OnFocusChangeListener focusListener = mFocusChangeListeners.get(position);
        holder.itemView.setOnFocusChangeListener(focusListener);

        View.OnClickListener onClickListener = mOnClickListeners.get(position);
        holder.itemView.setOnClickListener(onClickListener);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mItems.size();
    }

    // Return the ID in relation to the given adapter position.
    @Override
    public long getItemId(int position) {
        // The id comes from the event, not the recording, and must be unique across items for
        // stable ids to work.
        return mItems.get(position).getEvent().getId();
    }
}
