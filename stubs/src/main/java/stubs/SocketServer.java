/*
 * Stand-in for the CymeNia page-tracking socket.io server, on the served netty-socketio package.
 * It listens on 127.0.0.1 on a free port and accepts clients that give an apiKey in the query. An
 * `init` is answered (its ack, the app's `reply`) with the ids of the session: the client's uuid
 * kept or a new one issued, and a new usid and sid unless the client still holds them; other
 * events that ask for an ack get {"received": name}. Every event it receives is recorded;
 * pushCampaign sends a campaign to the connected clients. It pings its clients every second.
 */
package stubs;

import com.corundumstudio.socketio.AuthorizationResult;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SocketServer implements AutoCloseable {
    /** One event as received: its name and its data (a Map for a JSON object, a List for an array). */
    public static final class Event {
        public final String name;
        public final Object data;

        Event(String name, Object data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return name + " " + data;
        }
    }

    /** The events the app sends. */
    public static final String[] EVENTS = {"init", "minevel_id", "conversion", "user_behavior", "cart_button_click"};

    public final List<Event> received = new CopyOnWriteArrayList<>();
    public final List<String> apiKeys = new CopyOnWriteArrayList<>();
    private final SocketIOServer server;
    private final int port;

    public SocketServer() throws IOException {
        this(freePort());
    }

    /** A server on [port], e.g. again on the port of one that was closed. */
    public SocketServer(int port) {
        this.port = port;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        config.setPingInterval(1000);
        config.setAuthorizationListener(data -> {
            String key = data.getSingleUrlParam("apiKey");
            if (key == null || key.isEmpty()) {
                return AuthorizationResult.FAILED_AUTHORIZATION;
            }
            apiKeys.add(key);
            return AuthorizationResult.SUCCESSFUL_AUTHORIZATION;
        });
        server = new SocketIOServer(config);
        for (String name : EVENTS) {
            server.addEventListener(name, Object.class, (client, data, ack) -> {
                received.add(new Event(name, data));
                if (ack.isAckRequested()) {
                    ack.sendAckData(name.equals("init") ? reply(data) : Map.of("received", name));
                }
            });
        }
        server.start();
    }

    private static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    public int port() {
        return port;
    }

    /** e.g. http://127.0.0.1:40125, the socketHost of cymenia_config. */
    public String url() {
        return "http://127.0.0.1:" + port;
    }

    public int clientCount() {
        return server.getAllClients().size();
    }

    /** Sends a campaign to every connected client, as {"creative": {"inApp": inApp}}. */
    public void pushCampaign(Map<String, Object> inApp) {
        Map<String, Object> creative = new LinkedHashMap<>();
        creative.put("inApp", inApp);
        Map<String, Object> campaign = new LinkedHashMap<>();
        campaign.put("creative", creative);
        server.getBroadcastOperations().sendEvent("campaign", campaign);
    }

    /** The session ids for an init: those the client sent, with new ones where it sent none. */
    private static Map<String, Object> reply(Object init) {
        Map<?, ?> sent = init instanceof Map ? (Map<?, ?>) init : Map.of();
        Map<String, Object> ids = new LinkedHashMap<>();
        for (String key : new String[]{"uuid", "usid", "sid"}) {
            Object value = sent.get(key);
            ids.put(key, value == null || value.toString().isEmpty() ? UUID.randomUUID().toString() : value);
        }
        return ids;
    }

    public List<Event> events(String name) {
        List<Event> found = new CopyOnWriteArrayList<>();
        for (Event e : received) {
            if (e.name.equals(name)) {
                found.add(e);
            }
        }
        return found;
    }

    @Override
    public void close() {
        server.stop();
    }
}
