package I1;

import java.util.concurrent.atomic.AtomicBoolean;

/** Suggested events: [e] is set once enabled; d() starts watching activities for them. */
public final class r_2 {
    public static final AtomicBoolean e = new AtomicBoolean(false);
    public static volatile boolean started;

    private r_2() {}

    public static void d() {
        started = e.get();
    }
}
