/*
 * Reports this device and its played time to the backend and reacts to the reply. sendNotification
 * stamps the attempt time and checks connectivity. It then passes a cached device ID, a readable
 * device name, a MAC address and the serial number to Api.notifyDevice. On a 200 reply it either
 * logs the user out or hands any auto-login key to the caller's listener; other statuses are
 * mapped by title to screens started from the stored Context. shouldNotify and resetLastNotified
 * read and clear the attempt stamp so callers can space out reports.
 */
package com.raltatia.ui.notify;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.account.ReplaceDeviceActivity;
import com.raltatia.ui.activity.DeviceNotifiedActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.helper.Installation;
import com.raltatia.ui.helper.Utils;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceNotifier {
	private static final String TAG = DeviceNotifier.class.getName();
	private static final String UNKNOWN_MAC_ADDRESS = "00:00:00:00:00:00";

	private Context mContext;
	private Api mApi;
	/**
	 * Filled lazily by getDeviceId and then reused for the life of this object.
	 */
	private String mDeviceId;
	/**
	 * Elapsed-realtime stamp of the last sendNotification call; -1 means none yet, or reset.
	 */
	private long mLastNotified = -1;

	/**
	 * Called only on a 200 reply that does not force a logout. onApiAuthKey gets the key and
	 * username when an autologin object carries a non-empty key; otherwise onNoApiAuth is called.
	 * Error statuses, bad JSON and network failures never reach it.
	 */
	public interface OnNotifyDeviceListener {
        void onApiAuthKey(String authKey, String username);
        void onNoApiAuth();
	}

	public DeviceNotifier(Context context) {
		this.mContext = context;
		this.mApi = Api.getInstance(this.mContext);
	}

	public void sendNotification(long playtime, @Nullable final OnNotifyDeviceListener callback) {
		// Stamped before the connectivity check, so a skipped attempt still counts toward the
		// 10-minute spacing in shouldNotify.
		mLastNotified = SystemClock.elapsedRealtime();

		if (!Utils.isNetworkConnected(mContext)) {
			Log.w(TAG, "No connectivity, skipping device notification with playback time " + playtime);
			return;
		} else {
			Log.d(TAG, "Sending device notification with playback time " + playtime);
		}

		this.mApi.notifyDevice(
			this.getDeviceId(),
			this.getDeviceName(),
			this.getMACAddress(),
			Build.SERIAL,
			playtime,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						// A missing status, title or other required key throws JSONException. The
						// catch below only logs it, so no screen is shown and the listener is not
						// called.
						int status = response.getInt("status");

						if (status == 200) {
							if (response.has("force_logout") && response.getBoolean("force_logout")) {
								Utils.logout(mContext, false);
								showForcedLogoutScreen();
							} else {
								if (callback != null) {
									if (response.has("autologin")) {
										JSONObject autoLoginData = response.getJSONObject("autologin");
										String apiAuthKey = autoLoginData.getString("api_auth_key");
										if (apiAuthKey == null || apiAuthKey.isEmpty()) {
											callback.onNoApiAuth();	
										} else {
											callback.onApiAuthKey(apiAuthKey, autoLoginData.getString("username"));
										}
									} else {
										callback.onNoApiAuth();
									}
								}
							}
						} else {
							String title = response.getString("title");
							// Defaults to empty so the screens can test it with isEmpty.
							String reason = "";

                            if (response.has("reason")) {
                                reason = response.getString("reason");
                            }

							// Only a 403 with one of these exact titles picks a dedicated screen.
							// Any other status, or a 403 with an unlisted title, falls to the
							// generic forbidden screen and is logged.
							if (status == 403 && title.compareTo("Account Locked") == 0) {
								showAccountLockedScreen(reason);
							} else if (status == 403 && title.compareTo("Device Limit Reached") == 0) {
								showDeviceLockedScreen(reason);
							} else if (status == 403 && title.compareTo("Playback Time Limit") == 0) {
								// Needs a context object holding an upgrade string; if either is
								// missing, JSONException is thrown and nothing is shown.
								JSONObject statusContext = response.getJSONObject("context");
								String upgradeReason = statusContext.getString("upgrade");
								
								showPlaybackTimeLimitScreen(upgradeReason);
							} else if (status == 403 && title.compareTo("Device Disconnected") == 0) {
								showDeviceDisconnectedScreen(reason);
							} else if (status == 403 && title.compareTo("Forbidden") == 0) {
								showDeviceDisabledScreen();
							} else {
								showDeviceForbiddenScreen(reason);
								Log.e(TAG, response.getString("status") + ". " + response.getString("title") + ": " + reason);
							}
						}
					} catch (JSONException e) {
                        String message = !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "JSONException";
						Log.e(TAG, message, e);
					}
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
                    String message = !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : "VolleyError";
					Log.e(TAG, message, error);
				}
			}
		);
	}

	public void sendNotification(long playtime) {
		this.sendNotification(playtime, null);
	}

    public void sendNotification() {
        this.sendNotification(0);
    }

	/**
	 * The first call builds and caches the ID, and later calls return the same string.
	 */
	public String getDeviceId() {
		if (this.mDeviceId == null) {
			setDeviceId();
		}
		return this.mDeviceId;
	}

	/**
	 * True when at least 10 minutes of elapsed realtime have passed since the last attempt, before the
	 * first attempt, or after resetLastNotified.
	 */
	public boolean shouldNotify() {
	    final long currentTime = SystemClock.elapsedRealtime();
	    final long threshold = 10 * 60 * 1000; // 10 minutes interval
	    // For example, a last attempt at 1,000,000 ms with now at 1,600,000 ms gives 1,000,000 <=
	    // 1,000,000, so the result is true; at 1,599,999 ms it is false.
	    return mLastNotified == -1 || mLastNotified <= currentTime - threshold;
    }

    public void resetLastNotified() {
	    mLastNotified = -1;
    }

	/**
	 * Joins ANDROID_ID and Build.SERIAL with a dash when both are present, and falls back to
	 * Installation.id only when neither adds text. UUID.nameUUIDFromBytes then hashes the result
	 * into a name-based MD5 UUID, so the same inputs always give the same ID.
	 */
	private void setDeviceId() {
		StringBuilder deviceUniqueIdentifier = new StringBuilder();

		String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The one listed ID value is treated as if absent.
		if (null != androidId && !"9774d56d682e549c".equals(androidId)) {
			deviceUniqueIdentifier.append(androidId);
		}

		String deviceSerial = Build.SERIAL;
		if (null != deviceSerial) {
			// The dash goes only between two parts, so a lone serial is used as is.
			if (deviceUniqueIdentifier.length() > 0) {
				deviceUniqueIdentifier.append("-");
			}
			deviceUniqueIdentifier.append(deviceSerial);
		}

        if (deviceUniqueIdentifier.length() == 0) {
        	deviceUniqueIdentifier.append(Installation.id(mContext));
        }

		UUID uuid;
		try {
			uuid = UUID.nameUUIDFromBytes(deviceUniqueIdentifier.toString().getBytes("utf8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

		this.mDeviceId = uuid.toString();
	}

	/**
	 * For example, manufacturer "maker", model "m1", product "p1" and release r give "maker m1 p1
	 * Android r". When the product is empty, it is left out along with its space.
	 */
	public String getDeviceName() {
          
		StringBuilder builder = new StringBuilder();
		builder.append(Build.MANUFACTURER);
		builder.append(" ");
		builder.append(Build.MODEL);
		if (Build.PRODUCT != null && !Build.PRODUCT.isEmpty()) {
			builder.append(" ");
			builder.append(Build.PRODUCT);
		}
		builder.append(" ");
		builder.append("Android ");
		builder.append(Build.VERSION.RELEASE);

		return builder.toString();
	}

	/**
	 * While Wi-Fi is connected, this prefers the Wi-Fi address, then the wlan0 interface, then the
	 * Utils.getMACAddress(null) lookup. Without Wi-Fi it tries eth0 and then the null lookup. If
	 * every step gives null, UNKNOWN_MAC_ADDRESS is returned, so the result is never null.
	 */
	private String getMACAddress() {
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        String macAddress;
        if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
        	/* A placeholder address means the real one must be read from the interface */
        	macAddress = Utils.getWiFiMacAddress(mContext);
        	if (macAddress == null || macAddress.equals("02:00:00:00:00:00")) {
        		macAddress = Utils.getMACAddress("wlan0");
        		if (macAddress == null) {
        			macAddress = Utils.getMACAddress(null);
        		}
        	}
        } else {
            macAddress = Utils.getMACAddress("eth0");
            if (macAddress == null) {
            	macAddress = Utils.getMACAddress(null);
            }
        }

        if (macAddress == null) {
        	macAddress = UNKNOWN_MAC_ADDRESS;
        }

        return macAddress;
	}

	private void showAccountLockedScreen(String reason) {
		Intent intent = new Intent(mContext, DeviceNotifiedActivity.class);
        intent.putExtra("TYPE", DeviceNotifiedActivity.TYPE_ACCOUNT_LOCKED);
        intent.putExtra("TITLE", "Account Locked");
        // An empty reason shows the fixed no-reason text; otherwise the reason fills the format
        // string of the operator-reason text.
        intent.putExtra("MESSAGE", reason.isEmpty() ? mContext.getResources().getString(R.string.account_locked_no_reason) : String.format(mContext.getResources().getString(R.string.account_locked_operator_reason), reason));
        mContext.startActivity(intent);
	}

	private void showDeviceLockedScreen(String reason) {
		// The reason passed in is not used; the replace-device screen starts with no extras.
		Intent intent = new Intent(mContext, ReplaceDeviceActivity.class);
        mContext.startActivity(intent);
	}

	private void showDeviceDisconnectedScreen(String message) {
		Intent intent = new Intent(mContext, DeviceNotifiedActivity.class);
        intent.putExtra("TYPE", DeviceNotifiedActivity.TYPE_DEVICE_DISCONNECTED);
        intent.putExtra("TITLE", mContext.getString(R.string.device_disconnected_title));
        intent.putExtra("MESSAGE", message);
        mContext.startActivity(intent);
	}

	private void showDeviceDisabledScreen() {
		Intent intent = new Intent(mContext, DeviceNotifiedActivity.class);
        // Shares TYPE_DEVICE_LOCKED with the forbidden screen; only the title and message differ.
        intent.putExtra("TYPE", DeviceNotifiedActivity.TYPE_DEVICE_LOCKED);
        intent.putExtra("TITLE", mContext.getString(R.string.device_disabled_title));
        intent.putExtra("MESSAGE", mContext.getResources().getString(R.string.device_disabled_message));
        mContext.startActivity(intent);
	}

	private void showDeviceForbiddenScreen(String message) {
		Intent intent = new Intent(mContext, DeviceNotifiedActivity.class);
		intent.putExtra("TYPE", DeviceNotifiedActivity.TYPE_DEVICE_LOCKED);
		intent.putExtra("TITLE", mContext.getString(R.string.device_forbidden_title));
		intent.putExtra("MESSAGE", message);
		mContext.startActivity(intent);
	}

	/**
	 * Carries only the TYPE extra, with no title or message.
	 */
	private void showForcedLogoutScreen() {
		Intent intent = new Intent(mContext, DeviceNotifiedActivity.class);
        intent.putExtra("TYPE", DeviceNotifiedActivity.TYPE_FORCED_LOGOUT);
        mContext.startActivity(intent);
	}

	/**
	 * The upgrade text goes in as the message, and no title is set.
	 */
	private void showPlaybackTimeLimitScreen(String upgradeReason) {
		Intent intent = new Intent(mContext, DeviceNotifiedActivity.class);
        intent.putExtra("TYPE", DeviceNotifiedActivity.TYPE_PLAYBACK_LIMIT);
        intent.putExtra("MESSAGE", upgradeReason);
        mContext.startActivity(intent);
	}
}
