package J1;

import java.util.HashSet;

/** Restrictive data filtering: a() loads the filtered event names into [c]; [b] is on once any are known. */
public final class g_2 {
    public static final g_2 a = new g_2();
    public static boolean b;
    public static final HashSet<String> c = new HashSet<>();

    private g_2() {}

    public void a() {
        S2.E_2.Settings settings = S2.E_2.k(x1.v_2.b(), false);
        if (settings != null) {
            HashSet<String> names = S2.Q_2.h(settings.r);
            if (names != null) {
                c.addAll(names);
            }
        }
    }
}
