package J1;

/** Event deactivation: [b] is on once enabled; [a] starts it. */
public final class f_2 {
    public static final f_2 a = new f_2();
    public static boolean b;
    public boolean started;

    private f_2() {}

    public void a() {
        started = true;
    }
}
