package com.raltatia.ui.welcome;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatia.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Tiles of the welcome screen's horizontal main menu. Each tile shows the item's icon, looked up
 * among the app's drawables by its name, and the item's title, and runs the item's click listener.
 */
public class MainMenuAdapter extends RecyclerView.Adapter<MainMenuAdapter.ViewHolder> {
    private final Context mContext;
    private List<MainMenuItem> mItems;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mIcon;
        public TextView mTitle;

        public ViewHolder(View itemView) {
            super(itemView);

            mIcon = (ImageView) itemView.findViewById(R.id.icon);
            mTitle = (TextView) itemView.findViewById(R.id.title);
        }
    }

    public MainMenuAdapter(Context context, List<MainMenuItem> items) {
        mContext = context;
        // Copied so later changes to the caller's list cannot alter the item count without a
        // notify.
        mItems = new ArrayList<>(items);
    }

    /**
     * Replaces the whole menu. The list is copied, so the caller may reuse or change its own list.
     */
    public void setItems(List<MainMenuItem> items) {
        mItems = new ArrayList<>(items);
        // Refreshes every tile, without item animations.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself; the parent still
        // supplies the layout params.
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.main_menu_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MainMenuItem item = mItems.get(position);

        holder.mTitle.setText(item.getName());

        // Icons are drawables named like "main_menu_guide"; a name without a drawable of that name
        // (0 from getIdentifier) leaves the tile without an icon.
        String icon = item.getIcon();
        int iconId = 0;
        if (icon != null && !icon.isEmpty()) {
            iconId = mContext.getResources().getIdentifier(icon, "drawable", mContext.getPackageName());
        }
        if (iconId != 0) {
            holder.mIcon.setImageResource(iconId);
        } else {
            // Holders are recycled, so clearing is needed; otherwise the tile would keep the
            // previous item's icon.
            holder.mIcon.setImageDrawable(null);
        }

        // Set on every bind, even to null, so a recycled tile never keeps another item's listener.
        holder.itemView.setOnClickListener(item.getOnClickListener());
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
