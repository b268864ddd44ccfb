package I1;

/** The on-device model manager; l() enables the models that need no suggested events. */
public final class q_2 {
    public static volatile boolean enabled;

    private q_2() {}

    public static void l() {
        enabled = true;
    }
}
