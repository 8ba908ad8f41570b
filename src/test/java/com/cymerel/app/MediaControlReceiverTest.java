/*
 * Checks MediaControlReceiver, which takes actions beginning with
 * "com.cymerel.app.media.control.", stores the latest command with a time in a private
 * SharedPreferences file, and passes each command to a static listener. The tests use two paths: a
 * real broadcast delivered through the manifest, and direct calls to dispatchCommand. Because the
 * listener is static and shared, setUp installs a recording lambda and tearDown clears it.
 */
package com.cymerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MediaControlReceiverTest {

    private Context context;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        MediaControlReceiver.setListener(heard::add);
    }

    @After
    public void tearDown() {
        MediaControlReceiver.setListener(null);
    }

    private SharedPreferences prefs() {
        // The file name and the keys "cmd" and "at" must match what the receiver writes, since the
        // tests read them directly.
        return context.getSharedPreferences("a8dj_media_cmd", Context.MODE_PRIVATE);
    }

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action));
        // sendBroadcast is delivered on the main looper, so idling it runs onReceive before the
        // assertions.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void broadcastThroughManifestSavesAndDeliversLatestCommand() {
        // Every action below begins with this package name, so the test pins it first.
        assertEquals("com.cymerel.app", context.getPackageName());
        broadcast("com.cymerel.app.media.control.next");
        // Each command overwrites "cmd", so only the latest is kept, while the listener records
        // every command.
        assertEquals("next", prefs().getString("cmd", null));
        broadcast("com.cymerel.app.media.control.prev");
        assertEquals("prev", prefs().getString("cmd", null));
        // "at" must hold a positive time after a save.
        assertTrue(prefs().getLong("at", 0) > 0);
        assertEquals(List.of("next", "prev"), heard);
    }

    @Test
    public void otherPrefixOrBarePrefixIsIgnored() {
        MediaControlReceiver receiver = new MediaControlReceiver();
        receiver.onReceive(context, new Intent("org.other.media.control.next"));
        // The bare prefix leaves an empty command, which is ignored like an unknown prefix.
        receiver.onReceive(context, new Intent("com.cymerel.app.media.control."));
        assertFalse(prefs().contains("cmd"));
        assertTrue(heard.isEmpty());
    }

    @Test
    public void nullContextStillDeliversWithoutSaving() {
        // With no context nothing can be saved, but the listener is still called.
        MediaControlReceiver.dispatchCommand(null, "play");
        assertEquals(List.of("play"), heard);
        assertFalse(prefs().contains("cmd"));
    }

    @Test
    public void throwingListenerDoesNotStopSave() {
        // This test passes only if dispatchCommand catches the listener's exception and still
        // writes the command.
        MediaControlReceiver.setListener(cmd -> {
            throw new IllegalStateException(cmd);
        });
        MediaControlReceiver.dispatchCommand(context, "stop");
        assertEquals("stop", prefs().getString("cmd", null));
    }

    @Test
    public void nullOrEmptyCommandDoesNothing() {
        MediaControlReceiver.dispatchCommand(context, null);
        MediaControlReceiver.dispatchCommand(context, "");
        assertFalse(prefs().contains("cmd"));
        assertTrue(heard.isEmpty());
    }
}
