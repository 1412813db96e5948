// Stand-in for the snowdream updater's DownloadTask (not served): downloads the update's APK into the cache, reporting progress, then opens the installer.
package com.github.snowdream.android.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask {
    private static final String TAG = "DownloadTask";

    private final AbstractUpdateListener listener;
    private final UpdateInfo info;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    DownloadTask(AbstractUpdateListener listener, UpdateInfo info) {
        this.listener = listener;
        this.info = info;
    }

    void start() {
        final File apk = new File(listener.getContext().getCacheDir(), "update.apk");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(apk);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Context context = listener.getContext();
                            Intent install = new Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(install);
                            listener.ExitApp();
                        }
                    });
                } catch (IOException e) {
                    Log.w(TAG, "Update download failed: " + e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinish();
                        }
                    });
                }
            }
        }, "DownloadTask").start();
    }

    private void download(File apk) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(info.apkUrl).openConnection();
        try {
            if (connection.getResponseCode() >= 400) {
                throw new IOException("Response code: " + connection.getResponseCode());
            }
            long length = connection.getContentLengthLong();
            long done = 0;
            int reported = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    int progress = length > 0 ? (int) Math.min(99, done * 100 / length) : 0;
                    if (progress != reported) {
                        reported = progress;
                        postProgress(progress);
                    }
                }
            }
            postProgress(100);
        } finally {
            connection.disconnect();
        }
    }

    private void postProgress(final int progress) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onShowUpdateProgressUI(info, DownloadTask.this, progress);
            }
        });
    }
}
