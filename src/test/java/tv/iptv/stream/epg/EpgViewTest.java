/*
 * Tests the EPG view and its EPGData model without an activity: lookups with indexes out of range,
 * selection through refresh, D-pad keys and previous/next channel, the click and load listeners,
 * and saving the selected programme through a real Parcel. channels() builds two channels from
 * JSON anchored to the current second, so which programme is live depends on the time at the call.
 * Each test builds fresh data, and the view tests call JodaTimeAndroid.init before the view uses
 * any time.
 */
package tv.iptv.stream.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.danlew.android.joda.JodaTimeAndroid;

import org.json.JSONArray;
import org.junit.Test;

import tv.iptv.stream.AppTestCase;
import tv.iptv.stream.epg.activity.EPG;
import tv.iptv.stream.epg.activity.listener.OnEPGLoaded;
import tv.iptv.stream.epg.activity.model.EPGData;
import tv.iptv.stream.livetv.model.TvChannel;
import tv.iptv.stream.livetv.model.TvProgram;

public class EpgViewTest extends AppTestCase {

    /** Channel A: past, live, next (hour marks from now); channel B: one until +30 min, one after. */
    private static List<TvChannel> channels() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        long h = 3600;
        String json = "[{stream_id:1,name:'A',programs:["
                + "{title:'a1',start_timestamp:" + (now - 2 * h) + ",stop_timestamp:" + (now - h) + "},"
                + "{title:'a2',start_timestamp:" + (now - h) + ",stop_timestamp:" + (now + h) + "},"
                + "{title:'a3',start_timestamp:" + (now + h) + ",stop_timestamp:" + (now + 2 * h) + "}]},"
                + "{stream_id:2,name:'B',programs:["
                + "{title:'b1',start_timestamp:" + (now - 2 * h) + ",stop_timestamp:" + (now + h / 2) + "},"
                + "{title:'b2',start_timestamp:" + (now + h / 2) + ",stop_timestamp:" + (now + 2 * h) + "}]}]";
        return TvChannel.fromJsonArray(new JSONArray(json));
    }

    private static EPGData data(List<TvChannel> channels) {
        // A LinkedHashMap keeps insertion order, so each channel's index in EPGData follows its
        // position in the list.
        LinkedHashMap<TvChannel, List<TvProgram>> map = new LinkedHashMap<>();
        for (TvChannel channel : channels) {
            map.put(channel, channel.getPrograms());
        }
        return new EPGData(map);
    }

    private static KeyEvent down(int keyCode) {
        return new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
    }

    @Test
    public void dataLookups() throws Exception {
        List<TvChannel> channels = channels();
        EPGData data = data(channels);
        assertEquals(1, data.indexOfChannel(channels.get(1)));
        // A channel from a fresh parse of the same JSON is not found, giving -1.
        assertEquals(-1, data.indexOfChannel(channels().get(1)));
        assertEquals("b2", data.getProgram(1, 1).getTitle());
        // A channel index of 2, a programme index of 2 on channel B, and -1 are all out of range,
        // and each gives null rather than throwing.
        assertNull(data.getProgram(2, 0));
        assertNull(data.getProgram(1, 2));
        assertNull(data.getProgram(0, -1));
        assertNull(data.getPrograms(2));
        assertTrue(data.hasChannels());
        // An empty map has no channels.
        assertFalse(new EPGData(new LinkedHashMap<TvChannel, List<TvProgram>>()).hasChannels());
    }

    @Test
    public void selectionAndChannels() throws Exception {
        JodaTimeAndroid.init(context());
        List<TvChannel> channels = channels();
        EPG epg = new EPG(context());
        TextView title = new TextView(context());
        TextView time = new TextView(context());
        // The text views are given to the view only so the test can observe which programme is
        // selected.
        epg.setCurrentEventTextView(title);
        epg.setCurrentEventTimeTextView(time);
        final List<String> events = new ArrayList<>();
        epg.setLoadedListener(new OnEPGLoaded() {
            public void onLoaded() {
                events.add("loaded");
            }

            public void onLoadFailed() {
                events.add("failed");
            }
        });
        // The listener receives the channel index, the programme index and the programme, logged
        // as "channel/programme title".
        epg.setEPGClickListener((channel, program, tvProgram) -> events.add(channel + "/" + program + " " + tvProgram.getTitle()));

        // refresh selects what airs now on the first channel
        epg.setEPGData(data(channels));
        // refresh(null, true) selects whatever airs now on the first channel, which is a2.
        epg.refresh(null, true);
        assertEquals("a2", title.getText().toString());
        assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d [AP]M - \\d\\d:\\d\\d [AP]M"));

        // keys move along the row and down at the middle of the selection; Enter clicks
        epg.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, down(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("a3", title.getText().toString());
        // a3 is the last programme on its row, so a further right press is not handled and returns
        // false.
        assertFalse(epg.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, down(KeyEvent.KEYCODE_DPAD_RIGHT)));
        // Down from a3 looks at a3's midpoint, 1.5 h from now; on B that falls in b2, and Enter
        // then logs "1/1 b2".
        epg.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, down(KeyEvent.KEYCODE_DPAD_DOWN));
        epg.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, down(KeyEvent.KEYCODE_DPAD_CENTER));

        // previous/next channel select the programme on air, null past either end
        assertSame(channels.get(0), epg.previousChannel());
        assertEquals("a2", title.getText().toString());
        assertNull(epg.previousChannel());
        assertSame(channels.get(1), epg.nextChannel());
        assertEquals("b1", title.getText().toString());
        assertNull(epg.nextChannel());

        // Selects a1 directly even though it has ended.
        epg.selectProgram(channels.get(0).getPrograms().get(0), false);
        assertEquals("a1", title.getText().toString());

        // no programmes: the load fails
        epg.setEPGData(new EPGData(new LinkedHashMap<TvChannel, List<TvProgram>>()));
        epg.refresh(null, true);
        // Only one "loaded" appears, from the first refresh; a click is logged once, and the empty
        // data gives a single "failed".
        assertEquals("[loaded, 1/1 b2, failed]", events.toString());
    }

    @Test
    public void savedStateKeepsTheProgramThroughAParcel() throws Exception {
        JodaTimeAndroid.init(context());
        EPG epg = new EPG(context());
        // saveHierarchyState keys saved state by view id, and a view without an id saves nothing,
        // so both guides need the same id.
        epg.setId(1);
        epg.setEPGData(data(channels()));
        epg.refresh(null, true);
        // Moves the selection to a3, away from the live a2, so the restored selection can be told
        // apart from a default one.
        epg.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, down(KeyEvent.KEYCODE_DPAD_RIGHT));
        SparseArray<Parcelable> saved = new SparseArray<>();
        epg.saveHierarchyState(saved);

        Parcel parcel = Parcel.obtain();
        // Writing the state into a Parcel and reading it back replaces the in-memory object, so
        // the restore sees only what survived parcelling.
        parcel.writeParcelable(saved.get(1), 0);
        parcel.setDataPosition(0);
        saved.put(1, parcel.readParcelable(EPG.class.getClassLoader()));
        parcel.recycle();

        // a new guide with the programmes read again selects the saved one
        EPG recreated = new EPG(context());
        recreated.setId(1);
        TextView title = new TextView(context());
        recreated.setCurrentEventTextView(title);
        // The state is restored before any data exists; the saved programme is applied by the
        // refresh that follows setEPGData, giving a3 rather than the live a2.
        recreated.restoreHierarchyState(saved);
        recreated.setEPGData(data(channels()));
        recreated.refresh(null, true);
        assertEquals("a3", title.getText().toString());
    }
}
