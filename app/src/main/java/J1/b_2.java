package J1;

import java.util.HashSet;

/** Events that are blocked: [c] holds their names from the settings; [b] is on once any are known. */
public final class b_2 {
    public static final b_2 a = new b_2();
    public static boolean b;
    public static HashSet<String> c;

    private b_2() {}
}
