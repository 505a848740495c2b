/*
 * Builds the request URLs for the streaming service's API and stream hosts. Almost every builder
 * first creates a fresh UserManager from the given Context and reads the stored username and
 * password from default shared preferences. It URL-encodes them with Uri.encode and places them in
 * a path or query string. getVodUserUrl instead takes the credentials as arguments, so they can be
 * checked before they are stored. The static date formatters are shared by all calls and fix the
 * time formats used by the schedule and timeshift URLs.
 */
package tv.iptv.stream.api;

import android.content.Context;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import tv.iptv.stream.auth.UserManager;

public class VadersAPI {

    /**
     * Formats plain calendar days; the static block below sets it to UTC, so the schedule window
     * does not move with the device time zone.
     */
    private static SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    static {
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Timeshift start format is the date, a colon, the hour without a leading zero, a dash and
     * two-digit minutes, so a 9:05 start ends in :9-05.
     */
    private static DateTimeFormatter timeshiftFormatter = DateTimeFormat.forPattern("yyyy-MM-dd:H-mm");

    public static String getSubmitLogUrl() {
        return "http://streamsvc.example/submitLog";
    }

    public static String getCategoriesUrl(Context context) {
        UserManager userManager = createUserManager(context);
        return String.format("http://api.streamsvc.example/epg/categories?username=%s&password=%s", Uri.encode(userManager.getUsername()), Uri.encode(userManager.getPassword()));
    }

    public static String getLiveStreamUrl(Context context, int id) {
        UserManager userManager = createUserManager(context);
        // The stream id becomes the last path segment with .ts added, so id 42 ends the path in
        // /42.ts.
        String url = String.format("http://streamsvc.example/live/%s/%s/%d", Uri.encode(userManager.getUsername()), Uri.encode(userManager.getPassword()), id) + ".ts";
        return url;
    }

    public static String getMovieStreamUrl(Context context, int id, String containerExtension) {
        UserManager userManager = createUserManager(context);
        // containerExtension is inserted after the dot exactly as given, so id 7 with mkv gives
        // /7.mkv.
        String url = String.format("http://streamsvc.example/movie/%s/%s/%d.%s", Uri.encode(userManager.getUsername()), Uri.encode(userManager.getPassword()), id, containerExtension);
        return url;
    }

    /**
     * A null start or end falls back to four hours before or after now in UTC, which gives an
     * eight-hour EPG window. Both bounds are formatted as yyyyMMddHHmmss in the DateTime's own
     * zone, so a caller that passes non-UTC values puts its local times in the URL.
     */
    public static String getEpgChannelsUrl(Context context, int categoryId, DateTime start, DateTime end) {
        UserManager userManager = createUserManager(context);
        if (start == null) {
            start = DateTime.now(DateTimeZone.UTC).minusHours(4);
        }
        if (end == null) {
            end = DateTime.now(DateTimeZone.UTC).plusHours(4);
        }

        String url;

        // The sort_channels preference, true when unset, decides whether sort=asc is appended;
        // both templates take the same five arguments.
        if (userManager.getBooleanPreference("sort_channels", true)) {
            url = "http://api.streamsvc.example/epg/channels?username=%s&password=%s&action=get_live_streams&category_id=%d&start=%s&end=%s&sort=asc";
        } else {
            url = "http://api.streamsvc.example/epg/channels?username=%s&password=%s&action=get_live_streams&category_id=%d&start=%s&end=%s";
        }
        return String.format(url, Uri.encode(userManager.getUsername()), Uri.encode(userManager.getPassword()), categoryId, start.toString("yyyyMMddHHmmss"), end.toString("yyyyMMddHHmmss"));
    }

    public static String getVodTvStreamUrl(Context context, String name) {
        UserManager userManager = createUserManager(context);
        return String.format("http://api.streamsvc.example/vod/streams/tv/%s?username=%s&password=%s", name, Uri.encode(userManager.getUsername()), Uri.encode(userManager.getPassword()));
    }

    /**
     * Both bounds are converted to UTC first, so the start time in the path is UTC whatever zone
     * the caller used. The duration is in whole minutes by integer division: a start of 20:00 and
     * an end of 21:30 give 5,400,000 ms / 60000 = 90, and a 90.5-minute span also gives 90.
     */
    public static String getTimeshiftUrl(Context context, DateTime start, DateTime end, int id) {
        UserManager userManager = createUserManager(context);
        start = start.withZone(DateTimeZone.UTC);
        end = end.withZone(DateTimeZone.UTC);

        // Path: user / password / duration in minutes / start time / stream id + ".m3u8"
        return String.format("http://streamsvc.example/timeshift/%s/%s/%s/%s/%s",
                Uri.encode(userManager.getUsername()),
                Uri.encode(userManager.getPassword()),
                (end.getMillis() - start.getMillis()) / 60000L,
                start.toString(timeshiftFormatter),
                String.format("%s.m3u8", id)
        );
    }

    /**
     * Takes the credentials directly rather than from preferences, so it works before anything is
     * stored, as during login.
     */
    public static String getVodUserUrl(String username, String password) {
        return String.format("http://api.streamsvc.example/vod/user?username=%s&password=%s", Uri.encode(username), Uri.encode(password));
    }

    public static String getMcCategoriesUrl(Context context) {
        UserManager userManager = createUserManager(context);
        return String.format("http://api.streamsvc.example/mc/categories?username=%s&password=%s", Uri.encode(userManager.getUsername()), Uri.encode(userManager.getPassword()));
    }

    /**
     * start is today's UTC date at midnight and end is the UTC date one day from now, so the
     * window covers today and tomorrow by date. A categoryId of -1 leaves out the category
     * parameter and asks for all categories.
     */
    public static String getMcScheduleUrl(Context context, int categoryId) {
        UserManager userManager = createUserManager(context);

        String start = utcDateFormat.format(DateTime.now(DateTimeZone.UTC).withTimeAtStartOfDay().toDate());
        String end = utcDateFormat.format(DateTime.now(DateTimeZone.UTC).plusDays(1).toDate());
        String params = "";
        if (categoryId != -1) {
            params = "&category=" + categoryId;
        }

        return String.format("http://api.streamsvc.example/mc/schedule?username=%s&password=%s&start=%s&end=%s%s", Uri.encode(userManager.getUsername()), Uri.encode(userManager.getPassword()), start, end, params);
    }

    public static String getServerChangeUrl(Context context, String server) {
        UserManager userManager = createUserManager(context);
        return String.format("http://streamsvc.example/vapi?action=serverChange&username=%s&password=%s&serverIp=%s", Uri.encode(userManager.getUsername()), Uri.encode(userManager.getPassword()), server);
    }

    public static String getRecentStreamsUrl(Context context) {
        UserManager userManager = createUserManager(context);
        return String.format("http://api.streamsvc.example/vod/streams/recent?username=%s&password=%s", Uri.encode(userManager.getUsername()), Uri.encode(userManager.getPassword()));
    }

    public static String getTvShowsUrl(Context context) {
        UserManager userManager = createUserManager(context);
        // pageSize=10000 asks for the list in one page, sorted by show name in ascending order.
        return String.format("http://api.streamsvc.example/vod/streams/tv?sortField=showName&ascending=true&username=%s&password=%s&pageSize=10000", Uri.encode(userManager.getUsername()), Uri.encode(userManager.getPassword()));
    }

    public static String getMovieStreamsUrl(Context context) {
        UserManager userManager = createUserManager(context);
        return String.format("http://api.streamsvc.example/vod/streams/movie?username=%s&password=%s&pageSize=10000", Uri.encode(userManager.getUsername()), Uri.encode(userManager.getPassword()));
    }

    public static String getVodGenresUrl(Context context) {
        UserManager userManager = createUserManager(context);
        return String.format("http://api.streamsvc.example/vod/genres?username=%s&password=%s", Uri.encode(userManager.getUsername()), Uri.encode(userManager.getPassword()));
    }

    public static String getServersUrl(Context context) {
        UserManager userManager = createUserManager(context);
        return String.format("http://streamsvc.example/vapi?action=getServers&username=%s&password=%s", Uri.encode(userManager.getUsername()), Uri.encode(userManager.getPassword()));
    }

    public static String getUserServerUrl(Context context) {
        UserManager userManager = createUserManager(context);
        return String.format("http://streamsvc.example/vapi?action=getUserServer&username=%s&password=%s", Uri.encode(userManager.getUsername()), Uri.encode(userManager.getPassword()));
    }

    public static String getUserPreferencesUrl(Context context) {
        UserManager userManager = createUserManager(context);
        return String.format("http://api.streamsvc.example/user/preferences?username=%s&password=%s", Uri.encode(userManager.getUsername()), Uri.encode(userManager.getPassword()));
    }

    public static String getBouquetsUrl(Context context) {
        UserManager userManager = createUserManager(context);
        return String.format("http://api.streamsvc.example/xc/bouquets?username=%s&password=%s", Uri.encode(userManager.getUsername()), Uri.encode(userManager.getPassword()));
    }

    /**
     * Builds a new UserManager on every call and caches nothing, so each URL reflects the
     * credentials stored at that moment.
     */
    private static UserManager createUserManager(Context context) {
        UserManager userManager = new UserManager(context);
        return userManager;
    }
}
