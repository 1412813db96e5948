// Stand-in for the snowdream updater's AbstractUpdateListener (not served): the update check's callbacks; informUpdate() downloads the APK and opens the installer, informSkip() ends the check.
package com.github.snowdream.android.app;

import android.content.Context;

public abstract class AbstractUpdateListener {
    private Context context;

    public abstract void onStart();

    public abstract void onShowUpdateUI(UpdateInfo info);

    public abstract void onShowNoUpdateUI();

    public abstract void onShowUpdateProgressUI(UpdateInfo info, DownloadTask task, int progress);

    public abstract void onFinish();

    /**
     * Called once the installer has been opened, as the running app is about to be replaced.
     */
    public abstract void ExitApp();

    public final Context getContext() {
        return context;
    }

    final void setContext(Context context) {
        this.context = context;
    }

    public String getUpdateTips(UpdateInfo info) {
        return info.updateTips != null ? info.versionName + "\n" + info.updateTips : info.versionName;
    }

    public void informUpdate(UpdateInfo info) {
        new DownloadTask(this, info).start();
    }

    public void informSkip(UpdateInfo info) {
        onFinish();
    }
}
