package S2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.json.JSONArray;

/**
 * The fetched app settings by application id. Callbacks queued in [e] are answered by d() with the
 * settings known then.
 */
public final class E_2 {
    /** The settings of one app. */
    public static final class Settings {
        public JSONArray q;
        public JSONArray r;
        public JSONArray u;
        public JSONArray v;
    }

    /** Told the settings once they are known; null when there are none. */
    public interface Callback {
        void a(Settings settings);
    }

    public static final ConcurrentLinkedQueue<Callback> e = new ConcurrentLinkedQueue<>();
    public static final Map<String, Settings> settingsByApp = new HashMap<>();

    private E_2() {}

    /** The settings stored for the app, or null. */
    public static Settings k(String applicationId, boolean forceRequest) {
        synchronized (settingsByApp) {
            return settingsByApp.get(applicationId);
        }
    }

    /** Answers every queued callback with the settings of the current app. */
    public static void d() {
        Settings settings = k(x1.v_2.b(), false);
        Callback callback;
        while ((callback = e.poll()) != null) {
            callback.a(settings);
        }
    }
}
