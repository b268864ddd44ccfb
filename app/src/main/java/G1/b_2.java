package G1;

/** In-app purchase logging; a() switches it on. */
public final class b_2 {
    public static volatile boolean enabled;

    private b_2() {}

    public static void a() {
        enabled = true;
    }
}
