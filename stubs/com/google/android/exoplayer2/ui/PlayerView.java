// Stand-in for ExoPlayer 2.7's PlayerView (not served): a plain FrameLayout that holds the player; it draws no video and has no controller of its own, but media keys reach the player.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class PlayerView extends FrameLayout {
    /**
     * Used for both fast forward and rewind, so rewind steps back 15 s; the real controller's
     * default rewind is 5 s.
     */
    private static final long SEEK_INCREMENT_MS = 15000;

    private SimpleExoPlayer player;
    private boolean useController = true;
    /**
     * Only stored and returned here; nothing hides after this delay.
     */
    private int controllerShowTimeoutMs = 5000;

    public PlayerView(Context context) {
        super(context);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
    }

    public int getControllerShowTimeoutMs() {
        return controllerShowTimeoutMs;
    }

    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
        this.controllerShowTimeoutMs = controllerShowTimeoutMs;
    }

    /**
     * There is no controller to show.
     */
    public void showController() {
    }

    /**
     * Play, pause, fast forward and rewind keys act on the player, as the controller would.
     */
    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        if (!useController || player == null) {
            return false;
        }
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (down) {
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (down) {
                    player.setPlayWhenReady(true);
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (down) {
                    player.setPlayWhenReady(false);
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (down) {
                    // The target is not capped at the duration, unlike the real controller.
                    player.seekTo(player.getCurrentPosition() + SEEK_INCREMENT_MS);
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (down) {
                    player.seekTo(Math.max(player.getCurrentPosition() - SEEK_INCREMENT_MS, 0));
                }
                return true;
            default:
                return false;
        }
    }
}
