package N1;

/** Integrity checks of event parameters: [b] is on once enabled; [a] starts them. */
public final class b_2 {
    public static final b_2 a = new b_2();
    public static boolean b;
    public boolean started;

    private b_2() {}

    public void b() {
        started = true;
    }
}
