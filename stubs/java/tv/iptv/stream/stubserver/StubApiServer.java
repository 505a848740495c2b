/*
 * serve counts requests in flight and stamps lastAnswer, which isQuietFor reads. answer builds a
 * Req from the exchange: the host comes from the URI or the Host header, along with the decoded
 * query, the body, and the account when a username is given. It tries an exact host+path route
 * first, then the prefix routes. Any exception becomes a 500 carrying its text, and an empty body
 * is sent with length -1. users.json is read once and cached, while other data files are read on
 * every call.
 */
package tv.iptv.stream.stubserver;

/*
 * Stand-in for the IPTV API server (hosts streamsvc.example and api.streamsvc.example), which cannot be
 * had here. A small JDK HttpServer on 127.0.0.1 that the app reaches as its HTTP proxy
 * (http.proxyHost/http.proxyPort), so the URLs in VadersAPI stay as they are. Every answer is computed
 * from the request and the data files in stubs/data; the routes of each area are in the *Routes classes.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubApiServer {
    public static final String API_HOST = "api.streamsvc.example";
    public static final String STREAM_HOST = "streamsvc.example";

    public interface Route {
        Reply handle(Req req) throws Exception;
    }

    public static class Req {
        public String method;
        public String host;
        public String path;
        public Map<String, String> query = new LinkedHashMap<>();
        public byte[] body;
        /** The account named by the query's username and password, or null when they don't match one. */
        public JSONObject user;

        public String param(String name) {
            return query.get(name);
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public static class Reply {
        public int code;
        public String contentType;
        public byte[] body;
        public Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int code, String contentType, String body) {
            this(code, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        public Reply(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(Object json) {
            return new Reply(200, "application/json", json.toString());
        }

        public static Reply text(int code, String text) {
            return new Reply(code, "text/plain", text);
        }

        public static Reply redirect(String location) {
            Reply reply = text(302, "");
            reply.headers.put("Location", location);
            return reply;
        }

        public static Reply unauthorized() {
            return text(401, "Invalid credentials");
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String dataDir;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, Route> prefixRoutes = new ConcurrentHashMap<>();
    /** Per-account state that requests change (preferences, chosen server, ...), keyed by username. */
    public final Map<String, JSONObject> state = new ConcurrentHashMap<>();
    private JSONArray users;
    private final AtomicInteger answering = new AtomicInteger();
    private volatile long lastAnswer;

    public StubApiServer(String dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(executor);
        AccountRoutes.register(this);
        PlayerRoutes.register(this);
        LiveRoutes.register(this);
        McRoutes.register(this);
        VodRoutes.register(this);
    }

    /** Starts a server on the data in stubs/data and points the JVM's HTTP proxy at it. */
    public static StubApiServer start() throws IOException {
        StubApiServer stub = new StubApiServer(System.getProperty("stub.data", "stubs/data"));
        stub.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(stub.getPort()));
        return stub;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void route(String host, String path, Route route) {
        routes.put(host + path, route);
    }

    /** A route for every path under the prefix (paths that carry ids). */
    public void routePrefix(String host, String pathPrefix, Route route) {
        prefixRoutes.put(host + pathPrefix, route);
    }

    public String readData(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get(dataDir, name)), StandardCharsets.UTF_8);
    }

    public synchronized JSONArray users() throws IOException, JSONException {
        if (users == null) {
            users = new JSONArray(readData("users.json"));
        }
        return users;
    }

    public JSONObject findUser(String username, String password) throws IOException, JSONException {
        JSONArray all = users();
        for (int i = 0; i < all.length(); i++) {
            JSONObject user = all.getJSONObject(i);
            if (user.getString("username").equals(username) && user.getString("password").equals(password)) {
                return user;
            }
        }
        return null;
    }

    /** The mutable state of an account, created empty on first use. */
    public JSONObject stateOf(JSONObject user) throws JSONException {
        return state.computeIfAbsent(user.optString("username"), k -> new JSONObject());
    }

    /** True when no request has come or been answered for the given time. */
    public boolean isQuietFor(long millis) {
        return answering.get() == 0 && System.currentTimeMillis() - lastAnswer > millis;
    }

    private void serve(HttpExchange exchange) throws IOException {
        answering.incrementAndGet();
        try {
            answer(exchange);
        } finally {
            lastAnswer = System.currentTimeMillis();
            answering.decrementAndGet();
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Req req = new Req();
            URI uri = exchange.getRequestURI();
            req.method = exchange.getRequestMethod();
            req.host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").split(":")[0];
            req.path = uri.getPath();
            if (uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    req.query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                }
            }
            req.body = readAll(exchange.getRequestBody());
            if (req.param("username") != null) {
                req.user = findUser(req.param("username"), req.param("password"));
            }
            Route route = routes.get(req.host + req.path);
            if (route == null) {
                for (Map.Entry<String, Route> entry : prefixRoutes.entrySet()) {
                    if ((req.host + req.path).startsWith(entry.getKey())) {
                        route = entry.getValue();
                    }
                }
            }
            reply = route == null ? Reply.text(404, "Not found") : route.handle(req);
        } catch (Exception e) {
            reply = Reply.text(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
