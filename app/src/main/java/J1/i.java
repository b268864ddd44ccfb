package J1;

import java.util.HashSet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sensitive parameters: [c] the parameter names to drop from every event, [d] those of single
 * events; [b] is on once either is known.
 */
public final class i {
    public static final i a = new i();
    public static boolean b;
    public static final HashSet<String> c = new HashSet<>();
    public static final HashSet<String> d = new HashSet<>();

    private i() {}

    /** Reads rules like {"key": "_MTSDK_Default_", "value": ["email"]} (all events) or with an event name. */
    public void a(JSONArray rules) {
        if (rules == null) {
            return;
        }
        for (int n = 0; n < rules.length(); n++) {
            JSONObject rule = rules.optJSONObject(n);
            if (rule == null) {
                continue;
            }
            JSONArray values = rule.optJSONArray("value");
            if (values == null) {
                continue;
            }
            HashSet<String> target = "_MTSDK_Default_".equals(rule.optString("key")) ? c : d;
            for (int v = 0; v < values.length(); v++) {
                target.add(values.optString(v));
            }
        }
    }
}
