/*
 * Holds one programme and its channel, parsed from seconds-since-epoch timestamps. From its UTC
 * start and end it derives the millisecond values the guide draws with, the live or upcoming
 * state, and the URL that plays it. equals and hashCode make a programme parsed again, or
 * restored, match the one in a channel's list, which is how the guide finds a selection again.
 */
package tv.iptv.stream.livetv.model;

import android.content.Context;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.json.JSONException;
import org.json.JSONObject;

import tv.iptv.stream.api.VadersAPI;
import tv.iptv.stream.core.IStreamable;

/**
 * One EPG entry of a channel. Times are kept in UTC; getStartTime/getEndTime give them in the
 * device's zone for display.
 */
public class TvProgram implements IStreamable {

    private TvChannel channel;
    private String title;
    private String description;
    private DateTime start;
    private DateTime end;

    /**
     * Reads "title", "description" (optional) and the UTC times "start_timestamp" and
     * "stop_timestamp" in seconds since the epoch.
     */
    public static TvProgram fromJson(TvChannel channel, JSONObject json) throws JSONException {
        TvProgram program = new TvProgram();
        program.channel = channel;
        program.title = json.getString("title");
        program.description = json.optString("description", "");
        // Seconds become milliseconds in long arithmetic: 3600 becomes 3,600,000, with no int
        // overflow for current timestamps.
        program.start = new DateTime(json.getLong("start_timestamp") * 1000L, DateTimeZone.UTC);
        program.end = new DateTime(json.getLong("stop_timestamp") * 1000L, DateTimeZone.UTC);
        return program;
    }

    public TvChannel getChannel() {
        return channel;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public DateTime getUtcStart() {
        return start;
    }

    public DateTime getStartTime() {
        return start.withZone(DateTimeZone.getDefault());
    }

    public DateTime getEndTime() {
        return end.withZone(DateTimeZone.getDefault());
    }

    public long getStartMillis() {
        return start.getMillis();
    }

    public long getEndMillis() {
        return end.getMillis();
    }

    public long getDurationMillis() {
        // Negative if the stop time is before the start.
        return end.getMillis() - start.getMillis();
    }

    /**
     * [start, end): the end instant already belongs to the next programme.
     */
    public Interval getTimeRange() {
        // Joda's Interval rejects an end before the start with an IllegalArgumentException.
        return new Interval(start, end);
    }

    /**
     * On air now.
     */
    public boolean isLive() {
        return getTimeRange().contains(DateTime.now(DateTimeZone.UTC));
    }

    /**
     * Starts later than now.
     */
    public boolean isUpcoming() {
        return start.isAfterNow();
    }

    /**
     * What plays this programme live: its channel.
     */
    /**
     * The same channel, title and times: a programme read again from the server, or restored from a
     * saved state, is found in the guide's lists.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TvProgram)) {
            return false;
        }
        TvProgram other = (TvProgram) o;
        // The stream id comes from the channel, so both programmes need a channel; the description
        // is not compared.
        return getStreamId().equals(other.getStreamId()) && title.equals(other.title)
                && getStartMillis() == other.getStartMillis() && getEndMillis() == other.getEndMillis();
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals compares, so equal programmes hash alike. The start is cut
        // to an int before the multiply, and any overflow just wraps.
        return (int) getStartMillis() * 31 + getStreamId();
    }

    public IStreamable getStreamable() {
        return channel;
    }

    @Override
    public Integer getStreamId() {
        return channel.getStreamId();
    }

    /**
     * The live URL of the channel while the programme is on air, else its timeshift URL.
     */
    @Override
    public String getStreamUrl(Context context) {
        // A programme not on air now, whether past or upcoming, takes the timeshift branch with
        // local-zone start and end.
        if (isLive()) {
            return channel.getStreamUrl(context);
        }
        return VadersAPI.getTimeshiftUrl(context, getStartTime(), getEndTime(), channel.getStreamId());
    }

    @Override
    public String getStreamUrl(Context context, int streamId) {
        return VadersAPI.getLiveStreamUrl(context, streamId);
    }
}
