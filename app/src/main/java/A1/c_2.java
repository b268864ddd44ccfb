package A1;

import org.json.JSONObject;
import x1.C_2;

/** Kind 0 keeps the cloud bridge settings of the last response. */
public final class c_2 implements C_2.Callback {
    public static volatile JSONObject cloudbridgeSettings;
    private final int kind;

    public c_2(int kind) {
        this.kind = kind;
    }

    @Override
    public void a(JSONObject response) {
        if (kind == 0 && response != null) {
            cloudbridgeSettings = response;
        }
    }
}
