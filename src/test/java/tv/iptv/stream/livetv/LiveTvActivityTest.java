/*
 * Drives the live TV screen on a large screen: the category and channel drawers, a channel playing
 * in the side player with its overlay, D-pad zapping with wraparound, the stats toggle, category
 * changes and the ten-minute reload, the channel-number dialog, the normal-screen path to the
 * full-screen player, and the server-error dialog on this screen and the catch-up screen. start
 * signs in, builds the activity fully and stores its drawer in a static field that settle steps on
 * every frame. The player fragment and the video handler are shared instances, so tests replace or
 * clear them before building a screen.
 */
package tv.iptv.stream.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import tv.iptv.stream.AppTestCase;
import tv.iptv.stream.R;
import tv.iptv.stream.api.VadersAPI;
import tv.iptv.stream.auth.UserManager;
import tv.iptv.stream.catchup.CatchupActivity;
import tv.iptv.stream.core.IStreamable;
import tv.iptv.stream.livetv.activity.LiveTvActivity;
import tv.iptv.stream.livetv.model.TvChannel;
import tv.iptv.stream.player.ExoPlayerVideoHandler;
import tv.iptv.stream.player.VideoPlaybackFragment;
import tv.iptv.stream.player.activity.FullScreenVideoActivity;
import tv.iptv.stream.stubserver.StubApiServer;

/** The side player is the large-screen layout's; normal screens play in the full-screen player. */
@Config(qualifiers = "large")
public class LiveTvActivityTest extends AppTestCase {

    /**
     * Static because settle and the other static helpers step it; a test that never calls start
     * must clear it first.
     */
    private static DrawerLayout drawer;
    private ActivityController<LiveTvActivity> controller;

    /** Runs the clock in 16 ms frames; the host draws nothing, so the drawer's slide is stepped here. */
    private static void settle(long ms) {
        // For 100 ms this gives six 16 ms steps and a final 4 ms step; Math.min keeps the total
        // exactly equal to ms.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
            if (drawer != null) {
                drawer.computeScroll();
            }
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Scrolls first and lets layout run, because findViewHolderForAdapterPosition returns null for
     * rows that are not laid out.
     */
    private static String text(RecyclerView list, int row, int id) {
        list.scrollToPosition(row);
        settle(100);
        return text(list.findViewHolderForAdapterPosition(row).itemView, id);
    }

    /**
     * The settle after the click lets the posted work it starts, such as playing or loading, run.
     */
    private static void clickRow(RecyclerView list, int row) {
        list.scrollToPosition(row);
        settle(100);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        settle(100);
    }

    /**
     * Calls the activity's onKeyDown directly, then gives 100 ms for the posted effects.
     */
    private static void key(Activity activity, int code) {
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        settle(100);
    }

    /**
     * Sends the key through the dialog's own dispatch, so the dialog's handling runs and the
     * activity's does not.
     */
    private static void dialogKey(Dialog dialog, int code) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        settle(100);
    }

    private static IStreamable playing(Activity activity) {
        // Reads the channel from the shared fragment instance's arguments.
        return (IStreamable) VideoPlaybackFragment.getInstance().getArguments().getSerializable("streamable");
    }

    private static String playingName(Activity activity) {
        return ((TvChannel) playing(activity)).getName();
    }

    private LiveTvActivity start() throws Exception {
        // a new fragment replaces the shared instance left attached to an earlier test's screen
        new VideoPlaybackFragment();
        signIn();
        controller = Robolectric.buildActivity(LiveTvActivity.class).setup();
        LiveTvActivity activity = controller.get();
        drawer = activity.drawerLayout;
        // The channel list gets an adapter only when channels arrive; the one-second settle
        // afterwards lets the drawer finish opening.
        waitFor(() -> activity.channelList.getAdapter() != null);
        settle(1000);
        return activity;
    }

