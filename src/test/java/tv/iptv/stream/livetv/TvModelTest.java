/*
 * Parses live TV JSON into channels, categories and bouquets, then checks what the models derive
 * from it. It covers defaults for absent fields, the links between neighbouring channels, which
 * programme covers a given instant, the live and upcoming flags, and the programmes that start on
 * a given date. Programme times come from program as epoch seconds relative to the current time,
 * so the checks hold whenever the test runs. A missing required key must throw JSONException.
 */
package tv.iptv.stream.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import tv.iptv.stream.AppTestCase;
import tv.iptv.stream.livetv.model.Bouquet;
import tv.iptv.stream.livetv.model.TvCategory;
import tv.iptv.stream.livetv.model.TvChannel;
import tv.iptv.stream.livetv.model.TvProgram;

public class TvModelTest extends AppTestCase {

    /**
     * Builds one programme object whose stop is start plus the given minutes; both bounds are cut
     * to whole seconds by dividing the milliseconds by 1000.
     */
    private static String program(String title, DateTime start, int minutes) {
        return String.format("{\"title\": \"%s\", \"start_timestamp\": %d, \"stop_timestamp\": %d}",
                title, start.getMillis() / 1000, start.plusMinutes(minutes).getMillis() / 1000);
    }

    @Test
    public void channelsAndProgrammes() throws Exception {
        // Milliseconds are zeroed so that instants such as now plus one hour equal the parsed
        // programme bounds exactly, which the boundary checks below rely on.
        DateTime now = DateTime.now(DateTimeZone.UTC).withMillisOfSecond(0);
        // The first channel gets programmes from now-3h to now-1h, now-1h to now+1h and now+1h to
        // now+2h; the second channel has no icon, no archive duration and no programmes.
        List<TvChannel> channels = TvChannel.fromJsonArray(new JSONArray("[{\"stream_id\": 101, \"name\": \"ESPN\","
                + " \"stream_icon\": \"http://logo\", \"tv_archive_duration\": 7, \"programs\": ["
                + program("Past", now.minusHours(3), 120) + "," + program("Live", now.minusHours(1), 120) + ","
                + program("Next", now.plusHours(1), 60) + "]}, {\"stream_id\": 102, \"name\": \"TSN\"}]"));

        TvChannel espn = channels.get(0);
        TvChannel tsn = channels.get(1);
        assertEquals(Integer.valueOf(101), espn.getStreamId());
        assertEquals("http://logo", espn.getLogoUrl());
        assertEquals(7, espn.getCatchupDays());
        // Absent stream_icon and tv_archive_duration read as the empty string and zero.
        assertEquals("", tsn.getLogoUrl());
        assertEquals(0, tsn.getCatchupDays());
        // Channels are linked in list order, and the two ends of the list have no neighbour.
        assertSame(tsn, espn.getNext());
        assertSame(espn, tsn.getPrevious());
        assertNull(espn.getPrevious());
        assertNull(tsn.getNext());

        // current programme, programme at a time (end excluded), live and upcoming
        TvProgram past = espn.getPrograms().get(0);
        TvProgram live = espn.getPrograms().get(1);
        TvProgram next = espn.getPrograms().get(2);
        assertSame(espn, live.getChannel());
        assertSame(live, espn.getCurrentProgram());
        assertNull(tsn.getCurrentProgram());
        assertSame(past, espn.getProgramAt(now.minusHours(2)));
        // At now+1h the live programme stops and the next one starts; because the end is excluded,
        // the next one is found. At now+2h the next one stops and nothing starts, so the result is
        // null.
        assertSame(next, espn.getProgramAt(now.plusHours(1)));
        assertNull(espn.getProgramAt(now.plusHours(2)));
        assertTrue(live.isLive());
        assertFalse(past.isLive() || next.isLive() || past.isUpcoming() || live.isUpcoming());
        assertTrue(next.isUpcoming());

        // a channel without stream_id is refused
        try {
            TvChannel.fromJsonArray(new JSONArray("[{\"name\": \"x\"}]"));
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void programmesOfADate() throws Exception {
        DateTime day = new DateTime(2024, 3, 10, 0, 0, DateTimeZone.UTC);
        // Late runs from 23:30 the day before to 00:30, Night from 23:30 to 00:30 the day after,
        // and Tomorrow starts exactly at the next midnight.
        TvChannel channel = TvChannel.fromJsonArray(new JSONArray("[{\"stream_id\": 1, \"name\": \"A\", \"programs\": ["
                + program("Late", day.minusMinutes(30), 60) + "," + program("Morning", day.plusHours(8), 60) + ","
                + program("Night", day.plusHours(23).plusMinutes(30), 60) + "," + program("Tomorrow", day.plusDays(1), 60)
                + "]}]")).get(0);
        List<TvProgram> programs = channel.getProgramsForDate(day);
        // Only Morning and Night are kept, so a programme belongs to the date it starts on, from
        // midnight up to but not including the next midnight.
        assertEquals(2, programs.size());
        assertEquals("Morning", programs.get(0).getTitle());
        assertEquals("Night", programs.get(1).getTitle());
    }

    @Test
    public void categories() throws Exception {
        List<TvCategory> categories = TvCategory.fromJson(new JSONObject("{\"categories\": [{\"id\": 9, \"name\": \"Sports\"}, {\"id\": 3, \"name\": \"News\"}]}"));
        assertEquals(2, categories.size());
        assertEquals(9, categories.get(0).getId());
        assertEquals("News", categories.get(1).getName());
        try {
            // An object without a categories array is refused.
            TvCategory.fromJson(new JSONObject("{\"error\": \"busy\"}"));
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void aBouquetWithoutNameIsSkipped() throws Exception {
        List<Bouquet> bouquets = Bouquet.fromJsonArray(new JSONArray("[{\"id\": 2, \"name\": \"News\", \"streams\": [1]}, {\"id\": 4, \"streams\": [2]}]"));
        assertEquals(1, bouquets.size());
        assertEquals("News", bouquets.get(0).getName());
    }
}
