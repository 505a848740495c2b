/*
 * Drives the drawer-based guide screen: categories in a RecyclerView drawer, an EPG view holding
 * the chosen category's channels, keys handled by the guide or by the activity, catch-up, category
 * changes and the empty-category toast. The Joda clock is shifted to midday UTC so that the first
 * channel has both past and live programmes, and the @After hook puts the system clock back for
 * later tests. settle and played are shared from EpgActivity2Test.
 */
package tv.iptv.stream.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.iptv.stream.epg.EpgActivity2Test.played;
import static tv.iptv.stream.epg.EpgActivity2Test.settle;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.TextView;

import java.time.Duration;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tv.iptv.stream.AppTestCase;
import tv.iptv.stream.R;
import tv.iptv.stream.epg.activity.EPG;
import tv.iptv.stream.epg.activity.EpgActivity;
import tv.iptv.stream.livetv.model.TvCategory;
import tv.iptv.stream.livetv.model.TvChannel;
import tv.iptv.stream.livetv.model.TvProgram;

public class EpgActivityTest extends AppTestCase {

    /**
     * An ACTION_DOWN event for handlers that are called directly, without going through a view
     * hierarchy.
     */
    private static KeyEvent down(int keyCode) {
        return new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
    }

    private static String text(EpgActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @After
    public void systemClock() {
        // Runs after every test, even one that fails, so the offset set in categoryGuide never
        // leaks into later tests.
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void categoryGuide() throws Exception {
        signIn();
        // the guide shows today from 00:00 UTC: at midday its first channel has past programmes
        DateTimeUtils.setCurrentMillisOffset(new DateTime(DateTimeZone.UTC).withTimeAtStartOfDay().plusHours(12).getMillis() - System.currentTimeMillis());
        final EpgActivity activity = Robolectric.buildActivity(EpgActivity.class).setup().get();
        final RecyclerView list = activity.recyclerView;
        // epg is assigned later than setup returns, so the test waits until it exists and is
        // showing.
        waitFor(() -> activity.epg != null && activity.epg.isShowing());
        final EPG epg = activity.epg;

        // the drawer lists the categories; the saved one (9) is loaded, its current programme selected
        assertEquals(3, list.getAdapter().getItemCount());
        // The drawer list carries exactly one item decoration.
        assertEquals(1, list.getItemDecorationCount());
        assertEquals(4, epg.getEpgData().getChannelCount());
        TvChannel first = epg.getEpgData().getChannel(0);
        // After loading, the selected programme is the first channel's current one, so the detail
        // views must show it.
        TvProgram live = first.getCurrentProgram();
        assertEquals(live.getTitle(), text(activity, R.id.current_task_title));
        assertEquals(live.getDescription(), text(activity, R.id.current_task_desc));
        assertTrue(text(activity, R.id.current_task_time).matches("\\d\\d:\\d\\d [AP]M - \\d\\d:\\d\\d [AP]M"));
        assertTrue(text(activity, R.id.epg_clock).matches("\\d\\d:\\d\\d [AP]M"));

        // a live programme plays and hides the guide
        epg.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, down(KeyEvent.KEYCODE_DPAD_CENTER));
        settle(1);
        assertSame(live, played(activity));
        assertFalse(epg.isShowing());

        // guide hidden: down/up play the next/previous channel
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, down(KeyEvent.KEYCODE_DPAD_DOWN));
        settle(1);
        assertSame(epg.getEpgData().getChannel(1), played(activity));
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, down(KeyEvent.KEYCODE_DPAD_UP));
        settle(1);
        assertSame(first, played(activity));

        // a past programme offers catch-up; Yes plays it
        epg.show();
        epg.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, down(KeyEvent.KEYCODE_DPAD_LEFT));
        // Relies on the programme list being in time order, so the item before the live one is the
        // one that has just ended.
        TvProgram past = first.getPrograms().get(first.getPrograms().indexOf(live) - 1);
        assertEquals(past.getTitle(), text(activity, R.id.current_task_title));
        epg.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, down(KeyEvent.KEYCODE_DPAD_CENTER));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1);
        assertSame(past, played(activity));
        assertFalse(epg.isShowing());

        // choosing another category loads its channels
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> epg.getEpgData().getChannelCount() == 2 && epg.isShowing());

        // a category without channels: toast, then the drawer comes back
        TvCategory empty = new TvCategory();
        empty.setId(77);
        // Called directly with a category built in the test, bypassing the drawer.
        activity.onSelected(empty);
        waitFor(() -> "Failed to load EPG events. Please try another category.".equals(ShadowToast.getTextOfLatestToast()));
        settle(1);
        // Fifty steps of 20 ms give the drawer one second to slide.
        for (int i = 0; i < 50; i++) {
            // the drawer slides only when asked to computeScroll, as a draw would
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.drawerLayout.computeScroll();
        }
        // After the failure, the category drawer is open over the list and the guide stays hidden.
        assertTrue(activity.drawerLayout.isDrawerOpen(list));
        assertFalse(epg.isShowing());
    }
}
