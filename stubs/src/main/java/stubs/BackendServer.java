/*
 * Stand-in for the SDK's backend (remote config first; later the user, events, recommendation and
 * personalization endpoints). A small HTTP server on 127.0.0.1 on a free port: a router of
 * (method, path pattern) to handlers. The remote config it serves is the resource
 * stubs/remote-config.json with "${base}" replaced by the server's own base URL, so the endpoints
 * it announces point back at it. Every request is recorded.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer implements AutoCloseable {
    /** The path under which the remote config is served: point the app's endpoint setting here. */
    public static final String CONFIG_PATH = "/mobile";

    /** One request as the server received it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final String body;

        Request(String method, String path, String query, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }
    }

    /** A status and a body. */
    public static final class Response {
        public final int status;
        public final String body;
        public final byte[] bytes;
        public final String contentType;

        public Response(int status, String body) {
            this(status, body, body.getBytes(StandardCharsets.UTF_8), "application/json");
        }

        public Response(int status, String body, byte[] bytes, String contentType) {
            this.status = status;
            this.body = body;
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    public interface Handler {
        Response handle(Request request, Matcher match) throws IOException;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    private final HttpServer server;
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final Map<String, Response> overrides = new ConcurrentHashMap<>();
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /** The socketHost the remote config announces (a SocketServer's url); this server when unset. */
    public volatile String socketHost;
    /** The event batches received at the events endpoint, each as sent. */
    public final List<org.json.JSONObject> batches = new CopyOnWriteArrayList<>();
    /** The crash reports received at the analytics (airis) endpoint. */
    public final List<org.json.JSONObject> crashReports = new CopyOnWriteArrayList<>();
    /** The full crash reports received at the rollbar endpoint. */
    public final List<org.json.JSONObject> rollbarReports = new CopyOnWriteArrayList<>();

    public BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        route("GET", Pattern.quote(CONFIG_PATH) + "/([^/]+)\\.json",
                (request, match) -> new Response(200, resource("stubs/remote-config.json").replace("${base}", baseUrl())
                        .replace("${socket}", socketHost != null ? socketHost : baseUrl())));
        route("GET", "/recommendation/api/v1\\.0/app/([^/]+)/scenarios/([^/]+)/recommendation",
                (request, match) -> recommendation(match.group(1), match.group(2), query(request.query)));
        route("GET", "/personalization", (request, match) -> personalization(query(request.query)));
        route("POST", "/dback/events", (request, match) -> keep(request, batches));
        route("POST", "/airis", (request, match) -> keep(request, crashReports));
        route("POST", "/rollbar", (request, match) -> keep(request, rollbarReports));
        route("GET", "/user", (request, match) -> userDetails(query(request.query)));
        route("GET", "/assets/([\\w-]+\\.(png|gif))", (request, match) -> image(match.group(1)));
        server.start();
    }

    /** e.g. http://127.0.0.1:40123 */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The remote-config endpoint setting that reaches this server. */
    public String configEndpoint() {
        return baseUrl() + CONFIG_PATH;
    }

    /** Adds a handler for requests whose path matches the regular expression. */
    public void route(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    /** Answers requests for this exact path with the given status and body instead of its route. */
    public void answer(String path, int status, String body) {
        overrides.put(path, new Response(status, body));
    }

    public List<Request> requestsTo(String pathPrefix) {
        List<Request> found = new ArrayList<>();
        for (Request r : requests) {
            if (r.path.startsWith(pathPrefix)) {
                found.add(r);
            }
        }
        return found;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Request request = new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getQuery(),
                exchange.getRequestHeaders(), read(exchange.getRequestBody()));
        requests.add(request);
        Response response = overrides.get(path);
        if (response == null) {
            response = new Response(404, "");
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (route.method.equals(request.method) && m.matches()) {
                    try {
                        response = route.handler.handle(request, m);
                    } catch (RuntimeException | IOException e) {
                        response = new Response(500, String.valueOf(e));
                    }
                    break;
                }
            }
        }
        byte[] bytes = response.bytes;
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** An image (notification picture, in-app asset): the resource stubs/<name>; 404 when there is none. */
    private static Response image(String name) throws IOException {
        try (InputStream in = BackendServer.class.getClassLoader().getResourceAsStream("stubs/" + name)) {
            if (in == null) {
                return new Response(404, "");
            }
            return new Response(200, "", in.readAllBytes(), name.endsWith(".gif") ? "image/gif" : "image/png");
        }
    }

    static String resource(String name) throws IOException {
        try (InputStream in = BackendServer.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("missing resource " + name);
            }
            return read(in);
        }
    }

    /**
     * The recommendation of a scenario from stubs/recommendations.json (app id, then scenario id):
     * the listed items less the product asked about, at most num_items of them; 404 for an unknown
     * app or scenario.
     */
    private static Response recommendation(String appId, String scenarioId, Map<String, String> query) throws IOException {
        try {
            org.json.JSONObject app = new org.json.JSONObject(resource("stubs/recommendations.json")).optJSONObject(appId);
            org.json.JSONObject scenario = app == null ? null : app.optJSONObject(scenarioId);
            if (scenario == null) {
                return new Response(404, "{\"error\":\"unknown scenario\"}");
            }
            String productId = query.get("product_id");
            int limit = query.containsKey("num_items") ? Integer.parseInt(query.get("num_items")) : Integer.MAX_VALUE;
            org.json.JSONArray items = new org.json.JSONArray();
            org.json.JSONArray all = scenario.getJSONArray("items");
            for (int i = 0; i < all.length() && items.length() < limit; i++) {
                org.json.JSONObject item = all.getJSONObject(i);
                if (!item.optString("id").equals(productId)) {
                    items.put(item);
                }
            }
            return new Response(200, new org.json.JSONObject(scenario.toString())
                    .put("scenarioId", scenarioId).put("items", items).toString());
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Keeps a JSON body that came with an appSecret header (or, at the crash endpoint, any JSON
     * body) and answers {"success":true}; 401 without the header, 400 for a body that is no JSON
     * object.
     */
    private static Response keep(Request request, List<org.json.JSONObject> into) {
        if (request.path.endsWith("/events") && request.headers.get("appSecret") == null) {
            return new Response(401, "{\"success\":false}");
        }
        try {
            into.add(new org.json.JSONObject(request.body));
            return new Response(200, "{\"success\":true}");
        } catch (org.json.JSONException e) {
            return new Response(400, "{\"success\":false}");
        }
    }

    /** The personalization config of the app id from stubs/personalization.json; 204 when it has none. */
    private static Response personalization(Map<String, String> query) throws IOException {
        try {
            org.json.JSONObject config = new org.json.JSONObject(resource("stubs/personalization.json"))
                    .optJSONObject(String.valueOf(query.get("appId")));
            return config == null ? new Response(204, "") : new Response(200, config.toString());
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * The user details of an app from stubs/campaigns.json: its in-app campaigns when inapp=1 and
     * its exit push when exitPush=1, asset urls pointing at this server; {} for an unknown app.
     */
    private Response userDetails(Map<String, String> query) throws IOException {
        try {
            org.json.JSONObject app = new org.json.JSONObject(resource("stubs/campaigns.json").replace("${base}", baseUrl()))
                    .optJSONObject(String.valueOf(query.get("appId")));
            org.json.JSONObject details = new org.json.JSONObject();
            if (app != null && "1".equals(query.get("inapp")) && app.has("inapp")) {
                details.put("inapp", app.get("inapp"));
            }
            if (app != null && "1".equals(query.get("exitPush")) && app.has("exit-push")) {
                details.put("exit-push", app.get("exit-push"));
            }
            return new Response(200, details.toString());
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> query(String query) {
        Map<String, String> params = new java.util.HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return params;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
