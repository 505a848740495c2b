/*
 * Registers three prefix routes on the stream host. Each request goes through redirect, which
 * checks the path, the credentials and the id range. It then binds /hlsr/ on the account's host
 * and answers 302. hls rereads player-streams.json on every request and chooses the body from the
 * rest of the path. Ids listed in badFormat are sent to stream.ts. Timeshift minutes are capped at
 * timeshiftMaxMinutes. mediaPlaylist splits a length into segmentSeconds pieces: 130 seconds at 60
 * gives 60, 60 and 10.
 */
package tv.iptv.stream.stubserver;

/*
 * Part of the stand-in API server (see StubApiServer): stream URLs (live, movie, timeshift), HLS playlists and segments.
 *
 * The stream URLs of VadersAPI (credentials in the path) redirect to an HLS playlist under /hlsr/ on the
 * account's current server: the "server" kept in its state after a server change, else the one in users.json.
 * Live streams are media playlists of a window that moves with the clock, movies are master playlists (video
 * variants, audio and subtitle renditions, from stubs/data/player-streams.json), timeshifts are media playlists
 * as long as the requested duration. Segment lines start with /hlsr/; segments come from player-segment.ts and
 * player-subtitles.vtt. Wrong credentials answer 401, an unknown stream id 404.
 */

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.iptv.stream.stubserver.StubApiServer.Reply;
import tv.iptv.stream.stubserver.StubApiServer.Req;

class PlayerRoutes {
    private static final String PLAYLIST = "application/vnd.apple.mpegurl";
    private static final Pattern LIVE = Pattern.compile("/live/([^/]+)/([^/]+)/(-?\\d+)\\.ts");
    private static final Pattern MOVIE = Pattern.compile("/movie/([^/]+)/([^/]+)/(-?\\d+)\\.\\w+");
    private static final Pattern TIMESHIFT = Pattern.compile("/timeshift/([^/]+)/([^/]+)/(\\d+)/([^/]+)/(-?\\d+)\\.m3u8");
    private static final Pattern HLSR = Pattern.compile("/+hlsr/(live|movie|timeshift)/(-?\\d+)/(.*)");

    static void register(StubApiServer server) {
        server.routePrefix(StubApiServer.STREAM_HOST, "/live/", req -> redirect(server, req, LIVE, "live"));
        server.routePrefix(StubApiServer.STREAM_HOST, "/movie/", req -> redirect(server, req, MOVIE, "movie"));
        server.routePrefix(StubApiServer.STREAM_HOST, "/timeshift/", req -> redirect(server, req, TIMESHIFT, "timeshift"));
    }

    /** The /hlsr/ routes of a server host, added when a stream redirects there (the speed test's "//hlsr/..." downloads are AccountRoutes'). */
    private static void serveHlsOn(StubApiServer server, String host) {
        server.routePrefix(host, "/hlsr/", req -> hls(server, req));
    }

    private static Reply redirect(StubApiServer server, Req req, Pattern pattern, String kind) throws Exception {
        Matcher m = pattern.matcher(req.path);
        if (!m.matches()) {
            return Reply.text(404, "Not found");
        }
        JSONObject user = server.findUser(m.group(1), m.group(2));
        if (user == null) {
            return Reply.unauthorized();
        }
        JSONObject data = new JSONObject(server.readData("player-streams.json"));
        int id = Integer.parseInt(m.group(pattern == TIMESHIFT ? 5 : 3));
        if (!known(data, kind, id)) {
            return Reply.text(404, "Unknown stream " + id);
        }
        String host = server.stateOf(user).optString("server", "");
        if (host.isEmpty()) {
            host = user.getString("server");
        }
        serveHlsOn(server, host);
        String base = "http://" + host + "/hlsr/" + kind + "/" + id + "/";
        if (contains(data.getJSONArray("badFormat"), id)) {
            return Reply.redirect(base + "stream.ts");
        }
        switch (kind) {
            case "movie":
                return Reply.redirect(base + "master.m3u8");
            case "timeshift":
                return Reply.redirect(base + m.group(4) + "/" + m.group(3) + "/index.m3u8");
            default:
                return Reply.redirect(base + "index.m3u8");
        }
    }

