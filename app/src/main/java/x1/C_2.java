package x1;

import org.json.JSONObject;

/**
 * A Graph request: the path under https://graph.[domain]/, parameters and method. d() sends it
 * through [transport] and hands the response (null when it could not be sent) to the callback.
 */
public final class C_2 {
    /** Told the response of a request. */
    public interface Callback {
        void a(JSONObject response);
    }

    /** Sends a request URL with its method; gives the response, or null. */
    public interface Transport {
        JSONObject send(String url, H_2 method, JSONObject parameters);
    }

    public static volatile Transport transport;

    public final Object accessToken;
    public final String graphPath;
    public final JSONObject parameters;
    public final H_2 method;
    public final Callback callback;
    public final int flags;

    public C_2(Object accessToken, String graphPath, JSONObject parameters, H_2 method, Callback callback, int flags) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.method = method;
        this.callback = callback;
        this.flags = flags;
    }

    public String url() {
        return "https://graph." + v_2.q + "/" + graphPath;
    }

    public void d() {
        Transport current = transport;
        JSONObject response = current == null ? null : current.send(url(), method, parameters);
        if (callback != null) {
            callback.a(response);
        }
    }

    @Override
    public String toString() {
        return "{Request:  graphPath: " + graphPath + ", method: " + method + ", parameters: " + parameters + "}";
    }
}
