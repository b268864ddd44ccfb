package androidx.lifecycle;

import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * A view model: the tagged values in a and the closeables in b are closed when its store is
 * cleared, then a() runs.
 */
public class K {
    public HashMap a;
    public LinkedHashSet b;

    /** Called once the store no longer holds this model; subclasses release what they hold. */
    public void a() {
    }
}
