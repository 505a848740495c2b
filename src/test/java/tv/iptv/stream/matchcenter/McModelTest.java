/*
 * Parses match center categories and schedule events from JSON, then checks the derived values.
 * These are the added All category and sorting by name, sport icons, status texts relative to now,
 * stream maps, the filter on ended events and the live flag. event builds each event relative to
 * the current time, so each check holds whenever it runs. The array parsers skip malformed
 * entries, while a single event without streams parses to null.
 */
package tv.iptv.stream.matchcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import tv.iptv.stream.AppTestCase;
import tv.iptv.stream.R;
import tv.iptv.stream.matchcenter.model.McCategory;
import tv.iptv.stream.matchcenter.model.McScheduleItem;

public class McModelTest extends AppTestCase {

    /**
     * Joda is initialised from the test context before every test, since event and the model work
     * with Joda times.
     */
    @Before
    public void initJoda() {
        JodaTimeAndroid.init(context());
    }

    /** An event starting and ending the given seconds from now. */
    private static JSONObject event(String title, long startSeconds, long endSeconds) throws Exception {
        DateTime now = DateTime.now(DateTimeZone.UTC);
        // Times are ISO strings in UTC, and the second stream has no id, which the parser must
        // skip.
        return new JSONObject().put("title", title)
                .put("startTime", now.plusSeconds((int) startSeconds).toString())
                .put("endTime", now.plusSeconds((int) endSeconds).toString())
                .put("category", new JSONObject().put("name", "NHL"))
                .put("streams", new JSONArray().put(new JSONObject().put("name", "A").put("id", 1)).put(new JSONObject().put("name", "broken")));
    }

    private static String status(long startSeconds, long endSeconds) throws Exception {
        return McScheduleItem.fromJson(event("x", startSeconds, endSeconds)).getStatus();
    }

    @Test
    public void categoriesAndIcons() throws Exception {
        // The server's all category keeps id 3 next to the added All with id -1; sorting by name
        // puts upper case first, giving All, Alpha, Zeta, all.
        List<McCategory> categories = McCategory.fromJsonArray(new JSONArray(
                "[{id:3,name:'all',logo:'',provider:'p'},{id:2,name:'Zeta',logo:'',provider:'p'},{id:1,name:'Alpha',logo:'',provider:'p'}]"));
        // "All" (id -1) is sorted with the rest, case-sensitively
        assertEquals(4, categories.size());
        assertEquals("All", categories.get(0).getName());
        assertEquals(-1, categories.get(0).getCategoryId());
        assertEquals("Alpha", categories.get(1).getName());
        assertEquals("Zeta", categories.get(2).getName());
        assertEquals(3, categories.get(3).getCategoryId());
        // a malformed object is skipped; "All" and the rest stay
        categories = McCategory.fromJsonArray(new JSONArray("[{id:1,name:'A',logo:''},{id:2,name:'B',logo:'',provider:'p'}]"));
        assertEquals(2, categories.size());
        assertEquals("B", categories.get(1).getName());

        assertEquals(R.drawable.ic_basketball, McCategory.getSportIconResource("NBA"));
        assertEquals(R.drawable.ic_racing, McCategory.getSportIconResource("Formula 1"));
        assertEquals(R.drawable.ic_sport_default, McCategory.getSportIconResource("Darts"));
    }

    @Test
    public void statusTexts() throws Exception {
        // A start 90.5 minutes away reads as 2 hours, and one 10.5 minutes away as 10 minutes. The
        // 30 extra seconds keep each offset clear of a whole minute while the test runs, and the
        // trailing space is part of the expected text.
        assertEquals("Starts in 2 hours ", status(90 * 60 + 30, 200 * 60));
        assertEquals("Starts in 10 minutes ", status(10 * 60 + 30, 200 * 60));
        assertEquals("LIVE NOW!", status(-600, 20));
        // An end 125.5 minutes ago reads as 3 hours, and one 5.5 minutes ago as 5 minutes.
        assertEquals("Ended 3 hours ago", status(-300 * 60, -125 * 60 - 30));
        assertEquals("Ended 5 minutes ago", status(-300 * 60, -5 * 60 - 30));

        // a stream without an id is skipped; no streams at all drops the item
        McScheduleItem item = McScheduleItem.fromJson(event("x", 0, 60));
        assertEquals(1, item.getStreams().size());
        // Streams map each stream name to its id.
        assertEquals(1, (int) item.getStreams().get("A"));
        JSONObject noStreams = event("x", 0, 60);
        noStreams.remove("streams");
        assertNull(McScheduleItem.fromJson(noStreams));
    }

    @Test
    public void endedEventsFilterAndOrder() throws Exception {
        JSONArray events = new JSONArray().put(event("later", 3600, 7200)).put(event("ended", -7200, -3600))
                .put(event("live", -60, 3600)).put(event("long ago", -90000, -86400));
        // Items are ordered by start time whatever the input order: long ago, ended, live, later.
        List<McScheduleItem> all = McScheduleItem.fromJsonArray(events, true);
        assertEquals(4, all.size());
        assertEquals("long ago", all.get(0).getTitle());
        assertEquals("later", all.get(3).getTitle());
        // With ended events hidden, only live and later remain, in that order.
        List<McScheduleItem> current = McScheduleItem.fromJsonArray(events, false);
        assertEquals(2, current.size());
        assertEquals("live", current.get(0).getTitle());
        // a malformed event is skipped; the rest stay
        assertEquals(4, McScheduleItem.fromJsonArray(events.put(new JSONObject()), true).size());
    }

    @Test
    public void isLive() throws Exception {
        assertTrue(McScheduleItem.fromJson(event("x", -60, 60)).isLive());
        assertFalse(McScheduleItem.fromJson(event("x", 60, 120)).isLive());
        assertFalse(McScheduleItem.fromJson(event("x", -120, -60)).isLive());
    }
}
