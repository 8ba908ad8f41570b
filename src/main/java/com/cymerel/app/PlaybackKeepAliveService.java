/*
 * Keeps playback running as a foreground service. A start intent cancels two other notification
 * IDs, then looks among this app's posted notifications for one with the media ID, polling for up
 * to about 800 ms, and promotes the service with it. If none appears, it builds a plain ongoing
 * notification on the media channel instead. Both cases use the media ID as the foreground ID, so
 * they share one slot. A stop intent leaves the foreground, removes that notification and the two
 * other IDs, and stops the service.
 */
package com.cymerel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;

/**
 * 播放前台服务：优先复用已发布的媒体通知（ID 92001）调用 {@link #startForeground(int, Notification)}，
 * 找不到时用简易通知兜底。
 */
public class PlaybackKeepAliveService extends Service {

    public static final String ACTION_START = "com.cymerel.app.KEEP_ALIVE_START";
    public static final String ACTION_STOP = "com.cymerel.app.KEEP_ALIVE_STOP";

    private static final String MEDIA_CHANNEL = "dj_music_playback_system_v28";
    private static final int MEDIA_NOTIFY_ID = 92001;
    private static final int STATUS_ICON_ID = 92010;
    private static final int OLD_KEEPALIVE_ID = 85702;

    /**
     * Set by promoteForeground; lets a later start intent skip the search while the media
     * notification is still posted.
     */
    private boolean foregroundStarted;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts a sticky service, is treated as a start.
        String act = intent != null ? intent.getAction() : ACTION_START;
        if (ACTION_STOP.equals(act)) {
            foregroundStarted = false;
            // STOP_FOREGROUND_REMOVE also removes the notification shown under the media ID.
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(OLD_KEEPALIVE_ID);
                nm.cancel(STATUS_ICON_ID);
            }
            stopSelf();
            // Not sticky, so the system does not recreate a service that was asked to stop.
            return START_NOT_STICKY;
        }

        String title = intent != null ? intent.getStringExtra("title") : null;
        String text = intent != null ? intent.getStringExtra("text") : null;
        // Missing or empty extras get default title and text, which only the fallback notification
        // uses.
        if (title == null || title.length() == 0) title = "A8DJ";
        if (text == null || text.length() == 0) text = "\u59dd\uff45\u6e6a\u93be\ue15f\u6581";
        promoteForeground(title, text);
        // Sticky, so after the system kills the service it is recreated with a null intent, which
        // takes the start path.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private int resolveLogoIcon() {
        // Drawables are looked up by name at run time in the order "logo", "stat_notify", "icon";
        // getIdentifier returns 0 for a missing name, and the platform stat_notify_more icon is
        // the last resort.
        int id = getResources().getIdentifier("logo", "drawable", getPackageName());
        if (id != 0) return id;
        id = getResources().getIdentifier("stat_notify", "drawable", getPackageName());
        if (id != 0) return id;
        id = getResources().getIdentifier("icon", "drawable", getPackageName());
        if (id != 0) return id;
        return android.R.drawable.stat_notify_more;
    }

    private Notification findPostedMediaNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return null;
        // getActiveNotifications lists only this app's posted notifications, so the ID match finds
        // what the app itself posted under the media ID.
        StatusBarNotification[] active = nm.getActiveNotifications();
        if (active == null) return null;
        for (StatusBarNotification sb : active) {
            if (sb == null) continue;
            if (sb.getId() == MEDIA_NOTIFY_ID) {
                return sb.getNotification();
            }
        }
        return null;
    }

    private Notification buildMinimalFallback(String title, String text) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; an existing channel is reused as is, otherwise a new
        // one is created without sound, vibration or badge and visible on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            NotificationChannel ch = nm.getNotificationChannel(MEDIA_CHANNEL);
            if (ch == null) {
                ch = new NotificationChannel(MEDIA_CHANNEL, "\u95ca\u5145\u7bb0\u93be\ue15f\u6581",
                        NotificationManager.IMPORTANCE_DEFAULT);
                ch.setSound(null, null);
                ch.enableVibration(false);
                ch.setShowBadge(false);
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(ch);
            }
        }

        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // An empty intent keeps the content intent non-null when the package has no launch
        // activity.
        if (open == null) open = new Intent();
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, pendingFlags());

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(this, MEDIA_CHANNEL);
        } else {
            //noinspection deprecation
            b = new Notification.Builder(this);
        }
        b.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(resolveLogoIcon())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pi);
        b.setVisibility(Notification.VISIBILITY_PUBLIC);
        b.setCategory(Notification.CATEGORY_SERVICE);
        return b.build();
    }

    /**
     * 查找已发布的媒体通知，找不到时最多再查 8 次，每次间隔 100ms。
     */
    private Notification findPostedMediaNotificationWithRetry() {
        Notification n = findPostedMediaNotification();
        if (n != null) return n;
        // Counting the first check, up to nine lookups run with 100 ms sleeps between them, so the
        // longest wait is about 800 ms; an interrupt restores the flag and ends the wait early.
        for (int i = 0; i < 8 && n == null; i++) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            n = findPostedMediaNotification();
        }
        return n;
    }

    private void promoteForeground(String titleHint, String textHint) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Notifications under the two other IDs are removed before promotion, leaving only the
            // one under the media ID.
            nm.cancel(OLD_KEEPALIVE_ID);
            nm.cancel(STATUS_ICON_ID);
        }

        // Already foreground with the media notification still posted means nothing needs to
        // change; otherwise the search and promotion run again.
        if (foregroundStarted && findPostedMediaNotification() != null) {
            return;
        }

        Notification n = findPostedMediaNotificationWithRetry();
        boolean fromMinimalOnly = false;
        if (n == null) {
            n = buildMinimalFallback(titleHint, textHint);
            fromMinimalOnly = true;
        }

        // From Android Q the media playback service type is passed to startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(MEDIA_NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(MEDIA_NOTIFY_ID, n);
        }
        // After a fallback this stays false, so the next start intent searches again and can
        // switch to the media notification once it is posted.
        foregroundStarted = !fromMinimalOnly;
    }

    private int pendingFlags() {
        // An explicit mutability flag is required from Android 12; FLAG_UPDATE_CURRENT replaces
        // the extras of an existing matching PendingIntent.
        return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    }
}
