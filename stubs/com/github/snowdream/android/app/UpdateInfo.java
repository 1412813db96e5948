// Stand-in for the snowdream updater's UpdateInfo (not served): the check URL's JSON answer {"packageName", "versionCode", "versionName", "apkUrl", "updateTips"}.
package com.github.snowdream.android.app;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfo {
    final String packageName;
    final int versionCode;
    final String versionName;
    final String apkUrl;
    final String updateTips;

    UpdateInfo(JSONObject json) throws JSONException {
        packageName = json.optString("packageName", null);
        versionCode = json.getInt("versionCode");
        versionName = json.optString("versionName", String.valueOf(versionCode));
        apkUrl = json.getString("apkUrl");
        updateTips = json.optString("updateTips", null);
    }
}