    @Test
    public void liveTv() throws Exception {
        LiveTvActivity activity = start();
        RecyclerView categories = activity.categoryList;
        RecyclerView channels = activity.channelList;

        // the categories are listed; the saved category (default 9) is loaded, its channels sorted by name
        assertEquals(3, categories.getAdapter().getItemCount());
        assertEquals("Sports", text(categories, 0, R.id.cat_title));
        // Channels are sorted by name, so ESPN is first and TSN 1 last, and the numbers follow
        // list position from 001 to 004.
        assertEquals(4, channels.getAdapter().getItemCount());
        // At start the channel drawer is open and the category drawer is closed.
        assertTrue(drawer.isDrawerOpen(channels));
        assertFalse(drawer.isDrawerOpen(categories));
        assertEquals("001", text(channels, 0, R.id.channel_number));
        assertEquals("ESPN", text(channels, 0, R.id.channel_name));
        assertEquals("004", text(channels, 3, R.id.channel_number));
        assertEquals("TSN 1", text(channels, 3, R.id.channel_name));

        // a tap plays the channel in the side player, with its current programme in the overlay
        clickRow(channels, 0);
        TvChannel espn = (TvChannel) playing(activity);
        assertEquals("ESPN", espn.getName());
        // The row's current-programme line and the player's overlay both show the channel's live
        // programme; the overlay is filled later, hence the wait.
        assertEquals(espn.getCurrentProgram().getTitle(), text(channels, 0, R.id.current_program));
        View player = activity.findViewById(R.id.player_view);
        waitFor(() -> "ESPN".equals(text(player, R.id.overlay_channel_name)));
        assertEquals(espn.getCurrentProgram().getTitle(), text(player, R.id.overlay_title));
        waitFor(() -> ExoPlayerVideoHandler.getInstance().isPlaying());
        // Three seconds of playback is enough for the channel drawer to close by itself.
        settle(3000);
        assertFalse(drawer.isDrawerOpen(channels));

        // D-pad down and up zap, wrapping around
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("NHL Network", playingName(activity));
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("TSN 1", playingName(activity));
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("ESPN", playingName(activity));

        // D shows and hides the stats
        View stats = player.findViewById(R.id.stats_layout);
        // Compared with the starting visibility rather than a fixed value, so either starting
        // state passes.
        int before = stats.getVisibility();
        key(activity, KeyEvent.KEYCODE_D);
        assertTrue(before != stats.getVisibility());
        key(activity, KeyEvent.KEYCODE_D);
        assertEquals(before, stats.getVisibility());

        // another category is saved and its channels loaded
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        settle(600);
        assertTrue(drawer.isDrawerOpen(categories));
        // A load puts a new adapter on the list, so the test waits for an instance other than the
        // old one.
        RecyclerView.Adapter sports = channels.getAdapter();
        clickRow(categories, 1);
        waitFor(() -> channels.getAdapter() != sports);
        settle(500);
        // Category row 1 is saved as "3", and its channels are sorted with BBC News before CNN.
        assertEquals("3", new UserManager(activity).getStringPreference("user_cat", null));
        assertEquals("BBC News", text(channels, 0, R.id.channel_name));
        assertEquals("CNN", text(channels, 1, R.id.channel_name));

        // the ten-minute refresh reloads the saved category
        new UserManager(activity).putStringPreference("user_cat", "5");
        RecyclerView.Adapter news = channels.getAdapter();
        // Ten minutes of looper time let the refresh timer fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        waitFor(() -> channels.getAdapter() != news);
        settle(500);
        assertEquals("HBO", text(channels, 0, R.id.channel_name));
    }

