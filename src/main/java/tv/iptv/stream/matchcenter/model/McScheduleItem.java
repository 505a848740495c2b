/*
 * Turns schedule JSON into events with start and end times, a formatted time range, a
 * human-readable status line and a map of stream names to ids, and exposes them as playable items
 * through IStreamable. fromJsonArray parses each object through fromJson, drops events that have
 * already ended unless asked to keep them, and orders the rest by start time. Times are parsed as
 * UTC but printed in the device's default zone. The status text is computed once at parse time.
 */
package tv.iptv.stream.matchcenter.model;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

import tv.iptv.stream.api.VadersAPI;
import tv.iptv.stream.core.IStreamable;
import tv.iptv.stream.core.VaderModel;

public class McScheduleItem extends VaderModel implements IStreamable {
    /**
     * Uses a twelve-hour clock in the default zone, so an event starting at 19:30 UTC shows as
     * "07:30 PM" on a device set to UTC.
     */
    private static DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("hh:mm a").withZone(DateTimeZone.getDefault());
    /**
     * Parses ISO-8601 strings; the resulting DateTimes are in UTC whatever offset the text
     * carried.
     */
    private static DateTimeFormatter isoFormatter = ISODateTimeFormat.dateTimeParser().withZone(DateTimeZone.UTC);

    private DateTime startTime;
    private DateTime endTime;
    private String timeRange;
    private String categoryName;
    private String title;
    private String status;
    /**
     * Maps stream name to stream id; because it is keyed by name, two streams with the same name
     * keep only the last id read.
     */
    private Map<String, Integer> streams;

    /**
     * An item is kept only if endComparedToNow exceeds -2.16E07, which compareTo's -1, 0 or 1
     * always does. Items whose end is already past are kept only when showPreviousItems is true.
     * The result is sorted by start time.
     */
    public static List<McScheduleItem> fromJsonArray(JSONArray json, boolean showPreviousItems) {
        List<McScheduleItem> result = new LinkedList<>();
        // One instant is used for the whole batch, so every item is filtered against the same
        // moment.
        DateTime now = new DateTime();
        try {
            McScheduleItem item;
            for (int i = 0; i < json.length(); i++) {
                // fromJson returns null for a malformed object, which is skipped.
                item = McScheduleItem.fromJson(json.getJSONObject(i));
                if (item == null) continue;
                long endComparedToNow = item.getEndTime().compareTo(now);
                if (endComparedToNow > -2.16E07 && (showPreviousItems || !item.getEndTime().isBefore(now))) {
                    result.add(item);
                }
            }

            Collections.sort(result, new McScheduleItemComparator());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("McScheduleItem", "An error occurred while parsing MC Schedules items.");
            // Any failure, such as a non-object entry, drops the whole batch in favour of an empty
            // immutable list.
            result = Collections.emptyList();
        }

        return result;
    }

