/*
 * Keeps a LinkedHashMap of K entries and tears them all down in a(). For each entry it closes the
 * Closeable items in its map values and in its set, holding each collection's lock while
 * iterating. It then calls the entry's own a(), and finally empties the map.
 */
package androidx.lifecycle;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class N_2 {
    public final LinkedHashMap a = new LinkedHashMap();

    public final void a() {
        Iterator it = a.values().iterator();
        while (it.hasNext()) {
            K entry = (K) it.next();
            HashMap map = entry.a;
            if (map != null) {
                // The map's monitor is held for the whole pass, and values that are not Closeable
                // are skipped.
                synchronized (map) {
                    Iterator it2 = entry.a.values().iterator();
                    while (it2.hasNext()) {
                        Object item = it2.next();
                        if (item instanceof Closeable) {
                            try {
                                ((Closeable) item).close();
                            } catch (IOException e) {
                                // An IOException ends a() here, so later items and entries stay
                                // open, entry.a() is not called and the map is not cleared.
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
            }
            LinkedHashSet linkedHashSet = entry.b;
            if (linkedHashSet != null) {
                synchronized (linkedHashSet) {
                    Iterator it3 = entry.b.iterator();
                    while (it3.hasNext()) {
                        // Each set member is cast to Closeable without a type check, unlike the
                        // map values, and null members are skipped.
                        Closeable closeable = (Closeable) it3.next();
                        if (closeable != null) {
                            try {
                                closeable.close();
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
            }
            entry.a();
        }
        a.clear();
    }
}
