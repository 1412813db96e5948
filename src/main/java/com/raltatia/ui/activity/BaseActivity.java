package com.raltatia.ui.activity;

import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.raltatia.ui.backend.Api;
import com.raltatia.ui.channel.ChannelActivity;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.notify.DeviceNotifier;
import com.raltatia.ui.notify.PlaybackTimer;
import com.raltatia.ui.welcome.WelcomeActivity;

/**
 * Base for the app's screens: on resume it may run the device notification check, and the Guide
 * and gamepad keys jump to the channel screen.
 */
public abstract class BaseActivity extends ImmersiveActivity {
    private static final String TAG = BaseActivity.class.getCanonicalName();

    private Api mApi;

    @Override
    protected void onResume() {
        super.onResume();

        mApi = Api.getInstance(getApplicationContext());

        // Welcome, notice, login, register, forgot-password and resend-activation screens skip the
        // check; they are where a failed check sends the user, so checking there could loop.
        if (!(this instanceof WelcomeActivity) && !(this instanceof DeviceNotifiedActivity)
                && !(this instanceof LoginActivity) && !(this instanceof RegisterActivity) && !(this instanceof ForgotPasswordActivity)
                && !(this instanceof ResendActivationEmailActivity)) {
            if (PlaybackTimer.getInstance(this).getDeviceNotifier().shouldNotify()) {
                PlaybackTimer.getInstance(this).getDeviceNotifier().sendNotification(0, new DeviceNotifier.OnNotifyDeviceListener() {
                    @Override
                    public void onApiAuthKey(String apiAuthKey, String username) {
                        // The key is applied and the screen recreated only when it changed;
                        // recreating on every reply would rebuild the screen on each resume.
                        if (mApi.apiAuthKeyChanged(apiAuthKey)) {
                            Utils.login(BaseActivity.this, apiAuthKey, username);
                            recreate();
                        }
                        // This runs even after a recreate, so a key that still leaves the user
                        // logged out falls through to the welcome screen.
                        if (!mApi.isLoggedIn()) {
                            // if user still not logged in, then redirect to welcome screen
                            Intent intent = new Intent(BaseActivity.this, WelcomeActivity.class);
                            // Clearing the task leaves no logged-in screen for Back to return to.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void onNoApiAuth() {
                        if (!mApi.isLoggedIn()) {
                            // if user still not logged in, then redirect to welcome screen
                            Intent intent = new Intent(BaseActivity.this, WelcomeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
            }
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, event.toString());
        // Guide key and gamepad button 7 open the channel screen
        switch (keyCode) {
            // The two keys share one branch; the guide key has no body and falls through.
            case KeyEvent.KEYCODE_GUIDE:

            case KeyEvent.KEYCODE_BUTTON_7:
            {
                Intent intent = new Intent(this, ChannelActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("INITIAL_FRAGMENT", ChannelActivity.INITIAL_FRAGMENT_CHANNEL_GUIDE);
                startActivity(intent);
                return true;
            }
            default:
                // Other keys keep the platform's default handling, Back included.
                return super.onKeyDown(keyCode, event);
        }
    }

}