    public static McScheduleItem fromJson(JSONObject json) {
        McScheduleItem item;
        try {
            item = new McScheduleItem();
            DateTime startTime = isoFormatter.parseDateTime(json.getString("startTime"));
            DateTime endTime = isoFormatter.parseDateTime(json.getString("endTime"));
            item.setStartTime(startTime);
            item.setEndTime(endTime);
            item.setTimeRange(startTime.toString(timeFormatter) + " - " + endTime.toString(timeFormatter));
            item.setTitle(json.getString("title"));
            item.setCategoryName(json.getJSONObject("category").getString("name"));

            try {
                // Each item reads the clock separately from the instant used in fromJsonArray.
                long now = DateTime.now(DateTimeZone.UTC).getMillis();

                // Integer division truncates toward zero, so an event starting in 59 seconds gives
                // 0 minutes and shows "LIVE NOW!".
                long diffInMinutes = (startTime.getMillis() - now) / (1000 * 60);
                long minutesToEnd = (endTime.getMillis() - now) / (1000 * 60);

                String prefix = "Starts in";
                String suffix = "";

                // Once the end has passed, the minutes since the end replace the minutes to the
                // start. For example, an end 30 minutes ago gives minutesToEnd of -30, so the
                // status reads "Ended 30 minutes ago".
                if (minutesToEnd < 0) {
                    diffInMinutes = Math.abs(minutesToEnd);
                    prefix = "Ended";
                    suffix = "ago";
                }

                // Hours round up: 90 minutes ahead gives ceil(1.5) = 2 and "Starts in 2 hours "
                // with a trailing space from the empty suffix. Exactly 60 minutes falls to the
                // minutes branch as "Starts in 60 minutes ".
                if (diffInMinutes > 60) {
                    item.setStatus(String.format("%s %s hours %s", prefix, (int)Math.abs(Math.ceil(diffInMinutes / 60.0)),  suffix));
                } else {
                    if (diffInMinutes > 0) {
                        item.setStatus(String.format("%s %s minutes %s", prefix, Math.abs(diffInMinutes), suffix));
                    } else {
                        // This is reached when the start is past or less than a minute away and
                        // the end is not yet a full minute past.
                        item.setStatus("LIVE NOW!");
                    }
                }
            } catch (Exception e) {
                Log.e("MC", "Parse error: ", e);
                // The item itself is still returned; only its status falls back.
                item.setStatus("LIVE NOW!");
            }

            Map<String, Integer> streams = new HashMap<>();
            // A missing "streams" array or a non-object entry throws into the outer catch, so the
            // whole item becomes null; an entry lacking a name or id is only logged and skipped.
            JSONArray streamsArray = json.getJSONArray("streams");
            JSONObject streamJson;
            for(int j = 0; j < streamsArray.length(); j++) {
                streamJson = streamsArray.getJSONObject(j);
                try {
                    streams.put(streamJson.getString("name"), streamJson.getInt("id"));
                } catch (Exception ex) {
                    Log.d("McScheduleItem", "Error in streams array for :" + json.toString());
                }
            }

            item.setStreams(streams);
        } catch (Exception e) {
            e.printStackTrace();
            item = null;
        }

        return item;
    }

    @Override
    public Object getStreamId() {
        return McCategory.getSportIconResource(this.getCategoryName());
    }

    @Override
    public String getStreamUrl(Context context) {
        // Uses the first id in the map's iteration order, which HashMap leaves unspecified when
        // there are several streams; the map must be non-empty or next() throws
        // NoSuchElementException.
        return VadersAPI.getLiveStreamUrl(context, this.getStreams().values().iterator().next());
    }

    @Override
    public String getStreamUrl(Context context, int streamId) {
        return VadersAPI.getLiveStreamUrl(context, streamId);
    }

    public void setTimeRange(String timeRange) {
        this.timeRange = timeRange;
    }

    public void setStreams(Map<String, Integer> streams) {
        this.streams = streams;
    }

    public void setStartTime(DateTime startTime) {
        this.startTime = startTime;
    }

    public DateTime getStartTime() {
        return this.startTime;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setEndTime(DateTime endTime) {
        this.endTime = endTime;
    }

    public DateTime getEndTime() {
        return this.endTime;
    }

    public String getTimeRange() {
        return this.timeRange;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCategoryName() {
        return this.categoryName;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatus() {
        return this.status;
    }

    public Map<String, Integer> getStreams() {
        return streams;
    }

    public String getDisplayName() {
        return this.getTitle();
    }


    /**
     * Unlike status, which is fixed when the item is parsed, this reads the clock on every call,
     * so the two can disagree for an item parsed earlier.
     */
    public boolean isLive() {
        DateTime now = DateTime.now(DateTimeZone.UTC);

        // StartTime can be <= to now
        boolean hasStarted = now.isEqual(startTime) || now.isAfter(startTime);

        // EndTime can be >=/after now
        boolean isWaitingToEnd = now.isEqual(endTime) || now.isBefore(endTime);

        return hasStarted && isWaitingToEnd;
    }

    private static class McScheduleItemComparator implements Comparator<McScheduleItem> {
        private DateTimeComparator comparator;

        public McScheduleItemComparator() {
            this.comparator = DateTimeComparator.getInstance();
        }

        @Override
        public int compare(McScheduleItem item1, McScheduleItem item2) {
            // Sorts ascending by start instant; Collections.sort is stable, so events with equal
            // starts keep their JSON order.
            return this.comparator.compare(item1.getStartTime(), item2.getStartTime());
        }
    }
}
