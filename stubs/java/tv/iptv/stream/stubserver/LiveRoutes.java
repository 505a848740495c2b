package tv.iptv.stream.stubserver;

/*
 * Part of the stand-in API server (see StubApiServer): live TV categories and the channels with their programmes (EPG).
 */

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class LiveRoutes {

    private static final DateTimeFormatter WINDOW_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final long SLOT_SECONDS = 30 * 60;

    static void register(StubApiServer server) {
        // {"categories": [{"id", "name"}, ...]} from live-categories.json
        server.route(StubApiServer.API_HOST, "/epg/categories", req -> {
            if (req.user == null) {
                return StubApiServer.Reply.unauthorized();
            }
            JSONObject answer = new JSONObject();
            answer.put("categories", new JSONArray(server.readData("live-categories.json")));
            return StubApiServer.Reply.json(answer);
        });

        // The channels of category_id, each with the programmes that overlap the UTC window start..end
        // (yyyyMMddHHmmss). A channel's programmes repeat back to back from the window start rounded
        // down to the half hour, so one is always on air when the window holds now.
        server.route(StubApiServer.API_HOST, "/epg/channels", req -> {
            if (req.user == null) {
                return StubApiServer.Reply.unauthorized();
            }
            long start;
            long end;
            int categoryId;
            try {
                start = LocalDateTime.parse(req.param("start"), WINDOW_FORMAT).toEpochSecond(ZoneOffset.UTC);
                end = LocalDateTime.parse(req.param("end"), WINDOW_FORMAT).toEpochSecond(ZoneOffset.UTC);
                categoryId = Integer.parseInt(req.param("category_id"));
            } catch (RuntimeException e) {
                return StubApiServer.Reply.text(400, "Bad request: " + e.getMessage());
            }
            JSONArray data = new JSONArray(server.readData("live-channels.json"));
            List<JSONObject> channels = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject source = data.getJSONObject(i);
                if (source.getInt("category_id") != categoryId) {
                    continue;
                }
                JSONObject channel = new JSONObject();
                channel.put("stream_id", source.getInt("stream_id"));
                channel.put("name", source.getString("name"));
                channel.put("category_id", categoryId);
                channel.put("stream_icon", "http://img.streamsvc.example/logos/" + source.getInt("stream_id") + ".png");
                channel.put("tv_archive_duration", source.getInt("catchup_days"));
                channel.put("programs", layOut(source.getJSONArray("programs"), start, end));
                channels.add(channel);
            }
            if ("asc".equals(req.param("sort"))) {
                channels.sort((a, b) -> a.optString("name").compareToIgnoreCase(b.optString("name")));
            }
            return StubApiServer.Reply.json(new JSONArray(channels));
        });
    }

    private static JSONArray layOut(JSONArray programs, long start, long end) throws Exception {
        JSONArray result = new JSONArray();
        long time = start - Math.floorMod(start, SLOT_SECONDS);
        for (int i = 0; time < end && programs.length() > 0; i = (i + 1) % programs.length()) {
            JSONObject source = programs.getJSONObject(i);
            long stop = time + source.getLong("minutes") * 60;
            JSONObject program = new JSONObject();
            program.put("title", source.getString("title"));
            program.put("description", source.getString("description"));
            program.put("start_timestamp", time);
            program.put("stop_timestamp", stop);
            result.put(program);
            time = stop;
        }
        return result;
    }
}
