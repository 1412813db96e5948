/*
 * Hosts one fragment container and chooses what fills it from network state: the welcome screen
 * once settings load, a connecting screen while offline, and a no-network screen after 30 seconds
 * without a connection. onResume registers a device notification, a connectivity receiver and a
 * settings fetch, and onPause unregisters the receiver and cancels the pending timeout. The flag
 * mIsNetworkDisconnected is shared by the receiver and the resume path. It stops the connecting
 * screen being shown twice and brings back the welcome screen only on a disconnected-to-connected
 * change. An update check with a dialog-driven listener is also defined.
 */
package com.raltatia.ui.welcome;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.github.snowdream.android.app.AbstractUpdateListener;
import com.github.snowdream.android.app.DownloadTask;
import com.github.snowdream.android.app.UpdateFormat;
import com.github.snowdream.android.app.UpdateInfo;
import com.github.snowdream.android.app.UpdateManager;
import com.github.snowdream.android.app.UpdateOptions;
import com.github.snowdream.android.app.UpdatePeriod;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.listener.OnApplicationSettingsRetrieved;
import com.raltatia.ui.notify.DeviceNotifier;
import com.raltatia.ui.notify.PlaybackTimer;

import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends BaseActivity
{
	private static final String TAG = WelcomeActivity.class.getCanonicalName();

	/**
	 * True from a loss of all connectivity, or an offline resume, until the next connected
	 * broadcast resets it.
	 */
	private boolean           mIsNetworkDisconnected = false;
	private BroadcastReceiver mConnectivityChangeReceiver;
	/**
	 * Pending 30 second timeout, or null when none is scheduled; only showConnectingToNetwork sets
	 * it and only cancelConnectingToNetworkTimer clears it.
	 */
	private Timer             mConnectingToNetworkTimer;
	private Api               mApi;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);
		mApi = Api.getInstance(this.getApplicationContext());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Requests notification 0; when the key it returns differs from the one Api holds, the
		// user is logged in with it and the activity is recreated so the screens rebuild under
		// that login, while an unchanged key or no auth does nothing.
		PlaybackTimer.getInstance(WelcomeActivity.this).getDeviceNotifier().
								   sendNotification(0, new DeviceNotifier.OnNotifyDeviceListener()
							{
								@Override
								public void onApiAuthKey(String apiAuthKey, String username)
							    {
								   if (mApi.apiAuthKeyChanged(apiAuthKey))
								   {
									   Utils.login(WelcomeActivity.this, apiAuthKey, username);
									   recreate();
								   }
							    }
								@Override
								public void onNoApiAuth() {}
							});

		// A new receiver is built on each resume and unregistered in onPause, so at most one is
		// registered at a time.
		mConnectivityChangeReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent.getAction().compareTo(ConnectivityManager.CONNECTIVITY_ACTION) == 0)
				{
					ConnectivityManager cm        = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo         info      = cm.getActiveNetworkInfo();
					boolean             connected = false;
					// A network that is still connecting already counts as connected.
					if (info != null && info.isConnectedOrConnecting())
					{
						connected = true;
					}
					if (connected)
					{
						Log.d(TAG, "Got network isConnected()");
						// Only a change out of the disconnected state swaps in the welcome screen,
						// so repeated connected broadcasts leave the current fragment alone.
						if (mIsNetworkDisconnected)
						{
							WelcomeActivity.this.cancelConnectingToNetworkTimer();
							FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
							transaction.replace(R.id.container, WelcomeFragment.newInstance());
							transaction.commitAllowingStateLoss();
						}
						mIsNetworkDisconnected = false;
					}
					else if (info == null || info.getState() == NetworkInfo.State.DISCONNECTED)
					{
						// The extra defaults to true when absent, so a missing extra is treated as
						// total loss; if Wi-Fi drops while mobile data stays up, the extra is
						// false and the event is only logged.
						if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true))
						{
							Log.d(TAG, "Got network disconnect and there is no other connection available");
							// Skips duplicate disconnect broadcasts so the 30 second timer is not
							// restarted each time.
							if (!mIsNetworkDisconnected)
							{
								WelcomeActivity.this.showConnectingToNetwork();
							}
							mIsNetworkDisconnected = true;
						}
						else
						{
							Log.d(TAG, "Got network disconnect, but we still have connectivity");
						}
					}
					else
					{
						// States such as SUSPENDED or DISCONNECTING leave both the flag and the
						// screen unchanged.
						Log.d(TAG, "Ignoring network info state: " + info.getState().toString());
					}

				}
				else
				{
					Log.e(TAG, "Unknown intent action: " + intent.getAction());
				}
			}
		};
		registerReceiver(mConnectivityChangeReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		Utils.checkGooglePlayServices(this);
		// Settings are fetched only when online; the callback lets History redirect to a saved
		// screen, then clears it so it is replayed once, and shows the welcome fragment only when
		// nothing was redirected.
		if (Utils.isNetworkConnected(this))
		{
			((MyApplication) getApplication()).processSettings(new OnApplicationSettingsRetrieved()
			{
				@Override
				public void onApplicationSettingsRetrieved(MyApplication application)
				{
					boolean resumed = History.getInstance(WelcomeActivity.this).redirectHistory();
					History.getInstance(WelcomeActivity.this).clearHistory();
					if (!resumed)
					{
						FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
						transaction.replace(R.id.container, WelcomeFragment.newInstance());
						transaction.commitAllowingStateLoss();
					}
				}
			});
		}
		else
		{
			// The flag is set before the connecting screen is shown so the next connected
			// broadcast brings up the welcome screen.
			mIsNetworkDisconnected = true;
			showConnectingToNetwork();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Cancelling here keeps the no-network fragment from being committed while paused; nulling
		// the receiver keeps a later onPause from unregistering it a second time.
		cancelConnectingToNetworkTimer();
		if (mConnectivityChangeReceiver != null)
		{
			unregisterReceiver(mConnectivityChangeReceiver);
			mConnectivityChangeReceiver = null;
		}
	}

	/**
	 * Cancel stops the task, purge drops it from the queue, and null lets callers treat the timer
	 * as absent.
	 */
	private void cancelConnectingToNetworkTimer()
	{
		if (mConnectingToNetworkTimer != null)
		{
			mConnectingToNetworkTimer.cancel();
			mConnectingToNetworkTimer.purge();
			mConnectingToNetworkTimer = null;
		}
	}

	private void showConnectingToNetwork()
	{
		// Any earlier timeout is cancelled so only one is pending: a disconnect at 0 s shows
		// ConnectingFragment, and with no reconnect by 30 s NoNetworkFragment replaces it, while a
		// reconnect before then cancels the timer and shows WelcomeFragment.
		cancelConnectingToNetworkTimer();
		mConnectingToNetworkTimer = new Timer();
		mConnectingToNetworkTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				Log.d(TAG, "Connecting to network expired ...");

				// This runs on the Timer thread, so the screen is swapped on the main thread; state
				// loss is allowed because the activity may already be stopped.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
						transaction.replace(R.id.container, NoNetworkFragment.newInstance());
						transaction.commitAllowingStateLoss();
					}
				});
			}
		}, 30000);

		// The connecting screen is committed at once, after the timeout is scheduled.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.container, ConnectingFragment.newInstance());
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Builds the check options and starts a check whose results come back through
	 * AutoUpdateListener.
	 */
	private void setupAutoUpdater()
	{
		UpdateManager updateManager = new UpdateManager(this);

		// [Required] UpdateOptions
		UpdateOptions options;

		options = new UpdateOptions.Builder(this)

			// [Required] Make UMP check update in your server.
			.checkUrl("https://updates.example/api/2/android-stb/update")

			// [Required] Set the format to deserialize the json string.
			.updateFormat(UpdateFormat.JSON)

			//Set the check period.
			.updatePeriod(new UpdatePeriod(0))

			// [Optional] Make UMP check if your app is in Market.
			.checkPackageName(true)

			//Build it
			.build();

		updateManager.check(this, options, new AutoUpdateListener());
	}

	/**
	 * Shows a toast while checking, offers a found update in a dialog that can't be cancelled, and
	 * shows download progress in one dialog that is created lazily and reused; each callback does
	 * nothing when getContext returns null.
	 */
	private class AutoUpdateListener extends AbstractUpdateListener
	{
		private Toast          toast          = null;
		private ProgressDialog progressDialog = null;

		@Override
		public void onStart()
		{
			Context context = getContext();
			if (context != null)
			{
				toast = Toast.makeText(context, R.string.autoupdate_checking, Toast.LENGTH_SHORT);
				toast.show();
			}
		}

		@Override
		public void onShowUpdateUI(final UpdateInfo info)
		{
			if (info == null)
			{
				return;
			}

			Context context = getContext();
			if (context != null)
			{
				// The checking toast from onStart is cancelled so it does not overlap the dialog.
				if (toast != null)
				{
					toast.cancel();
					toast = null;
				}

				new AlertDialog.Builder(context).
								       setTitle(context.getText(R.string.autoupdate_update_tips)).
								       setMessage(getUpdateTips(info)).
								       setPositiveButton(context.getText(R.string.autoupdate_confirm),
						                      new DialogInterface.OnClickListener()
								              {
									              @Override
									              public void onClick(final DialogInterface dialog, final int which)
									              {
										              // Confirm hands the update info back through
										              // informUpdate, while skip calls informSkip with
										              // null.
										              informUpdate(info);
									              }
								              }
								       ).setNeutralButton(context.getText(R.string.autoupdate_skip),
						                      new DialogInterface.OnClickListener()
								              {
									              @Override
									              public void onClick(final DialogInterface dialog, final int which)
									              {
										              informSkip(null);
									              }
								              }
					    ).setCancelable(false).create().show();
			}
		}

		@Override
		public void onShowNoUpdateUI()
		{
			Context context = getContext();
			if (context != null)
			{
				Toast.makeText(context, R.string.autoupdate_no_update, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onShowUpdateProgressUI(final UpdateInfo info, final DownloadTask task, final int progress)
		{
			Context context = getContext();
			if (context != null && task != null && info != null)
			{
				// The first call creates and shows the dialog and later calls only move the bar:
				// progress 40 then 100 sets 40, then sets 100 and dismisses it.
				if (progressDialog == null)
				{
					progressDialog = new ProgressDialog(context);
					progressDialog.setMessage(WelcomeActivity.this.getString(R.string.downloading_please_wait));
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setCancelable(false);
					progressDialog.setProgress(progress);
					progressDialog.show();
				}
				else
				{
					progressDialog.setProgress(progress);
				}
				// Dismissed at 100 or above, but the field still holds the dialog, so later calls
				// only update it.
				if (progress >= 100)
				{
					progressDialog.dismiss();
				}
			}
		}

		@Override
		public void onFinish()
		{
		}

		@Override
		public void ExitApp()
		{
			// Dismisses the progress dialog if one was ever created.
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
		}

	}
}
