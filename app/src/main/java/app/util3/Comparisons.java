/*
 * Null-aware comparison: the same reference gives 0, null sorts before any non-null value, and
 * otherwise compareTo decides.
 */
package app.util3;

public class Comparisons {
    public Comparisons() {
    }

    public static int compareNullable(Comparable lhs, Comparable rhs) {
        if (lhs == rhs) {
            return 0;
        } else if (lhs == null) {
            return -1;
        } else {
            return rhs == null ? 1 : lhs.compareTo(rhs);
        }
    }
}
