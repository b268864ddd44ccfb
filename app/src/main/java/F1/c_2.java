package F1;

/** Privacy-sandbox trigger registration: on when [c], through [d], at the URL [e]. */
public final class c_2 {
    public static boolean c;
    public static E1.a_2 d;
    public static String e;

    private c_2() {}
}
