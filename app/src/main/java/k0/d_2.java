package k0;

import java.util.LinkedHashMap;

/** Extra values a view model factory receives, by key. */
public class d_2 {
    public final LinkedHashMap<b_2, Object> a = new LinkedHashMap<>();
}
