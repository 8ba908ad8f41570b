/*
 * Checks PlaybackKeepAliveService, a foreground service started with ACTION_START and ended with
 * ACTION_STOP. On start it reuses a notification already posted under 92001 if there is one.
 * Otherwise it builds its own notification on channel "dj_music_playback_system_v28", with title
 * and text taken from the intent extras. On stop it leaves the foreground, removes its
 * notification, cancels other posted notifications and stops itself. Robolectric shadows expose
 * the foreground state and the notification manager's contents.
 */
package com.cymerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class PlaybackKeepAliveServiceTest {

    private Context context;
    private NotificationManager nm;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        nm = context.getSystemService(NotificationManager.class);
    }

    private void postOldNotifications() {
        // Posts two notifications under ids other than the service's, so the tests can see which
        // step removes them.
        nm.notify(85702, notification("old"));
        nm.notify(92010, notification("status"));
    }

    private Notification notification(String title) {
        return new Notification.Builder(context, "media")
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle(title)
                .build();
    }

    private PlaybackKeepAliveService start(Intent intent) {
        // create() runs onCreate and startCommand(0, 1) runs onStartCommand with flags 0 and start
        // id 1, returning the live instance.
        return Robolectric.buildService(PlaybackKeepAliveService.class, intent).create().startCommand(0, 1).get();
    }

    private static String title(Notification n) {
        // The title is read from the extras, since Notification has no title getter.
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void startWithoutMediaNotificationGoesForegroundOnFallback() {
        postOldNotifications();
        ShadowService service = shadowOf(start(new Intent(PlaybackKeepAliveService.ACTION_START)
                .putExtra("title", "Song").putExtra("text", "Artist")));
        Notification n = service.getLastForegroundNotification();
        // The fallback uses 92001, the same id under which a later test posts its own media
        // notification.
        assertEquals(92001, service.getLastForegroundNotificationId());
        assertEquals("dj_music_playback_system_v28", n.getChannelId());
        assertEquals("Song", title(n));
        assertEquals("Artist", n.extras.getString(Notification.EXTRA_TEXT));
        // Starting removes the notification under 85702.
        assertNull(shadowOf(nm).getNotification(85702));
    }

    @Test
    public void emptyExtrasOrStickyRestartUseDefaultTitle() {
        // Empty strings count as missing, so the default title "A8DJ" is used.
        ShadowService service = shadowOf(start(new Intent(PlaybackKeepAliveService.ACTION_START)
                .putExtra("title", "").putExtra("text", "")));
        assertEquals("A8DJ", title(service.getLastForegroundNotification()));

        // A null intent is what the system passes when it restarts a sticky service; the service
        // must still go foreground with the default title.
        PlaybackKeepAliveService restarted = Robolectric.buildService(PlaybackKeepAliveService.class).create().get();
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 1));
        assertEquals("A8DJ", title(shadowOf(restarted).getLastForegroundNotification()));
    }

    @Test
    public void postedMediaNotificationBecomesForeground() {
        Notification media = notification("Playing");
        nm.notify(92001, media);
        ShadowService service = shadowOf(start(new Intent(PlaybackKeepAliveService.ACTION_START)));
        assertEquals(92001, service.getLastForegroundNotificationId());
        // assertSame shows that the posted object itself is promoted to foreground, not a rebuilt
        // copy.
        assertSame(media, service.getLastForegroundNotification());
    }

    @Test
    public void stopLeavesForegroundAndCancelsOtherNotifications() {
        PlaybackKeepAliveService running = start(new Intent(PlaybackKeepAliveService.ACTION_START));
        // These are posted after start, so only the stop path can be what removes them.
        postOldNotifications();
        // START_NOT_STICKY means the system will not recreate the service after this stop.
        assertEquals(Service.START_NOT_STICKY,
                running.onStartCommand(new Intent(PlaybackKeepAliveService.ACTION_STOP), 0, 2));
        ShadowService service = shadowOf(running);
        assertTrue(service.isForegroundStopped());
        // stopForeground was asked to remove the notification as well as leave the foreground.
        assertTrue(service.getNotificationShouldRemoved());
        assertTrue(service.isStoppedBySelf());
        ShadowNotificationManager shadowNm = shadowOf(nm);
        assertNull(shadowNm.getNotification(85702));
        assertNull(shadowNm.getNotification(92010));
    }
}
