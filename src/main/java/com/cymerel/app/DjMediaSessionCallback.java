/*
 * Turns system media session callbacks and hardware media button presses into short text commands
 * and passes each one to MediaControlReceiver.dispatchCommand, which stores it and notifies the
 * registered listener. Every handler goes through emit, so session commands take the same path as
 * broadcast commands.
 */
package com.cymerel.app;

import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * 系统媒体命令回调：统一转发到 {@link MediaControlReceiver#dispatchCommand}，
 * 由其持久化一份并通知 {@link MediaControlReceiver.Listener}。
 */
public class DjMediaSessionCallback extends MediaSession.Callback {

    private final Context appContext;

    public DjMediaSessionCallback(Context context) {
        // Keeps the application context rather than the given one; a null context stays null, and
        // dispatchCommand then skips the preferences write but still notifies the listener.
        this.appContext = context != null ? context.getApplicationContext() : null;
    }

    private void emit(String command) {
        MediaControlReceiver.dispatchCommand(appContext, command);
    }

    @Override
    public void onPlay() {
        emit("play");
    }

    @Override
    public void onPause() {
        emit("pause");
    }

    @Override
    public void onSkipToNext() {
        emit("next");
    }

    @Override
    public void onSkipToPrevious() {
        emit("prev");
    }

    @Override
    public void onStop() {
        emit("stop");
    }

    @Override
    public void onSeekTo(long pos) {
        // The position is appended in decimal, so seeking to 90000 gives the command "seek:90000".
        emit("seek:" + pos);
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
        if (mediaButtonIntent == null) return super.onMediaButtonEvent(mediaButtonIntent);
        KeyEvent ke = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only the key-down half of a press is handled, so a press and release produce one
        // command; key-up events and intents without a key event go to the default handling.
        if (ke == null || ke.getAction() != KeyEvent.ACTION_DOWN) {
            return super.onMediaButtonEvent(mediaButtonIntent);
        }
        switch (ke.getKeyCode()) {
            // The headset hook and play/pause keys both become "toggle", leaving the listener to
            // pick the new state; returning true marks the event as consumed.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                emit("toggle");
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                emit("play");
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                emit("pause");
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                emit("next");
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                emit("prev");
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                emit("stop");
                return true;
            // Keys not listed above go to the base handler unchanged.
            default:
                return super.onMediaButtonEvent(mediaButtonIntent);
        }
    }

    @Override
    public void onCustomAction(String action, Bundle extras) {
        // Custom action names are forwarded as commands exactly as given; null or empty names are
        // dropped.
        if (action == null || action.length() == 0) return;
        emit(action);
    }
}
