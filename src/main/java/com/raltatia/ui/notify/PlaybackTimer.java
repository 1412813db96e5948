/*
 * Measures playback time in one app-wide instance and reports it through a DeviceNotifier. start
 * stamps the time and schedules a tick every 10 minutes, the first after 10 minutes. Each tick,
 * and the final stop, reports the whole seconds since the previous report and then moves the stamp
 * forward.
 */
package com.raltatia.ui.notify;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class PlaybackTimer {
	private static final String TAG = PlaybackTimer.class.getName();
	private final long PERIOD = 10 * 60 * 1000; // 10 minutes interval in milliseconds

	private static PlaybackTimer mInstance;

	private DeviceNotifier mDeviceNotifier;
	
	private Timer mTimer;
	private long mPreviousTime;

	/**
	 * Only the first Context passed is kept; later calls return the same instance whatever context
	 * they pass.
	 */
	public static synchronized PlaybackTimer getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new PlaybackTimer(context);
		}
		return mInstance;
	}

	private PlaybackTimer(Context context) {
		mDeviceNotifier = new DeviceNotifier(context);
	}

	public DeviceNotifier getDeviceNotifier() {
	    return mDeviceNotifier;
    }
	
	public void start() {
		Log.d(TAG, "Playback timer start called");

		if (mTimer != null) {
			Log.d(TAG, "... but timer was already started");
			return;
		}

		mPreviousTime = SystemClock.elapsedRealtime();

	    mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            	Log.e(TAG, "Playback timer tick");
				sendNotification();
            }
        }, PERIOD, PERIOD);
	}

	public void stop() {
		Log.d(TAG, "Playback timer stop called");

		if (mTimer == null) {
			Log.d(TAG, "... but no timer was previously started");
			return;
		}

		mTimer.cancel();
		mTimer.purge();
		mTimer = null;

		sendNotification();
	}
	
	/**
	 * Synchronized because the timer thread and the caller of stop can both run it. Division
	 * truncates: 1,999 ms reports 1 second, and under 1,000 ms reports nothing.
	 */
	private synchronized void sendNotification() {
    	long now = SystemClock.elapsedRealtime();
		long playtime = (now - mPreviousTime) / 1000; // time difference in seconds
		mPreviousTime = now;

		if (playtime > 0) {
			mDeviceNotifier.sendNotification(playtime);
		}
	}
}
