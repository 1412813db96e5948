/*
 * Mutable data holder for one recommendation entry. It holds large and small text, an icon text, a
 * cover image, and an action given by a target string and an integer id. It has no logic or
 * validation. Every field starts as null, or as 0 for actionId, until its setter is called.
 */
package com.raltatia.ui.model;

public class Recommendation {
    private String textLarge;
    private String textSmall;
    private String textIcon;
    private String coverImage;
    private String actionTarget;
    private int actionId;

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public String getActionTarget() {
        return actionTarget;
    }

    public void setActionTarget(String actionTarget) {
        this.actionTarget = actionTarget;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public String getTextIcon() {
        return textIcon;
    }

    public void setTextIcon(String textIcon) {
        this.textIcon = textIcon;
    }

    public String getTextLarge() {
        return textLarge;
    }

    public void setTextLarge(String textLarge) {
        this.textLarge = textLarge;
    }

    public String getTextSmall() {
        return textSmall;
    }

    public void setTextSmall(String textSmall) {
        this.textSmall = textSmall;
    }
}
