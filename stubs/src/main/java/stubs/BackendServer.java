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

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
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

    public BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        route("GET", Pattern.quote(CONFIG_PATH) + "/([^/]+)\\.json",
                (request, match) -> new Response(200, resource("stubs/remote-config.json").replace("${base}", baseUrl())));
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
        byte[] bytes = response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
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

    static String resource(String name) throws IOException {
        try (InputStream in = BackendServer.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("missing resource " + name);
            }
            return read(in);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
