/*
 * Serves as the base of the player tests. It signs in and clears the ExoPlayerVideoHandler
 * singleton before each test. It reads and writes private fields by reflection, and it reaches the
 * handler, its player and the player's state. It moves the main looper clock and builds the
 * full-screen activity from intent extras.
 */
package tv.iptv.stream.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import tv.iptv.stream.AppTestCase;
import tv.iptv.stream.player.activity.FullScreenVideoActivity;

/** Helpers of the player tests: the app state the splash leaves, the full-screen player and its clock. */
public abstract class PlayerTestCase extends AppTestCase {

    @Before
    public void resetPlayer() throws Exception {
        signIn();
        // The handler singleton starts afresh in each test.
        set(ExoPlayerVideoHandler.class, null, "instance", null);
    }

    static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, so the owning class
        // must be passed and not a subclass.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static Object get(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static ExoPlayerVideoHandler handler() {
        return ExoPlayerVideoHandler.getInstance();
    }

    static SimpleExoPlayer player() throws Exception {
        return (SimpleExoPlayer) get(ExoPlayerVideoHandler.class, handler(), "player");
    }

    static int state() throws Exception {
        SimpleExoPlayer player = player();
        // The value 0 matches none of Player's state constants, so a wait for a real state keeps
        // polling while no player exists.
        return player == null ? 0 : player.getPlaybackState();
    }

    /** Lets the player's (looper) clock run on. */
    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    ActivityController<FullScreenVideoActivity> fullScreen(String videoUrl, boolean isLive, String vodId) {
        Intent intent = new Intent(context(), FullScreenVideoActivity.class)
                .putExtra("videoUrl", videoUrl).putExtra("isLive", isLive).putExtra("vodId", vodId);
        // setup() takes the activity through create, start and resume, so the player is already
        // being prepared on return.
        return Robolectric.buildActivity(FullScreenVideoActivity.class, intent).setup();
    }
}
