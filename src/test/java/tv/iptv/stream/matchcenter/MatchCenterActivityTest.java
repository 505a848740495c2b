/*
 * Exercises the match center screen against the test server: a drawer holding the category list, a
 * schedule list of events, and a player fragment that receives the chosen stream id. The tests
 * check sorting, status texts and focus on the live event, and stream choice through a dialog when
 * an event has several streams. They also cover reloads per category filtered by the mc_show_ended
 * setting, D-pad and Stop key handling of drawer and schedule, and the behaviour when the server
 * is unreachable. settle follows each step that moves the drawer or starts playback, so queued
 * work and the drawer animation have run before the checks.
 */
package tv.iptv.stream.matchcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.iptv.stream.AppTestCase;
import tv.iptv.stream.R;
import tv.iptv.stream.matchcenter.activity.MatchCenterActivity;

public class MatchCenterActivityTest extends AppTestCase {

    /** Runs a second of frames; the drawer slides only when asked to computeScroll, as a draw would. */
    private static void settle(MatchCenterActivity activity) {
        // Fifty steps of 20 ms make up the second; each step runs the looper's due tasks and then
        // advances the drawer.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.findViewById(R.id.mc_drawer).computeScroll();
        }
    }

    private static String text(RecyclerView list, int row, int id) {
        // Only a row that currently has a view holder can be read; any other row gives a null
        // holder and a NullPointerException.
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    private static void clickRow(RecyclerView list, int row) {
        // Scrolling first makes sure the row has a laid-out view holder to click.
        list.scrollToPosition(row);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    private int playedStreamId(MatchCenterActivity activity) {
        // The player fragment carries the played stream id as its streamId argument.
        return (Integer) activity.getSupportFragmentManager().findFragmentById(R.id.player_fragment_container)
                .getArguments().getSerializable("streamId");
    }

    @Test
    public void categoriesScheduleAndPlayback() throws Exception {
        signIn();
        final MatchCenterActivity activity = Robolectric.buildActivity(MatchCenterActivity.class).setup().get();
        final RecyclerView categories = activity.findViewById(R.id.mc_categories);
        final RecyclerView schedule = activity.findViewById(R.id.mc_schedule);
        waitFor(() -> schedule.getAdapter() != null);
        settle(activity);

        // "All" and the categories, sorted by name
        assertEquals(8, categories.getAdapter().getItemCount());
        assertEquals("All", text(categories, 0, R.id.category_name));
        assertEquals("Darts", text(categories, 1, R.id.category_name));

        // all events, sorted by start; the list is focused on the live one
        assertEquals(6, schedule.getAdapter().getItemCount());
        assertEquals("Lakers vs Celtics", text(schedule, 0, R.id.title_view));
        // The first event has ended, and it shows its only stream's name and the icon for its
        // sport.
        assertEquals("Ended 3 hours ago", text(schedule, 0, R.id.status_view));
        assertEquals("ESPN", text(schedule, 0, R.id.stream_view));
        assertEquals(R.drawable.ic_basketball, shadowOf(((ImageView) schedule.findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.icon_view)).getDrawable()).getCreatedFromResId());
        assertEquals("Maple Leafs vs Bruins", text(schedule, 2, R.id.title_view));
        assertEquals("LIVE NOW!", text(schedule, 2, R.id.status_view));
        // The live event has several streams, so no stream name is shown.
        assertEquals("", text(schedule, 2, R.id.stream_view));
        assertTrue(text(schedule, 3, R.id.status_view).startsWith("Starts in"));
        // Upcoming rows show a start and end time range in twelve-hour form.
        assertTrue(text(schedule, 3, R.id.time_view).matches("\\d\\d:\\d\\d [AP]M - \\d\\d:\\d\\d [AP]M"));
        assertTrue(schedule.findViewHolderForAdapterPosition(2).itemView.hasFocus());
        // a row bound again to an event with several streams shows no stream name
        RecyclerView.Adapter adapter = schedule.getAdapter();
        // A fresh holder bound first to the single-stream event and then to the live one must
        // clear the stream name left by the first binding.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(schedule, 0);
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 2);
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.stream_view)).getText().toString());

        // one stream plays at once
        clickRow(schedule, 0);
        settle(activity);
        // settle lets the player fragment transaction run before its arguments are read.
        assertEquals(101, playedStreamId(activity));

        // several: the choice of the dialog plays
        clickRow(schedule, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getCount());
        // The order of the dialog's items is not assumed; the index of the wanted stream's name is
        // looked up instead.
        int tsn = "TSN 1".equals(dialog.getListView().getItemAtPosition(0)) ? 0 : 1;
        dialog.getListView().performItemClick(null, tsn, tsn);
        settle(activity);
        assertEquals(104, playedStreamId(activity));

        // a category loads its own schedule, with ended events hidden by the setting
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("mc_show_ended", false).commit();
        clickRow(categories, 5); // NHL
        waitFor(() -> schedule.getAdapter().getItemCount() == 1);
        clickRow(categories, 0); // All
        waitFor(() -> schedule.getAdapter().getItemCount() == 4);

        // an empty schedule keeps the list and says so
        clickRow(categories, 2); // Golf
        waitFor(() -> "No events available.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, schedule.getAdapter().getItemCount());
    }

    @Test
    public void keys() throws Exception {
        signIn();
        final MatchCenterActivity activity = Robolectric.buildActivity(MatchCenterActivity.class).setup().get();
        final RecyclerView schedule = activity.findViewById(R.id.mc_schedule);
        DrawerLayout drawer = activity.findViewById(R.id.mc_drawer);
        View categories = activity.findViewById(R.id.mc_categories);
        waitFor(() -> schedule.getAdapter() != null);
        settle(activity);

        // right hides and shows the schedule while the drawer is closed
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        settle(activity);
        assertEquals(View.GONE, schedule.getVisibility());
        // Stop, not a second Right, brings the schedule back here.
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_STOP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        settle(activity);
        assertEquals(View.VISIBLE, schedule.getVisibility());

        // left opens the drawer; left again with the schedule shown closes it
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        settle(activity);
        assertTrue(drawer.isDrawerOpen(categories));
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        settle(activity);
        assertTrue(!drawer.isDrawerOpen(categories));

        // with the drawer open, the schedule hidden and nothing playing, left leaves the screen
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        settle(activity);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreachableServer() throws Exception {
        signIn();
        // The server is stopped before the screen is built, so the category and schedule loads
        // fail.
        server.stop();
        final MatchCenterActivity activity = Robolectric.buildActivity(MatchCenterActivity.class).setup().get();
        // The progress view is hidden once the failed load has ended.
        waitFor(() -> activity.findViewById(R.id.mc_progress).getVisibility() == View.GONE);

        // Stop with no schedule loaded shows the empty list
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_STOP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        settle(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mc_schedule).getVisibility());
    }
}
