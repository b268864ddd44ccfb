package J1;

import java.util.HashSet;

/** App events whose parameters are filtered: [c] holds the event names from the settings; [b] is on once any are known. */
public final class a_2 {
    public static final a_2 a = new a_2();
    public static boolean b;
    public static HashSet<String> c = new HashSet<>();

    private a_2() {}
}
