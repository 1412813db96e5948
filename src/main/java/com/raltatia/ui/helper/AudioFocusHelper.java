/*
 * Requests and gives up media audio focus on behalf of a caller-supplied player, and drives that
 * player through the AudioFocusAwarePlayer callbacks when focus changes. On API 26 and above,
 * requestAudioFocus builds an AudioFocusRequest and keeps it so it can be abandoned later. Below
 * that level it uses the older listener-based call. Either way, the system reports later changes
 * to onAudioFocusChange on this object. The playOnAudioFocus flag links callbacks: a transient
 * loss that pauses a playing player sets it, and the next gain reads it to resume playback.
 */
package com.raltatia.ui.helper;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.support.annotation.NonNull;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Full volume, restored when focus returns to a player that is already playing.
     */
    private static final float MEDIA_VOLUME_DEFAULT = 1.0f;
    /**
     * Volume used while another app briefly holds focus and allows ducking: one fifth of full.
     */
    private static final float MEDIA_VOLUME_DUCK = 0.2f;

    private final AudioManager audioManager;
    private final AudioFocusAwarePlayer player;

    /**
     * Kept from the last requestAudioFocus on API 26 and above so abandonAudioFocus can hand back
     * that same request. It stays null on older versions.
     */
    private AudioFocusRequest focusRequest = null;
    /**
     * True only between a transient loss that paused a playing player and the next gain or
     * permanent loss.
     */
    private boolean playOnAudioFocus = false;

    /**
     * The AudioManager comes from the application context, and the passed context itself is not
     * stored.
     */
    public AudioFocusHelper(@NonNull final Context context, @NonNull
                            final AudioFocusAwarePlayer player) {
        this.audioManager =
                (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        this.player = player;
    }

    /**
     * Returns true only when focus is granted at once. Delayed gain is refused, so any other
     * result means false.
     */
    public boolean requestAudioFocus() {
        final int requestResult;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final AudioAttributes focusAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // Asks for lasting gain and registers this object for all later changes to this
            // request.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(focusAttributes)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(false)
                    .setOnAudioFocusChangeListener(this)
                    .build();
            requestResult = audioManager.requestAudioFocus(focusRequest);
        } else {
            //noinspection deprecation
            requestResult = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        return requestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * The stored request is used when one exists on API 26 and above. Otherwise, including when
     * focus was never requested, this falls back to abandoning by listener.
     */
    public void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        } else {
            audioManager.abandonAudioFocus(this);
        }
    }

    /**
     * Lets callers see whether a transient loss paused playback that the next gain will resume.
     */
    public boolean shouldPlayOnAudioFocus() {
        return playOnAudioFocus;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // A player paused by a transient loss is resumed. One still playing gets full
                // volume back, which undoes any ducking.
                if (playOnAudioFocus && !player.isPlaying())
                    player.play();
                else if (player.isPlaying())
                    player.setVolume(MEDIA_VOLUME_DEFAULT);

                // focus has returned, even if not playing
                playOnAudioFocus = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lowers the volume but keeps playing; the next gain restores
                // MEDIA_VOLUME_DEFAULT.
                player.setVolume(MEDIA_VOLUME_DUCK);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Only a playing player is paused and marked for resume, so a player already
                // paused stays paused after the gain.
                if (player.isPlaying()) {
                    // continue playing as soon as focus returns
                    playOnAudioFocus = true;
                    player.pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Permanent loss releases focus before stopping, and the player will not resume on
                // a later gain.
                abandonAudioFocus();
                // no auto resume for this type of focus loss
                playOnAudioFocus = false;
                player.stop();
                break;
            default:
                break;
        }
    }


    /**
     * Callbacks the helper uses to control playback. onAudioFocusChange checks isPlaying before it
     * picks play, pause or setVolume.
     */
    public interface AudioFocusAwarePlayer {

        boolean isPlaying();

        void play();

        void pause();

        void stop();

        /**
         * Receives MEDIA_VOLUME_DEFAULT or MEDIA_VOLUME_DUCK.
         */
        void setVolume(final float volume);
    }
}