    @Test
    @Config(qualifiers = "normal")
    public void normalScreenPlaysTheChannelFullScreen() throws Exception {
        // Clears the shared video handler so that this test's full-screen player creates a fresh
        // one.
        ReflectionHelpers.setStaticField(ExoPlayerVideoHandler.class, "instance", null);
        LiveTvActivity activity = start();
        TvChannel espn = ReflectionHelpers.<List<TvChannel>>getField(activity, "channels").get(0);
        clickRow(activity.channelList, 0);

        // the row starts the full-screen player with the channel's live stream, which it loads
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenVideoActivity.class.getName(), intent.getComponent().getClassName());
        // The URL extra must match VadersAPI.getLiveStreamUrl for the channel's stream id.
        assertEquals(VadersAPI.getLiveStreamUrl(activity, espn.getStreamId()), intent.getStringExtra("videoUrl"));
        Robolectric.buildActivity(FullScreenVideoActivity.class, intent).setup();
        // The cast to Object picks String.valueOf(Object) for the generic field value, which also
        // turns a null uri into "null" instead of throwing, so the wait simply goes on.
        waitFor(() -> String.valueOf((Object) ReflectionHelpers.getField(ExoPlayerVideoHandler.getInstance(), "uri"))
                .contains("/hlsr/live/" + espn.getStreamId() + "/"));
        assertTrue(ExoPlayerVideoHandler.getInstance().isPlaying());
    }

    @Test
    public void channelNumberDialog() throws Exception {
        LiveTvActivity activity = start();
        // The drawers are closed first so that the digit key opens the number dialog.
        activity.drawerLayout.closeDrawers();
        settle(1000);

        // digits open the dialog; after 3 s it switches, a number past the end giving the last channel
        key(activity, KeyEvent.KEYCODE_2);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("");
        // The second digit is typed into the dialog itself, which shows "25".
        dialogKey(dialog.getDialog(), KeyEvent.KEYCODE_5);
        assertEquals("25", text(dialog.getView(), R.id.channel_number));
        // After 3 s the dialog dismisses itself; 25 is beyond the four channels, so the last one
        // plays.
        settle(3000);
        assertFalse(dialog.isAdded());
        assertEquals("TSN 1", playingName(activity));

        // Enter switches at once
        key(activity, KeyEvent.KEYCODE_2);
        dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("");
        // Enter dismisses at once and switches to channel 2, which is NHL Network.
        dialogKey(dialog.getDialog(), KeyEvent.KEYCODE_ENTER);
        assertFalse(dialog.isAdded());
        assertEquals("NHL Network", playingName(activity));

        // Back leaves the channel unchanged
        key(activity, KeyEvent.KEYCODE_1);
        dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("");
        // Back dismisses with no switch; the 3 s settle shows that no delayed switch remains.
        dialogKey(dialog.getDialog(), KeyEvent.KEYCODE_BACK);
        settle(3000);
        assertFalse(dialog.isAdded());
        assertEquals("NHL Network", playingName(activity));

        // 0 is no channel: the channel stays
        key(activity, KeyEvent.KEYCODE_0);
        settle(3000);
        assertEquals("NHL Network", playingName(activity));

        // with the drawers closed, Up before any Down wraps to the last channel
        activity.drawerLayout.closeDrawers();
        settle(1000);
        // NHL Network is playing, yet Up lands on the last channel, so this Up does not step back
        // from the playing channel's position.
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("TSN 1", playingName(activity));

        // leaving the screen with the dialog open cancels its switch
        key(activity, KeyEvent.KEYCODE_2);
        // Destroying the screen with the dialog open and then running the clock past the delay
        // must not switch or throw; nothing is asserted beyond the test finishing.
        controller.pause().stop().destroy();
        settle(3000);
    }

    @Test
    public void serverErrorOnBothScreens() throws Exception {
        // Cleared so that settle does not step a drawer left from an earlier test's screen.
        drawer = null;
        signIn();
        // The categories answer has status 200 but an HTML body, so it cannot be parsed and must
        // lead to the "Server Error" dialog.
        server.route(StubApiServer.API_HOST, "/epg/categories", req -> StubApiServer.Reply.text(200, "<html>busy</html>"));
        Robolectric.buildActivity(LiveTvActivity.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog live = ShadowDialog.getLatestDialog();
        assertEquals("Server Error", text(live.getWindow().getDecorView(), R.id.alertTitle));

        Robolectric.buildActivity(CatchupActivity.class).setup();
        // The live screen's dialog is still the latest one, so the wait is for a different dialog,
        // the catch-up screen's, which must carry the same title.
        waitFor(() -> ShadowDialog.getLatestDialog() != live);
        assertEquals("Server Error", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.alertTitle));
    }
}
