package S2;

import java.util.HashSet;
import org.json.JSONArray;

/** JSON helpers. */
public final class Q_2 {
    private Q_2() {}

    /** The strings of the array as a set; null for a null array. */
    public static HashSet<String> h(JSONArray array) {
        if (array == null) {
            return null;
        }
        HashSet<String> set = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            set.add(array.optString(i));
        }
        return set;
    }
}
