/*
 * Drives the grid guide screen under Robolectric after signing in, checking the time header, the
 * channel rows, the card widths, the focus links, clicks, keys, the category picker and error
 * handling. openGuide builds the activity step by step so that apv_horizontal can be checked
 * between create and start, then waits for four rows and lets the main looper run. The tests read
 * private fields and call private methods through ReflectionHelpers, so renaming channels,
 * slotWidth, startTime, endTime, timeToX, programWidth or findProgramView breaks them. The main
 * looper's clock moves only inside settle and waitFor, so every key or click whose effect is
 * posted is followed by a settle.
 */
package tv.iptv.stream.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import tv.iptv.stream.AppTestCase;
import tv.iptv.stream.R;
import tv.iptv.stream.auth.UserManager;
import tv.iptv.stream.epg.activity.EpgActivity2;
import tv.iptv.stream.livetv.model.TvChannel;
import tv.iptv.stream.livetv.model.TvProgram;

public class EpgActivity2Test extends AppTestCase {

    /**
     * Kept so that the end of tvGuide can read the activity again through controller.get() after
     * the category change, instead of the activity field.
     */
    private ActivityController<EpgActivity2> controller;
    private EpgActivity2 activity;
    private LinearLayout rows;

    /**
     * Advances the main looper's clock by whole seconds and runs every task that falls due in that
     * time; digit entry switches after 3 s, so callers that type digits pass 4.
     */
    static void settle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Returns the "streamable" argument of the fragment now in player_fragment_container; it
     * throws if nothing has played yet, so it is only called after a play. EpgActivityTest imports
     * it too.
     */
    static Object played(android.support.v4.app.FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.player_fragment_container)
                .getArguments().getSerializable("streamable");
    }

    /**
     * signIn must come first, since the activity asks for its data while it is being created.
     */
    private void openGuide() throws Exception {
        signIn();
        controller = Robolectric.buildActivity(EpgActivity2.class).create();
        activity = controller.get();
        // Checked between create and start, before any answer can have arrived.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.apv_horizontal).getVisibility());
        controller.start().resume().visible();
        rows = activity.findViewById(R.id.programsLinearLayout);
        // Four rows match the four channels the saved category returns; the settle afterwards runs
        // the focus and detail updates posted after layout.
        waitFor(() -> rows.getChildCount() == 4);
        settle(2);
    }

    /**
     * row is the channel's index in programsLinearLayout and index is the card's position in that
     * row; every card carries its TvProgram as its tag.
     */
    private View card(int row, int index) {
        return ((ViewGroup) rows.getChildAt(row)).getChildAt(index);
    }

    private boolean guideVisible() {
        return activity.findViewById(R.id.epg_panel).getVisibility() == View.VISIBLE;
    }

    /**
     * Calls the activity's onKeyDown directly, so views and dialogs never see the event and only
     * the activity's own key handling runs.
     */
    private void key(int keyCode) {
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void tvGuide() throws Exception {
        openGuide();
        // The private channel list, in the same order as the rows.
        List<TvChannel> channels = ReflectionHelpers.getField(activity, "channels");
        // Once the data has loaded, apv_horizontal is gone and the guide panel shows.
        assertEquals(View.GONE, activity.findViewById(R.id.apv_horizontal).getVisibility());
        assertTrue(guideVisible());

        // header: 30-minute slots
        LinearLayout header = activity.findViewById(R.id.time_header);
        // Parses the first two labels with the same pattern the header is expected to use;
        // consecutive labels must be 30 minutes apart, which is 1,800,000 ms.
        SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        long first = format.parse(((TextView) header.getChildAt(0)).getText().toString()).getTime();
        long second = format.parse(((TextView) header.getChildAt(1)).getText().toString()).getTime();
        assertEquals(30 * 60 * 1000, second - first);

        // channel rows: number, name; cards sized by duration
        ViewGroup channelRow = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.channeLinearLayout)).getChildAt(1);
        // Numbers come from the row position and are padded to three digits, so the second row
        // reads "002".
        assertEquals("002", ((TextView) channelRow.findViewById(R.id.chanNum)).getText().toString());
        assertEquals(channels.get(1).getName(), ((TextView) channelRow.findViewById(R.id.tv2)).getText().toString());
        assertTrue(((SimpleDraweeView) channelRow.findViewById(R.id.iv)).hasController());
        TvProgram program = (TvProgram) card(0, 0).getTag();
        int slot = activity.getResources().getDimensionPixelSize(R.dimen.epg_slot_width);
        // Width is the duration in minutes over 30, times the slot width, truncated to int; for
        // example a 60-minute programme with a 200 px slot gives 400 px.
        assertEquals((int) (program.getDurationMillis() / 60000f / 30 * slot), card(0, 0).getLayoutParams().width);
        assertEquals(program.getTitle(), ((TextView) card(0, 0).findViewById(R.id.program_name)).getText().toString());

        // focus shows the details
        View live = ReflectionHelpers.callInstanceMethod(activity, "findProgramView",
                ClassParameter.from(int.class, 0), ClassParameter.from(DateTime.class, DateTime.now()));
        // findProgramView(0, now) returns the card airing now on the first row, and that card must
        // hold focus after loading.
        assertTrue(live.hasFocus());
        TvProgram liveProgram = (TvProgram) live.getTag();
        assertEquals(liveProgram.getTitle(), ((TextView) activity.findViewById(R.id.program_title)).getText().toString());
        assertEquals(liveProgram.getDescription(), ((TextView) activity.findViewById(R.id.program_desc)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.program_time)).getText().toString()
                .matches("\\d\\d:\\d\\d [AP]M - \\d\\d:\\d\\d [AP]M"));

        // Back with nothing playing hides the guide
        activity.onBackPressed();
        // With nothing playing, Back only hides the panel, and E is needed to show it again before
        // the next click.
        settle(1);
        assertFalse(guideVisible());
        key(KeyEvent.KEYCODE_E);
        settle(1);

        // a past programme offers catch-up: Yes plays it, Watch Live plays the channel
        card(0, 0).performClick();
        // The first card of the first row has already ended, so a click opens a dialog instead of
        // playing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1);
        // assertSame proves the exact TvProgram object from the card's tag reaches the player.
        assertSame(program, played(activity));
        assertFalse(guideVisible());
        key(KeyEvent.KEYCODE_E);
        settle(1);
        assertTrue(guideVisible());
        card(0, 0).performClick();
        // The neutral button is Watch Live, which plays the channel rather than the programme.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle(1);
        assertSame(channels.get(0), played(activity));

        // a live programme plays at once and hides the guide
        key(KeyEvent.KEYCODE_E);
        settle(1);
        // The card airing now plays without any dialog.
        live.performClick();
        settle(1);
        assertSame(liveProgram, played(activity));
        assertFalse(guideVisible());
        // Back while playing brings the guide back
        activity.onBackPressed();
        settle(1);
        assertTrue(guideVisible());
        key(KeyEvent.KEYCODE_E);
        settle(1);

        // typed digits: guide hidden; 0 names no channel, so nothing else plays
        key(KeyEvent.KEYCODE_0);
        settle(4);
        assertSame(liveProgram, played(activity));
        // channel 9 (past the end: the last) plays after 3 s
        key(KeyEvent.KEYCODE_9);
        settle(4);
        assertSame(channels.get(3), played(activity));

        // C opens the categories; the choice is saved
        key(KeyEvent.KEYCODE_C);
        // The category picker is a support-library dialog, so it is fetched through ShadowDialog
        // and cast to that type; the catch-up dialog above is a framework AlertDialog.
        android.support.v7.app.AlertDialog categories = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, categories.getListView().getCount());
        // Choosing position 1 must store "3" under user_cat; the "9" passed as the default would
        // show if nothing had been saved.
        categories.getListView().performItemClick(null, 1, 0);
        settle(1);
        assertEquals("3", new UserManager(context()).getStringPreference("user_cat", "9"));
        // the recreated guide opens that category: its two channels
        LinearLayout newRows = controller.get().findViewById(R.id.programsLinearLayout);
        // The guide shown for category 3 has two rows.
        waitFor(() -> newRows.getChildCount() == 2);
    }

    @Test
    public void gridRules() throws Exception {
        openGuide();
        List<TvChannel> channels = ReflectionHelpers.getField(activity, "channels");
        // The slot width and the window's start are read from the live activity, so the expected
        // numbers follow whatever the layout produced.
        long slot = ReflectionHelpers.getField(activity, "slotWidth");
        DateTime start = ReflectionHelpers.getField(activity, "startTime");
        // 45 minutes past the start is one and a half slots; for example a 200 px slot gives x =
        // 300.
        int x = ReflectionHelpers.callInstanceMethod(activity, "timeToX",
                ClassParameter.from(DateTime.class, start.plusMinutes(45)));
        assertEquals((int) (1.5f * slot), x);

        // width is clipped at the end of the window
        TvProgram last = channels.get(0).getPrograms().get(channels.get(0).getPrograms().size() - 1);
        // The last programme may run past the window's end, so its width is measured from its
        // start to endTime rather than from its duration; for example 20 minutes before the end
        // with a 200 px slot gives 133.
        DateTime end = ReflectionHelpers.getField(activity, "endTime");
        long width = ReflectionHelpers.callInstanceMethod(activity, "programWidth", ClassParameter.from(TvProgram.class, last));
        assertEquals((long) ((end.getMillis() - last.getStartMillis()) / 60000f / 30 * slot), width);

        // focus neighbours: left/right along the row, up/down the card airing at the middle
        assertEquals(card(2, 0).getId(), card(2, 1).getNextFocusLeftId());
        assertEquals(card(2, 2).getId(), card(2, 1).getNextFocusRightId());
        TvProgram program = (TvProgram) card(2, 1).getTag();
        // Up and down go to whatever airs at the card's midpoint on the row above or below; for
        // example a 14:00 to 15:00 card looks for the programme airing at 14:30.
        DateTime middle = new DateTime(program.getStartMillis() + program.getDurationMillis() / 2);
        TvProgram above = channels.get(1).getProgramAt(middle);
        assertSame(above, activity.findViewById(card(2, 1).getNextFocusUpId()).getTag());
        TvProgram below = channels.get(3).getProgramAt(middle);
        assertSame(below, activity.findViewById(card(2, 1).getNextFocusDownId()).getTag());
        // the adjacent channel's first programme is a neighbour too
        assertSame(channels.get(2).getPrograms().get(0), card(2, 0).getTag());
        // A card's downward link is checked from the second row's first card.
        assertEquals(card(2, 0).getId(), card(1, 0).getNextFocusDownId());
    }

    @Test
    public void keysBeforeTheAnswers() throws Exception {
        // the categories answer is refused, so neither categories nor channels arrive
        signIn("iptv_demo", "wrong");
        // setup runs create, start, resume and visible at once; the answers are refused, so the
        // keys below arrive with no categories or channels.
        activity = Robolectric.buildActivity(EpgActivity2.class).setup().get();
        key(KeyEvent.KEYCODE_C);
        key(KeyEvent.KEYCODE_1);
        // Four seconds covers the digit delay; if no player fragment exists afterwards, nothing
        // was played.
        settle(4);
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.player_fragment_container));
    }

    @Test
    public void aGuideAnswerThatIsNotJson() throws Exception {
        signIn();
        // Only created, so the first request has been sent but no answer has been handled yet.
        activity = Robolectric.buildActivity(EpgActivity2.class).create().get();
        // the categories request is out; the guide's, sent once they arrive, is refused
        signIn("iptv_demo", "wrong");
        // The refused guide answer must end in a dialog titled "API Error", with apv_horizontal
        // hidden rather than left showing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("API Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.apv_horizontal).getVisibility());
    }
}
