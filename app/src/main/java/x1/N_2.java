package x1;

/** The user's settings: whether app events are logged automatically. */
public final class N_2 {
    public static volatile boolean autoLogAppEventsEnabled = true;

    private N_2() {}

    public static boolean c() {
        return autoLogAppEventsEnabled;
    }
}
