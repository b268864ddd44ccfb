package androidx.lifecycle;

/**
 * Declares one method, d(), which supplies a k0.d_2 value.
 */
public interface h_2 {
    k0.d_2 d();
}
