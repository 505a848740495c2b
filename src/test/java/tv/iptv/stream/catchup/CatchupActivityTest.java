/*
 * Walks the catch-up screen through the stub server's data: three categories, a category's two
 * catch-up channels, a channel's eight days and a day's programmes, then plays one programme
 * through a timeshift URL that the stub answers with 404. A second test leaves the screen while
 * the categories or channels answer is held back, and checks that the late answer writes no
 * crash.log. Rows are reached through helpers that scroll first, because RecyclerView binds only
 * rows that are laid out.
 */
package tv.iptv.stream.catchup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import tv.iptv.stream.AppTestCase;
import tv.iptv.stream.R;
import tv.iptv.stream.livetv.model.TvProgram;
import tv.iptv.stream.player.VideoPlaybackFragment;
import tv.iptv.stream.stubserver.StubApiServer;

public class CatchupActivityTest extends AppTestCase {

    private static void settle() {
        // Runs main-looper work due within one second of simulated time, which lets layout, posted
        // runnables and fragment transactions finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View row(RecyclerView list, int row) {
        // Scrolling and settling first make sure the row is bound; otherwise
        // findViewHolderForAdapterPosition returns null and itemView throws.
        list.scrollToPosition(row);
        settle();
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    private static RecyclerView list(FragmentManager fragments, int container) {
        // The fragment in each of these containers has the RecyclerView itself as its root view.
        return (RecyclerView) fragments.findFragmentById(container).getView();
    }

    @Test
    public void catchup() throws Exception {
        new VideoPlaybackFragment();
        signIn();
        List<String> requested = new CopyOnWriteArrayList<>();
        // Timeshift requests are recorded and answered with 404, so playback stops there but the
        // requested URL can still be checked.
        server.routePrefix(StubApiServer.STREAM_HOST, "/timeshift/", req -> {
            requested.add(req.path);
            return StubApiServer.Reply.text(404, "");
        });
        CatchupActivity activity = Robolectric.buildActivity(CatchupActivity.class).setup().get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        RecyclerView categories = activity.findViewById(R.id.categories);
        waitFor(() -> categories.getAdapter() != null);
        settle();
        assertEquals(3, categories.getAdapter().getItemCount());

        // a category lists only its channels with catch-up days
        row(categories, 0).performClick();
        settle();
        RecyclerView channels = activity.findViewById(R.id.channels);
        waitFor(() -> channels.getAdapter() != null);
        settle();
        assertEquals(2, channels.getAdapter().getItemCount());
        assertEquals("ESPN", text(row(channels, 0), R.id.channelNameTextView));
        assertEquals("NHL Network", text(row(channels, 1), R.id.channelNameTextView));

        // a channel lists the days from a week ago to today
        row(channels, 0).performClick();
        settle();
        RecyclerView dates = list(fragments, R.id.mainProgramFragmentContainer);
        DateTime today = DateTime.now(DateTimeZone.UTC).withTimeAtStartOfDay();
        // Seven past days plus today give eight rows: row 0 is seven days ago and row 7 is today,
        // both at UTC.
        assertEquals(8, dates.getAdapter().getItemCount());
        assertEquals(today.minusDays(7).toString("E, MMM d"), text(row(dates, 0), R.id.dateNameTextView));
        assertEquals(today.toString("E, MMM d"), text(row(dates, 7), R.id.dateNameTextView));

        // a day lists the channel's programmes of that day; the focused one is shown in detail
        row(dates, 6).performClick();
        settle();
        RecyclerView programs = list(fragments, R.id.categorySelectFragmentContainer);
        assertEquals(24, programs.getAdapter().getItemCount());
        // Row 6 of the dates is yesterday. Its first programme starts at yesterday's UTC midnight
        // and lasts one hour, and the times are shown in the device's zone.
        DateTime start = today.minusDays(1).withZone(DateTimeZone.getDefault());
        assertEquals(DateTimeFormat.forPattern("hh:mm a").print(start) + " - " + DateTimeFormat.forPattern("hh:mm a").print(start.plusHours(1)),
                text(row(programs, 0), R.id.programTimeTextView));
        assertEquals("SportsCenter", text(activity.findViewById(R.id.controlsLayout), R.id.titleTextView));
        assertEquals("Highlights and news.", text(activity.findViewById(R.id.controlsLayout), R.id.subtitleTextView));

        // choosing one plays it through its timeshift URL (30 minutes from 01:00 UTC) and hides the controls
        row(programs, 1).performClick();
        settle();
        // The player fragment's arguments carry the chosen programme, and isLive is false for
        // catch-up.
        TvProgram played = (TvProgram) VideoPlaybackFragment.getInstance().getArguments().getSerializable("streamable");
        assertEquals("NBA Tonight", played.getTitle());
        assertFalse(VideoPlaybackFragment.getInstance().getArguments().getBoolean("isLive"));
        assertEquals(View.GONE, activity.findViewById(R.id.controlsLayout).getVisibility());
        waitFor(() -> !requested.isEmpty());
        // The start time uses H, which is not zero-padded, so 01:00 gives the time part "1-00".
        assertEquals("/timeshift/iptv_demo/demo/30/" + today.minusDays(1).plusHours(1).toString("yyyy-MM-dd:H-mm") + "/101.m3u8",
                requested.get(0));
    }

    /** Leaves the screen while the list's answer is on its way; the answer then comes to no screen. */
    private void leaveBeforeTheAnswer(ActivityController<CatchupActivity> controller, CountDownLatch answer) throws Exception {
        // The activity is destroyed first, and only then does the latch let the stub answer, so
        // the answer arrives when no screen is left.
        controller.pause().stop().destroy();
        answer.countDown();
        waitFor(() -> server.isQuietFor(500));
        // A late answer that is handled without error leaves no crash.log in the files directory.
        assertFalse(new File(context().getFilesDir(), "crash.log").exists());
    }

    @Test
    public void leavingBeforeTheCategoriesOrChannelsArrive() throws Exception {
        signIn();
        CountDownLatch categoriesAnswer = new CountDownLatch(1);
        server.route(StubApiServer.API_HOST, "/epg/categories", req -> {
            categoriesAnswer.await();
            return StubApiServer.Reply.text(200, "{\"categories\": [{\"id\": 9, \"name\": \"Sports\"}]}");
        });
        leaveBeforeTheAnswer(Robolectric.buildActivity(CatchupActivity.class).setup(), categoriesAnswer);

        // The categories route stays in place with its latch already released, so the next screen
        // gets the single Sports category at once.
        CountDownLatch channelsAnswer = new CountDownLatch(1);
        server.route(StubApiServer.API_HOST, "/epg/channels", req -> {
            channelsAnswer.await();
            return StubApiServer.Reply.text(200, "[]");
        });
        ActivityController<CatchupActivity> controller = Robolectric.buildActivity(CatchupActivity.class).setup();
        RecyclerView categories = controller.get().findViewById(R.id.categories);
        waitFor(() -> categories.getAdapter() != null);
        // Opening the Sports category sends the channels request, which the latch holds back.
        row(categories, 0).performClick();
        settle();
        leaveBeforeTheAnswer(controller, channelsAnswer);
    }
}
