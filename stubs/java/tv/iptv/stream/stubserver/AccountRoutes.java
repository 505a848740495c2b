package tv.iptv.stream.stubserver;

/*
 * Part of the stand-in API server (see StubApiServer): accounts, preferences, bouquets, servers, logs and updates.
 *
 * State kept in StubApiServer.state (tests read and change it there):
 * - per account (stateOf(user)): "bouquet" (the ids last posted to the preferences URL), "server" (the host last
 *   chosen through the server-change URL; stream URLs redirect to it), "server_changes" (every host chosen,
 *   in order) and "user_server_error" (when set, the HTTP code the current-server URL answers with instead);
 * - under the key "submitLog": "logs", every body posted to the submit-log URL, in order;
 * - under a server's host name: "online" (overrides the data file) - an offline server answers its HLS
 *   downloads with a redirect to itself, so a client gives up on it as on an unreachable host.
 */

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AccountRoutes {
    static final String UPDATE_XML_PATH = "/update/update.xml";
    static final String UPDATE_APK_PATH = "/update/app.apk";
    /** The speed test asks for base + "/" + a playlist line that starts with "/hlsr/". */
    static final String SPEED_TEST_PREFIX = "//hlsr/";

    static void register(StubApiServer server) {
        server.route(StubApiServer.API_HOST, "/vod/user", req -> {
            if (req.user == null) {
                return StubApiServer.Reply.unauthorized();
            }
            JSONObject info = new JSONObject();
            for (String key : new String[]{"username", "exp_date", "enabled", "admin_enabled", "is_super_admin"}) {
                info.put(key, req.user.get(key));
            }
            return StubApiServer.Reply.json(info);
        });

        server.route(StubApiServer.API_HOST, "/user/preferences", req -> {
            if (req.user == null) {
                return StubApiServer.Reply.unauthorized();
            }
            JSONObject state = server.stateOf(req.user);
            if ("POST".equals(req.method)) {
                JSONArray posted;
                try {
                    posted = new JSONObject(req.bodyText()).getJSONArray("bouquet");
                    for (int i = 0; i < posted.length(); i++) {
                        posted.getInt(i);
                    }
                } catch (JSONException e) {
                    return StubApiServer.Reply.text(400, "Expected {\"bouquet\": [ids]}: " + e.getMessage());
                }
                state.put("bouquet", posted);
            }
            JSONArray selection = state.optJSONArray("bouquet");
            if (selection == null) {
                selection = new JSONObject(server.readData("account-bouquets.json")).getJSONArray("default_selection");
            }
            return StubApiServer.Reply.json(new JSONObject().put("bouquet", selection));
        });

        server.route(StubApiServer.API_HOST, "/xc/bouquets", req -> {
            if (req.user == null) {
                return StubApiServer.Reply.unauthorized();
            }
            return StubApiServer.Reply.json(new JSONObject(server.readData("account-bouquets.json")).getJSONArray("bouquets"));
        });

        server.route(StubApiServer.STREAM_HOST, "/vapi", req -> {
            if (req.user == null) {
                return StubApiServer.Reply.unauthorized();
            }
            JSONArray servers = new JSONArray(server.readData("account-servers.json"));
            JSONObject state = server.stateOf(req.user);
            String action = String.valueOf(req.param("action"));
            switch (action) {
                case "getServers": {
                    JSONArray list = new JSONArray();
                    for (int i = 0; i < servers.length(); i++) {
                        JSONObject s = servers.getJSONObject(i);
                        list.put(new JSONObject().put("ip", s.getString("ip")).put("name", s.getString("name")));
                    }
                    return StubApiServer.Reply.json(list);
                }
                case "getUserServer": {
                    if (state.has("user_server_error")) {
                        return StubApiServer.Reply.text(state.getInt("user_server_error"), "The current server could not be read");
                    }
                    String host = state.optString("server", req.user.optString("server"));
                    JSONObject s = find(servers, host);
                    return StubApiServer.Reply.json(new JSONObject().put("server_ip", host)
                            .put("server_name", s == null ? host : s.getString("name")));
                }
                case "serverChange": {
                    String host = req.param("serverIp");
                    if (find(servers, host) == null) {
                        return StubApiServer.Reply.text(400, "Unknown server: " + host);
                    }
                    state.put("server", host);
                    JSONArray changes = state.optJSONArray("server_changes");
                    state.put("server_changes", (changes == null ? new JSONArray() : changes).put(host));
                    return StubApiServer.Reply.json(new JSONObject().put("result", "success").put("server_ip", host));
                }
                default:
                    return StubApiServer.Reply.text(400, "Unknown action: " + action);
            }
        });

        server.route(StubApiServer.STREAM_HOST, "/submitLog", req -> {
            if (!"POST".equals(req.method)) {
                return StubApiServer.Reply.text(405, "POST the log");
            }
            JSONObject logs = server.state.computeIfAbsent("submitLog", k -> new JSONObject());
            synchronized (logs) {
                JSONArray list = logs.optJSONArray("logs");
                logs.put("logs", (list == null ? new JSONArray() : list).put(req.bodyText()));
                return StubApiServer.Reply.json(new JSONObject().put("result", "success").put("received", req.body.length));
            }
        });

        server.route(StubApiServer.STREAM_HOST, UPDATE_XML_PATH, req -> new StubApiServer.Reply(200, "text/xml",
                server.readData("account-update.xml").replace("{apk_url}", "http://" + req.host + UPDATE_APK_PATH)));

        server.route(StubApiServer.STREAM_HOST, UPDATE_APK_PATH, req -> {
            // A zip-like body whose size and bytes come from the offered version, so every download is the same.
            String version = server.readData("account-update.xml").replaceAll("(?s).*<latestVersion>(.*?)</latestVersion>.*", "$1");
            byte[] apk = new byte[48 * 1024];
            byte[] head = ("PK\u0003\u0004app-" + version).getBytes(StandardCharsets.ISO_8859_1);
            for (int i = 0; i < apk.length; i++) {
                apk[i] = i < head.length ? head[i] : (byte) (i * 31 + version.hashCode());
            }
            return new StubApiServer.Reply(200, "application/vnd.android.package-archive", apk);
        });

        // The HLS downloads of the speed test, on every server host.
        try {
            JSONArray servers = new JSONArray(server.readData("account-servers.json"));
            for (int i = 0; i < servers.length(); i++) {
                final JSONObject s = servers.getJSONObject(i);
                final String host = s.getString("ip");
                server.routePrefix(host, SPEED_TEST_PREFIX, req -> {
                    JSONObject override = server.state.get(host);
                    boolean online = override != null && override.has("online") ? override.getBoolean("online") : s.optBoolean("online", true);
                    if (!online) {
                        return StubApiServer.Reply.redirect("http://" + host + req.path);
                    }
                    Thread.sleep(s.optLong("latency_ms", 0));
                    byte[] segment = new byte[16 * 1024];
                    for (int b = 0; b < segment.length; b++) {
                        segment[b] = (byte) (b + req.path.hashCode());
                    }
                    return new StubApiServer.Reply(200, req.path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "video/mp2t", segment);
                });
            }
        } catch (Exception e) {
            throw new IllegalStateException("stubs/data/account-servers.json", e);
        }
    }

    private static JSONObject find(JSONArray servers, String host) throws JSONException {
        for (int i = 0; i < servers.length(); i++) {
            if (servers.getJSONObject(i).getString("ip").equals(host)) {
                return servers.getJSONObject(i);
            }
        }
        return null;
    }
}
