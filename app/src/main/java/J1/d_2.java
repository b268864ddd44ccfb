package J1;

import org.json.JSONArray;

/** Redacted event parameters: [c] holds the rules from the settings; [b] is on once they are known. */
public final class d_2 {
    public static final d_2 a = new d_2();
    public static boolean b;
    public static JSONArray c;

    private d_2() {}
}
