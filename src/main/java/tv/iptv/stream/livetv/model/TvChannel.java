/*
 * Builds channels from the channels answer. Each channel owns its programs and is linked to its
 * neighbours in the list, and it answers EPG questions by time: what airs now or at a given time,
 * and what starts on a day. Stream URLs come from the API class's live URL for the stream id. The
 * program list is the channel's own and is returned as is, so changes made by callers show in
 * every later lookup.
 */
package tv.iptv.stream.livetv.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.iptv.stream.api.VadersAPI;
import tv.iptv.stream.core.IStreamable;

/**
 * A live channel of a category with the programmes (EPG) that the channels endpoint sent for the
 * requested time window.
 */
public class TvChannel implements IStreamable {

    private int streamId;
    private String name;
    private String logoUrl;
    private int catchupDays;
    private List<TvProgram> programs = new ArrayList<>();

    /**
     * Neighbours in the list the channel was parsed with. Transient, so serializing one channel
     * does not pull the whole chain along; a deserialized copy has none.
     */
    private transient TvChannel previous;
    private transient TvChannel next;

    /**
     * Parses the channels answer, an array of channel objects, in the server's order and links
     * each channel to its neighbours (getPrevious/getNext).
     */
    public static List<TvChannel> fromJsonArray(JSONArray array) throws JSONException {
        List<TvChannel> channels = new ArrayList<>();
        TvChannel previous = null;
        for (int i = 0; i < array.length(); i++) {
            TvChannel channel = fromJson(array.getJSONObject(i));
            // Links are set while walking in order, so the first channel has no previous and the
            // last has no next.
            channel.previous = previous;
            if (previous != null) {
                previous.next = channel;
            }
            previous = channel;
            channels.add(channel);
        }
        return channels;
    }

    /**
     * Reads one channel: "stream_id" and "name" are required; "stream_icon", "tv_archive_duration"
     * (catch-up days) and "programs" may be missing.
     */
    public static TvChannel fromJson(JSONObject json) throws JSONException {
        TvChannel channel = new TvChannel();
        channel.streamId = json.getInt("stream_id");
        channel.name = json.getString("name");
        // A missing icon becomes an empty string, which the guide's logo loader skips.
        channel.logoUrl = json.optString("stream_icon", "");
        channel.catchupDays = json.optInt("tv_archive_duration", 0);
        JSONArray programs = json.optJSONArray("programs");
        if (programs != null) {
            for (int i = 0; i < programs.length(); i++) {
                // Programs keep the server's order; the guide reads each list's first and last
                // entry as its time span, so that order matters there.
                channel.programs.add(TvProgram.fromJson(channel, programs.getJSONObject(i)));
            }
        }
        return channel;
    }

    @Override
    public Integer getStreamId() {
        return streamId;
    }

    /**
     * The live stream URL of this channel.
     */
    @Override
    public String getStreamUrl(Context context) {
        return VadersAPI.getLiveStreamUrl(context, streamId);
    }

    @Override
    public String getStreamUrl(Context context, int streamId) {
        // Gives the live URL of the given stream id, not of this channel.
        return VadersAPI.getLiveStreamUrl(context, streamId);
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    /**
     * Days of catch-up (timeshift) the server keeps for this channel; 0 means none.
     */
    public int getCatchupDays() {
        return catchupDays;
    }

    public List<TvProgram> getPrograms() {
        return programs;
    }

    /**
     * The programme on air now, or null when the EPG has none.
     */
    public TvProgram getCurrentProgram() {
        // Programs hold UTC instants, and Interval.contains compares instants, so the zone of now
        // does not change the result.
        return getProgramAt(DateTime.now(DateTimeZone.UTC));
    }

    /**
     * The first programme whose [start, end) range holds the given time, or null.
     */
    public TvProgram getProgramAt(DateTime time) {
        // A linear scan; with overlapping entries, the earlier one in the list wins.
        for (TvProgram program : programs) {
            if (program.getTimeRange().contains(time)) {
                return program;
            }
        }
        return null;
    }

    public int indexOfProgram(TvProgram program) {
        return programs.indexOf(program);
    }

    /**
     * The programmes that start on the day beginning at the given date (in the date's zone), in
     * EPG order.
     */
    public List<TvProgram> getProgramsForDate(DateTime date) {
        // The day bounds follow the given date's zone. For a date in a zone at UTC+2, the day runs
        // from 22:00 UTC of the day before to 22:00 UTC. Start instants are compared against these
        // bounds, so a program counts on the day it starts even if it runs past midnight.
        DateTime dayStart = date.withTimeAtStartOfDay();
        DateTime dayEnd = dayStart.plusDays(1);
        List<TvProgram> result = new ArrayList<>();
        for (TvProgram program : programs) {
            DateTime start = program.getUtcStart();
            if (!start.isBefore(dayStart) && start.isBefore(dayEnd)) {
                result.add(program);
            }
        }
        return result;
    }

    public TvChannel getPrevious() {
        return previous;
    }

    public TvChannel getNext() {
        return next;
    }
}
