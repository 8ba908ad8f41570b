/*
 * Takes media commands from broadcasts and from DjMediaSessionCallback, records the latest one
 * with a timestamp in private shared preferences, and hands it to a single static listener. Each
 * new command overwrites the stored cmd and at values, so only the last one is kept.
 */
package com.cymerel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 媒体控制命令接收器：处理 "包名.media.control.命令" 形式的广播。
 * <p>
 * 命令写入 SharedPreferences "a8dj_media_cmd" 的 cmd / at 字段，并通知已注册的 {@link Listener}。
 */
public class MediaControlReceiver extends BroadcastReceiver {

    public interface Listener {
        void onCommand(String cmd);
    }

    private static final String PREF = "a8dj_media_cmd";

    /**
     * Volatile so a listener set on one thread is seen by dispatchCommand on another; setting null
     * stops delivery.
     */
    private static volatile Listener sListener;

    public static void setListener(Listener listener) {
        sListener = listener;
    }

    public static void dispatchCommand(Context ctx, String cmd) {
        // Null or empty commands are dropped before anything is stored or delivered.
        if (cmd == null || cmd.length() == 0) return;
        if (ctx != null) {
            // A failure while saving is swallowed so the listener is still notified.
            try {
                ctx.getApplicationContext()
                        .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                        .edit()
                        .putString("cmd", cmd)
                        .putLong("at", System.currentTimeMillis())
                        .apply();
            } catch (Throwable ignored) {
            }
        }
        // The field is read once into a local so a concurrent setListener(null) between the check
        // and the call cannot lead to a call on null.
        Listener l = sListener;
        if (l != null) {
            // Exceptions from the listener are swallowed so they do not escape into the broadcast
            // or session callback.
            try {
                l.onCommand(cmd);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        String action = intent.getAction();
        if (action == null) return;
        // For package "com.cymerel.app", action "com.cymerel.app.media.control.next" yields the command
        // "next".
        String prefix = context.getPackageName() + ".media.control.";
        if (!action.startsWith(prefix)) return;
        String cmd = action.substring(prefix.length());
        // An action equal to the prefix leaves an empty command, which is ignored.
        if (cmd.length() == 0) return;
        dispatchCommand(context, cmd);
    }
}