    private static Reply hls(StubApiServer server, Req req) throws Exception {
        Matcher m = HLSR.matcher(req.path);
        JSONObject data = new JSONObject(server.readData("player-streams.json"));
        if (!m.matches() || !known(data, m.group(1), Integer.parseInt(m.group(2)))) {
            return Reply.text(404, "Not found");
        }
        String kind = m.group(1);
        String base = "/hlsr/" + kind + "/" + m.group(2) + "/";
        String rest = m.group(3);
        int segmentSeconds = data.getInt("segmentSeconds");
        if (rest.equals("stream.ts")) {
            return new Reply(200, "video/mp2t", server.readData("player-bad-format.bin"));
        } else if (rest.endsWith(".ts")) {
            return new Reply(200, "video/mp2t", server.readData("player-segment.ts").getBytes(StandardCharsets.UTF_8));
        } else if (rest.endsWith(".vtt")) {
            return new Reply(200, "text/vtt", server.readData("player-subtitles.vtt"));
        } else if (kind.equals("live") && rest.equals("index.m3u8")) {
            // A window of the latest segments: the media sequence grows with the clock.
            int window = data.getJSONObject("live").getInt("window");
            long first = System.currentTimeMillis() / 1000 / segmentSeconds - window + 1;
            StringBuilder playlist = header(segmentSeconds).append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
            for (long seq = first; seq < first + window; seq++) {
                playlist.append("#EXTINF:").append(segmentSeconds).append(".0,\n").append(base).append(seq).append(".ts\n");
            }
            return new Reply(200, PLAYLIST, playlist.toString());
        } else if (kind.equals("timeshift") && rest.endsWith("/index.m3u8")) {
            String[] parts = rest.split("/");
            long minutes = Math.min(Long.parseLong(parts[1]), data.getLong("timeshiftMaxMinutes"));
            return new Reply(200, PLAYLIST, mediaPlaylist(base + parts[0] + "/", minutes * 60, segmentSeconds, ".ts"));
        } else if (kind.equals("movie") && rest.equals("master.m3u8")) {
            return new Reply(200, PLAYLIST, masterPlaylist(data, base));
        } else if (kind.equals("movie") && rest.endsWith(".m3u8")) {
            JSONObject movie = data.getJSONObject("movie");
            long seconds = movie.getJSONObject("secondsById").optLong(m.group(2), movie.getLong("seconds"));
            String rendition = rest.substring(0, rest.length() - ".m3u8".length());
            return new Reply(200, PLAYLIST, mediaPlaylist(base + rendition + "/", seconds, segmentSeconds,
                    rendition.startsWith("subs-") ? ".vtt" : ".ts"));
        }
        return Reply.text(404, "Not found");
    }

    private static String masterPlaylist(JSONObject data, String base) throws JSONException {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n");
        JSONArray audio = data.getJSONArray("audio");
        for (int i = 0; i < audio.length(); i++) {
            playlist.append(media("AUDIO", "aud", audio.getJSONObject(i), base + "audio-"));
        }
        JSONArray subtitles = data.getJSONArray("subtitles");
        for (int i = 0; i < subtitles.length(); i++) {
            playlist.append(media("SUBTITLES", "subs", subtitles.getJSONObject(i), base + "subs-"));
        }
        JSONArray variants = data.getJSONArray("variants");
        for (int i = 0; i < variants.length(); i++) {
            JSONObject variant = variants.getJSONObject(i);
            playlist.append(String.format("#EXT-X-STREAM-INF:BANDWIDTH=%d,RESOLUTION=%s,FRAME-RATE=%s,AUDIO=\"aud\",SUBTITLES=\"subs\"\n%s%s.m3u8\n",
                    variant.getInt("bandwidth"), variant.getString("resolution"), variant.getString("frameRate"), base, variant.getString("name")));
        }
        return playlist.toString();
    }

    private static String media(String type, String group, JSONObject rendition, String uriPrefix) throws JSONException {
        return String.format("#EXT-X-MEDIA:TYPE=%s,GROUP-ID=\"%s\",LANGUAGE=\"%s\",NAME=\"%s\",DEFAULT=%s,URI=\"%s%s.m3u8\"\n",
                type, group, rendition.getString("language"), rendition.getString("name"),
                rendition.getBoolean("default") ? "YES" : "NO", uriPrefix, rendition.getString("language"));
    }

    /** A complete (#EXT-X-ENDLIST) playlist of the given length; the last segment holds the remainder. */
    private static String mediaPlaylist(String segmentBase, long seconds, int segmentSeconds, String extension) {
        StringBuilder playlist = header(segmentSeconds).append("#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (long i = 0, start = 0; start < seconds; i++, start += segmentSeconds) {
            playlist.append("#EXTINF:").append(Math.min(segmentSeconds, seconds - start)).append(".0,\n")
                    .append(segmentBase).append(i).append(extension).append('\n');
        }
        return playlist.append("#EXT-X-ENDLIST\n").toString();
    }

    private static StringBuilder header(int segmentSeconds) {
        return new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:").append(segmentSeconds).append('\n');
    }

    private static boolean known(JSONObject data, String kind, int id) throws JSONException {
        JSONObject range = data.getJSONObject(kind.equals("movie") ? "movie" : "live");
        return id >= range.getInt("first") && id <= range.getInt("last");
    }

    private static boolean contains(JSONArray ids, int id) throws JSONException {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getInt(i) == id) {
                return true;
            }
        }
        return false;
    }
}
