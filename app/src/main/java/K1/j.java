package K1;

/** Whether the app may use suggested events, as told by its settings. */
public final class j {
    public static volatile boolean suggestedEventsEnabled;

    private j() {}

    public static boolean c() {
        return suggestedEventsEnabled;
    }
}
