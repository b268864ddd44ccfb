package J1;

import java.util.HashSet;

/**
 * Protected mode: a() loads the standard parameters [c] and events [d] from the settings; [b]
 * follows whether any are known.
 */
public final class h_2 {
    public static final h_2 a = new h_2();
    public static boolean b;
    public static final HashSet<String> c = new HashSet<>();
    public static final HashSet<String> d = new HashSet<>();

    private h_2() {}

    public void a() {
        S2.E_2.Settings settings = S2.E_2.k(x1.v_2.b(), false);
        if (settings != null) {
            HashSet<String> parameters = S2.Q_2.h(settings.u);
            if (parameters != null) {
                c.addAll(parameters);
            }
            HashSet<String> events = S2.Q_2.h(settings.v);
            if (events != null) {
                d.addAll(events);
            }
        }
    }
}
