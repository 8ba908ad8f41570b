/*
 * Checks that DjMediaSessionCallback turns system media-session calls and hardware media-key
 * intents into short command strings, which it forwards through MediaControlReceiver's static
 * listener. setUp builds the callback on the Robolectric application and points the listener at
 * the heard list, so each test reads the forwarded commands in order. tearDown clears the static
 * listener so later tests do not inherit it.
 */
package com.cymerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DjMediaSessionCallbackTest {

    private final List<String> heard = new ArrayList<>();
    private DjMediaSessionCallback callback;

    @Before
    public void setUp() {
        callback = new DjMediaSessionCallback(RuntimeEnvironment.getApplication());
        MediaControlReceiver.setListener(heard::add);
    }

    @After
    public void tearDown() {
        MediaControlReceiver.setListener(null);
    }

    /**
     * Builds a media-button intent carrying a KeyEvent with the given action and key code, the
     * form the system delivers.
     */
    private static Intent button(int action, int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
    }

    @Test
    public void systemCommandsBecomeAppCommands() {
        callback.onPlay();
        callback.onPause();
        callback.onSkipToNext();
        callback.onSkipToPrevious();
        callback.onStop();
        // The seek position is appended after "seek:", so 15000 becomes "seek:15000".
        callback.onSeekTo(15000);
        callback.onCustomAction("shuffle", null);
        // An empty custom action forwards nothing, which is why eight calls yield seven commands.
        callback.onCustomAction("", null);
        assertEquals(List.of("play", "pause", "next", "prev", "stop", "seek:15000", "shuffle"), heard);
    }

    @Test
    public void mediaKeysDownBecomeAppCommands() {
        // Both the headset hook and play/pause map to "toggle", and every key-down must return
        // true to mark it handled.
        int[] keys = {KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_STOP};
        for (int key : keys) {
            assertTrue(callback.onMediaButtonEvent(button(KeyEvent.ACTION_DOWN, key)));
        }
        assertEquals(List.of("toggle", "toggle", "play", "pause", "next", "prev", "stop"), heard);
    }

    @Test
    public void keyUpOrMissingKeyEventGivesNothing() {
        // Only key-down is acted on: a key-up and an intent with no KeyEvent both return false and
        // forward nothing.
        assertFalse(callback.onMediaButtonEvent(button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)));
        assertFalse(callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)));
        assertTrue(heard.isEmpty());
    }
}
