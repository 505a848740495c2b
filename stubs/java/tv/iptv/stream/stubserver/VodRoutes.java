/*
 * Every route answers 401 when the query's credentials match no account. The data files are reread
 * on every request, so removing episodes or adding showName changes only that request's copy. The
 * recent list sorts by the "added" string, newest first, and keeps RECENT_COUNT of each type. A
 * missing pageSize means no limit.
 */
package tv.iptv.stream.stubserver;

/*
 * Part of the stand-in API server (see StubApiServer): video on demand lists, genres and episodes.
 * Data: stubs/data/vod-genres.json, vod-movies.json and vod-tv.json (shows with their episodes).
 */

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class VodRoutes {

    /** How many of the newest items of each type the recent list holds. */
    static final int RECENT_COUNT = 3;

    static void register(StubApiServer server) {
        server.route(StubApiServer.API_HOST, "/vod/genres", req -> {
            if (req.user == null) {
                return StubApiServer.Reply.unauthorized();
            }
            return StubApiServer.Reply.json(new JSONArray(server.readData("vod-genres.json")));
        });

        // {"tv": [newest shows], "movie": [newest movies]}, newest first
        server.route(StubApiServer.API_HOST, "/vod/streams/recent", req -> {
            if (req.user == null) {
                return StubApiServer.Reply.unauthorized();
            }
            Comparator<JSONObject> newestFirst = Comparator.comparing((JSONObject item) -> item.optString("added")).reversed();
            JSONObject recent = new JSONObject();
            recent.put("tv", page(sorted(shows(server), newestFirst), RECENT_COUNT));
            recent.put("movie", page(sorted(items(server, "vod-movies.json"), newestFirst), RECENT_COUNT));
            return StubApiServer.Reply.json(recent);
        });

        // {"results": [shows]}, sorted by sortField (ascending unless ascending=false), at most pageSize
        server.route(StubApiServer.API_HOST, "/vod/streams/tv", req -> {
            if (req.user == null) {
                return StubApiServer.Reply.unauthorized();
            }
            List<JSONObject> shows = shows(server);
            if (req.param("sortField") != null) {
                String field = req.param("sortField");
                Comparator<JSONObject> order = Comparator.comparing((JSONObject item) -> item.optString(field));
                shows = sorted(shows, "false".equals(req.param("ascending")) ? order.reversed() : order);
            }
            return StubApiServer.Reply.json(new JSONObject().put("results", page(shows, pageSize(req))));
        });

        // {"results": [movies]}, at most pageSize
        server.route(StubApiServer.API_HOST, "/vod/streams/movie", req -> {
            if (req.user == null) {
                return StubApiServer.Reply.unauthorized();
            }
            return StubApiServer.Reply.json(new JSONObject().put("results", page(items(server, "vod-movies.json"), pageSize(req))));
        });

        // /vod/streams/tv/<show id>: the show's episodes as an array, each with its showName; 404 for an unknown show
        server.routePrefix(StubApiServer.API_HOST, "/vod/streams/tv/", req -> {
            if (req.user == null) {
                return StubApiServer.Reply.unauthorized();
            }
            String showId = req.path.substring("/vod/streams/tv/".length());
            for (JSONObject show : items(server, "vod-tv.json")) {
                if (show.getString("id").equals(showId)) {
                    JSONArray episodes = show.getJSONArray("episodes");
                    for (int i = 0; i < episodes.length(); i++) {
                        episodes.getJSONObject(i).put("showName", show.getString("showName"));
                    }
                    return StubApiServer.Reply.json(episodes);
                }
            }
            return StubApiServer.Reply.text(404, "Unknown show");
        });
    }

    private static List<JSONObject> items(StubApiServer server, String file) throws Exception {
        JSONArray array = new JSONArray(server.readData(file));
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }

    /** The shows without their episodes, as the lists give them. */
    private static List<JSONObject> shows(StubApiServer server) throws Exception {
        List<JSONObject> shows = items(server, "vod-tv.json");
        for (JSONObject show : shows) {
            show.remove("episodes");
        }
        return shows;
    }

    private static List<JSONObject> sorted(List<JSONObject> items, Comparator<JSONObject> order) {
        List<JSONObject> copy = new ArrayList<>(items);
        copy.sort(order);
        return copy;
    }

    private static int pageSize(StubApiServer.Req req) {
        return req.param("pageSize") == null ? Integer.MAX_VALUE : Integer.parseInt(req.param("pageSize"));
    }

    private static JSONArray page(List<JSONObject> items, int size) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < items.size() && i < size; i++) {
            array.put(items.get(i));
        }
        return array;
    }
}
