package S2;

import java.util.EnumSet;
import java.util.Set;

/** The feature switch: features are off until enabled here. */
public final class x_2 {
    public static final Set<v_2> enabled = EnumSet.noneOf(v_2.class);

    private x_2() {}

    /** Tells the callback whether the feature is enabled. */
    public static void a(u_2 callback, v_2 feature) {
        boolean on;
        synchronized (enabled) {
            on = enabled.contains(feature);
        }
        callback.a(on);
    }
}
