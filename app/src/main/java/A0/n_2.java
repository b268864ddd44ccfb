package A0;

import S2.u_2;
import java.util.HashSet;
import java.util.Set;

/** Kinds 19, 20 and 21 switch the crash, error and ANR reports on when their feature is enabled. */
public final class n_2 implements u_2 {
    public static final Set<Integer> enabledKinds = new HashSet<>();
    private final int kind;

    public n_2(int kind) {
        this.kind = kind;
    }

    @Override
    public void a(boolean enabled) {
        if (enabled) {
            synchronized (enabledKinds) {
                enabledKinds.add(kind);
            }
        }
    }
}
