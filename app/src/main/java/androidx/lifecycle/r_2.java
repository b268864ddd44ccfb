package androidx.lifecycle;

/** Something with a lifecycle, read through j(). */
public interface r_2 {
    t_2 j();
}
