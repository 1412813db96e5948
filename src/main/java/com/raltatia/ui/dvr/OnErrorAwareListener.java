package com.raltatia.ui.dvr;

/**
 * Interface definition for a callback to be invoked when an error instance has occurred.
 */
public interface OnErrorAwareListener {

    /**
     * Show error for a given title and message.
     *
     * @param title
     * @param message
     */
    void showErrorFragment(String title, CharSequence message);
}
