package com.raltatia.ui.video;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.raltatia.ui.R;
import com.raltatia.ui.model.Video;
import com.raltatia.ui.model.VideoCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter for the video library that mixes category, network and video tiles. Each position
 * has one item and one focus and one click listener, all kept in parallel lists.
 */
public class VideoLibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The three lists must stay the same length and in the same order. onBindViewHolder reads all
     * three by position, so adding to one list without the others shifts every listener onto the
     * wrong item.
     */
    private final List<VideoLibraryItem> mItems;
    private final List<View.OnFocusChangeListener> mFocusChangeListeners;
    private final List<View.OnClickListener> mOnClickListeners;

    private AppCompatActivity mActivity;

    public VideoLibraryAdapter(AppCompatActivity activity) {
        this.mActivity = activity;
        this.mItems = new ArrayList<>();
        this.mFocusChangeListeners = new ArrayList<>();
        this.mOnClickListeners = new ArrayList<>();
    }

    /**
     * Adds a category tile at the end and notifies only that one position, so existing tiles are
     * not rebound. A null listener is stored as is, and bind then clears the click listener.
     */
    public void addCategory(VideoCategory videoCategory, View.OnFocusChangeListener onFocusChangeListener, View.OnClickListener onClickListener) {
        mItems.add(new VideoLibraryItem<>(videoCategory, VideoLibraryItem.CATEGORY));
        mFocusChangeListeners.add(onFocusChangeListener);
        mOnClickListeners.add(onClickListener);
        notifyItemInserted(mItems.size() - 1);
    }

    /**
     * Adds a video tile at the end. The listeners are stored at the same index as the item so that
     * binding can find them by position.
     */
    public void addVideo(Video video, View.OnFocusChangeListener onFocusChangeListener, View.OnClickListener onClickListener) {
        mItems.add(new VideoLibraryItem<>(video, VideoLibraryItem.VIDEO));
        mFocusChangeListeners.add(onFocusChangeListener);
        mOnClickListeners.add(onClickListener);
        notifyItemInserted(mItems.size() - 1);
    }

    /**
     * Networks are stored as VideoCategory objects, just like categories. Only the NETWORK view
     * type tells them apart, so a different layout and binder are chosen.
     */
    public void addNetwork(VideoCategory videoCategory, View.OnFocusChangeListener onFocusChangeListener, View.OnClickListener onClickListener) {
        mItems.add(new VideoLibraryItem<>(videoCategory, VideoLibraryItem.NETWORK));
        mFocusChangeListeners.add(onFocusChangeListener);
        mOnClickListeners.add(onClickListener);
        notifyItemInserted(mItems.size() - 1);
    }

    /**
     * All three lists are cleared together to keep their indexes in step. A full data set change
     * is reported because every position becomes invalid.
     */
    public void clear() {
        mItems.clear();
        mFocusChangeListeners.clear();
        mOnClickListeners.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is fixed when the item is added and is never recomputed from the object's
        // class. The casts in onBindViewHolder depend on this.
        return mItems.get(position).viewType;
    }

    /**
     * Called when RecyclerView needs a new {@link RecyclerView.ViewHolder} of the given type to represent
     * an item.
     * <p>
     * This new ViewHolder should be constructed with a new View that can represent the items
     * of the given type. You can either create a new View manually or inflate it from an XML
     * layout file.
     * <p>
     * The new ViewHolder will be used to display items of the adapter using
     * {@link #onBindViewHolder(RecyclerView.ViewHolder, int, List)}. Since it will be re-used to display different
     * items in the data set, it is a good idea to cache references to sub views of
     * the View to avoid unnecessary {@link View#findViewById(int)} calls.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type.
     * @see #getItemViewType(int)
     * @see #onBindViewHolder(RecyclerView.ViewHolder, int)
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any value other than the three known types returns null. This never happens for items
        // added through the add methods above.
        switch (viewType) {
            case VideoLibraryItem.CATEGORY:
                return CategoryViewHolder.create(mActivity, parent);
            case VideoLibraryItem.NETWORK:
                return NetworkViewHolder.create(mActivity, parent);
            case VideoLibraryItem.VIDEO:
                return VideoViewHolder.create(mActivity, parent);
            default:
                return null;
        }
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the {@link RecyclerView.ViewHolder#itemView} to reflect the item at the given
     * position.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the
     *                 item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's class and the cast of the item object both follow the stored view type. A
        // CATEGORY or NETWORK item must therefore hold a VideoCategory, and a VIDEO item must hold
        // a Video.
        switch (getItemViewType(position)) {
            case VideoLibraryItem.CATEGORY:
                CategoryViewHolder.bind(mActivity, (CategoryViewHolder) holder, (VideoCategory) mItems.get(position).object, mFocusChangeListeners.get(position), mOnClickListeners.get(position));
                break;
            case VideoLibraryItem.NETWORK:
                NetworkViewHolder.bind(mActivity, (NetworkViewHolder) holder, (VideoCategory) mItems.get(position).object, mFocusChangeListeners.get(position), mOnClickListeners.get(position));
                break;
            case VideoLibraryItem.VIDEO:
                VideoViewHolder.bind(mActivity, (VideoViewHolder) holder, (Video) mItems.get(position).object, mFocusChangeListeners.get(position), mOnClickListeners.get(position));
                break;
            default:
                break;
        }
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Holds a video tile, showing its title, thumbnail and formatted duration.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {

        public TextView mVideoTitle;
        public ImageView mImageView;
        public TextView mVideoDuration;

        public VideoViewHolder(View itemView) {
            super(itemView);

            mVideoTitle = (TextView) itemView.findViewById(R.id.video_title);
            mImageView = (ImageView) itemView.findViewById(R.id.video_image);
            mVideoDuration = (TextView) itemView.findViewById(R.id.video_duration);
        }

        public static VideoViewHolder create(Context context, ViewGroup parent) {

            return new VideoViewHolder(LayoutInflater.from(context).inflate(R.layout.video_library_grid_video, parent, false));
        }

        /**
         * Sets every field on each bind because recycled holders still show the previous item's
         * data. Glide is tied to the activity, so loads stop with that activity's lifecycle.
         */
        public static void bind(AppCompatActivity activity, VideoViewHolder holder, Video video, View.OnFocusChangeListener focusChangeListener, View.OnClickListener onClickListener) {

            holder.mVideoTitle.setText(video.getName());

            Glide.with(activity)
                    .load(video.getImageUrl())
                    .centerCrop()
                    .into(holder.mImageView);

            holder.mVideoDuration.setText(video.getDurationFormatted());

            // A null focus listener is still set here, which clears any listener left over from a
            // recycled holder.
            holder.itemView.setOnFocusChangeListener(focusChangeListener);

            // A null click listener is still set too, so a recycled holder never keeps the click
            // action of the item it showed before.
            holder.itemView.setOnClickListener(onClickListener);

        }
    }

    /**
     * Holds a network tile, which has a title and an image but no count line.
     */
    public static class NetworkViewHolder extends RecyclerView.ViewHolder {

        public TextView mNetworkTitle;
        public ImageView mNetworkImage;

        public NetworkViewHolder(View itemView) {
            super(itemView);

            mNetworkTitle = (TextView) itemView.findViewById(R.id.network_title);

            mNetworkImage = (ImageView) itemView.findViewById(R.id.network_image);
        }

        public static NetworkViewHolder create(Context context, ViewGroup parent) {
            return new NetworkViewHolder(LayoutInflater.from(context).inflate(R.layout.video_library_grid_network, parent, false));
        }

        /**
         * Like the video and category binders, this one sets the click listener even when it is
         * null, which clears any earlier listener.
         */
        public static void bind(Context context, NetworkViewHolder holder, VideoCategory videoCategory, View.OnFocusChangeListener focusChangeListener, View.OnClickListener onClickListener) {

            holder.mNetworkTitle.setText(videoCategory.getName());

            String imageUrl = videoCategory.getImageUrl();

            // A null URL, or a URL containing "defaults/", shows the bundled placeholder drawable
            // instead of loading anything over the network.
            if (imageUrl == null || imageUrl.contains("defaults/")) {
                holder.mNetworkImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.video_library_default));
            } else {
                Glide.with(context)
                        .load(imageUrl)
                        .centerCrop()
                        .into(holder.mNetworkImage);

            }

            holder.itemView.setOnFocusChangeListener(focusChangeListener);

            holder.itemView.setOnClickListener(onClickListener);
        }
    }

    /**
     * Holds a category tile, which has a title, an image and a count line.
     */
    public static class CategoryViewHolder extends RecyclerView.ViewHolder {

        public TextView mCategoryTitle;
        public ImageView mCategoryImage;
        public TextView mCategoryVideoCount;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            mCategoryTitle = (TextView) itemView.findViewById(R.id.category_title);

            mCategoryImage = (ImageView) itemView.findViewById(R.id.category_image);

            mCategoryVideoCount = (TextView) itemView.findViewById(R.id.category_video_count);
        }

        public static CategoryViewHolder create(Context context, ViewGroup parent) {
            return new CategoryViewHolder(LayoutInflater.from(context).inflate(R.layout.video_library_grid_category, parent, false));
        }

        public static void bind(Context context, CategoryViewHolder holder, VideoCategory videoCategory, View.OnFocusChangeListener focusChangeListener, View.OnClickListener onClickListener) {

            holder.mCategoryTitle.setText(videoCategory.getName());

            String imageUrl = videoCategory.getImageUrl();

            // Uses the same placeholder rule as network tiles: a null URL or a "defaults/" path
            // shows the local default drawable.
            if (imageUrl == null || imageUrl.contains("defaults/")) {
                holder.mCategoryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.video_library_default));
            } else {
                Glide.with(context)
                        .load(imageUrl)
                        .centerCrop()
                        .into(holder.mCategoryImage);

            }

            // A video count takes priority over a subcategory count. For example, 5 videos and 3
            // subcategories shows only the video line. When both counts are 0 or less, the line is
            // hidden.
            if (videoCategory.getVideoCount() > 0) {

                // The count is passed twice, once to choose the plural form and once as the format
                // argument. For example, 1 picks the singular form and 7 picks the plural "7 …"
                // text.
                holder.mCategoryVideoCount.setText(context.getResources().getQuantityString(R.plurals.category_video_count, videoCategory.getVideoCount(), videoCategory.getVideoCount()));
                holder.mCategoryVideoCount.setVisibility(View.VISIBLE);

            } else if (videoCategory.getCategoryCount() > 0) {

                holder.mCategoryVideoCount.setText(context.getResources().getQuantityString(R.plurals.category_subcategory_count, videoCategory.getCategoryCount(), videoCategory.getCategoryCount()));
                holder.mCategoryVideoCount.setVisibility(View.VISIBLE);

            } else {
                // The line must be hidden explicitly because a recycled holder may still have it
                // set to VISIBLE.
                holder.mCategoryVideoCount.setVisibility(View.GONE);
            }

            holder.itemView.setOnFocusChangeListener(focusChangeListener);

            holder.itemView.setOnClickListener(onClickListener);
        }
    }
}
