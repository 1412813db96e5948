package com.raltatia.ui.welcome;

import android.view.View;

/**
 * One entry of the welcome screen's main menu: its title, icon, the action it stands for and the
 * click listener the menu gives it.
 */
public class MainMenuItem {
    /**
     * The title is the only field set at construction.
     */
    private final String name;
    /**
     * Name of a drawable resource without extension, e.g. "main_menu_guide".
     */
    private String icon;
    /**
     * Action target from the server settings (e.g. "video_library_category") and the id it acts
     * on; unset for the built-in default items.
     */
    private String target;
    /**
     * 0 until set, as for the built-in default items.
     */
    private int targetId;
    /**
     * Null leaves the tile without a click action.
     */
    private View.OnClickListener onClickListener;

    /**
     * icon, target and listener start null, and targetId starts at 0.
     */
    public MainMenuItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public int getTargetId() {
        return targetId;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
