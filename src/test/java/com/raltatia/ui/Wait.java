package com.raltatia.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.raltatia.ui.backend.Api;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.notify.DeviceNotifier;
import com.raltatia.ui.notify.PlaybackTimer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.BackendServer;

/**
 * Runs the main looper until a condition holds: the backend stand-in and the player stand-in
 * answer on other threads and post their results to the main looper. Also starts the stand-in
 * and the app afresh and signs a user of its data in, as LoginActivity does.
 */
public final class Wait {

    private Wait() {
    }

    /**
     * Fails with an AssertionError after 60 seconds; a condition already true costs one idle pass.
     */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Idling runs what other threads have posted so far; the sleep gives them time to post
            // more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more pass runs work queued alongside the answer that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the backend stand-in with its data as the file gives it, and the app as a new process
     * has it.
     */
    public static void freshBackend() {
        BackendServer.start().reset();
        newProcess();
    }

    /**
     * Drops the app's singletons that keep the first context they were given (Robolectric keeps
     * statics from one test to the next), as a new process starts without them.
     */
    public static void newProcess() {
        // The field names must match the app's private statics; a renamed field makes
        // ReflectionHelpers throw.
        ReflectionHelpers.setStaticField(History.class, "mInstance", null);
        ReflectionHelpers.setStaticField(PlaybackTimer.class, "mInstance", null);
    }

    /**
     * Checks the device as WelcomeActivity does when the launcher starts the app, so that the
     * screens opened within the next ten minutes skip BaseActivity's check.
     */
    public static void checkedAtWelcome() {
        AtomicBoolean answered = new AtomicBoolean();
        // Either callback ends the wait, so this works whether or not the device is linked.
        PlaybackTimer.getInstance(RuntimeEnvironment.getApplication()).getDeviceNotifier().sendNotification(0,
                new DeviceNotifier.OnNotifyDeviceListener() {
                    @Override
                    public void onApiAuthKey(String authKey, String username) {
                        answered.set(true);
                    }

                    @Override
                    public void onNoApiAuth() {
                        answered.set(true);
                    }
                });
        until(answered::get);
    }

    /** Signs in a user of the stand-in's data (password: the name followed by 123). */
    public static void login(String username) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        // No error callback is given: a refused sign-in leaves the answer null and the wait times
        // out.
        Api.getInstance(context).authenticate(username, username + "123", answer::set, null);
        until(() -> answer.get() != null);
        // Throws JSONException if the answer has no key.
        Utils.login(context, answer.get().getString("api_auth_key"), username);
    }
}
