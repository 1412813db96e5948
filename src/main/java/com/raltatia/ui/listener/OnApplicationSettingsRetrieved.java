/*
 * Single-method callback that receives the MyApplication instance.
 */
package com.raltatia.ui.listener;

import com.raltatia.ui.application.MyApplication;

public interface OnApplicationSettingsRetrieved {
    void onApplicationSettingsRetrieved(MyApplication application);
}
