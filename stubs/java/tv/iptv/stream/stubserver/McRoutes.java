package tv.iptv.stream.stubserver;

/*
 * Part of the stand-in API server (see StubApiServer): MatchCenter categories and schedule.
 */

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

import org.json.JSONArray;
import org.json.JSONObject;

class McRoutes {

    static void register(StubApiServer server) {
        server.route(StubApiServer.API_HOST, "/mc/categories", req -> {
            if (req.user == null) {
                return StubApiServer.Reply.unauthorized();
            }
            return StubApiServer.Reply.json(new JSONArray(server.readData("mc-categories.json")));
        });

        // Events of mc-events.json, laid out around an anchor: the current time, kept inside the
        // requested days (start 00:00 UTC to the end of the end day), so that with today's window some
        // events have ended, one is live and the rest are to come. "category" keeps one category's events.
        server.route(StubApiServer.API_HOST, "/mc/schedule", req -> {
            if (req.user == null) {
                return StubApiServer.Reply.unauthorized();
            }
            Instant windowStart;
            Instant windowEnd;
            try {
                windowStart = LocalDate.parse(req.param("start")).atStartOfDay(ZoneOffset.UTC).toInstant();
                windowEnd = LocalDate.parse(req.param("end")).plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant();
            } catch (DateTimeParseException | NullPointerException e) {
                return StubApiServer.Reply.text(400, "start and end must be dates (yyyy-MM-dd)");
            }
            Instant anchor = Instant.now().truncatedTo(ChronoUnit.SECONDS);
            if (anchor.isBefore(windowStart)) {
                anchor = windowStart;
            } else if (anchor.isAfter(windowEnd)) {
                anchor = windowEnd;
            }

            JSONObject categories = new JSONObject();
            JSONArray categoryList = new JSONArray(server.readData("mc-categories.json"));
            for (int i = 0; i < categoryList.length(); i++) {
                categories.put(String.valueOf(categoryList.getJSONObject(i).getInt("id")), categoryList.getJSONObject(i));
            }
            String wanted = req.param("category");
            JSONArray events = new JSONArray(server.readData("mc-events.json"));
            JSONArray result = new JSONArray();
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                String categoryId = String.valueOf(event.getInt("category"));
                if (wanted != null && !wanted.equals(categoryId)) {
                    continue;
                }
                Instant start = anchor.plus(event.getLong("startMinutes"), ChronoUnit.MINUTES);
                JSONObject category = categories.getJSONObject(categoryId);
                result.put(new JSONObject()
                        .put("title", event.getString("title"))
                        .put("startTime", start.toString())
                        .put("endTime", start.plus(event.getLong("minutes"), ChronoUnit.MINUTES).toString())
                        .put("category", new JSONObject().put("id", category.getInt("id")).put("name", category.getString("name")))
                        .put("streams", event.getJSONArray("streams")));
            }
            return StubApiServer.Reply.json(result);
        });
    }
}
