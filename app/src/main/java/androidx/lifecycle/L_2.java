/*
 * Two static instances, a and b, of an empty k0.b_2 implementation.
 */
package androidx.lifecycle;

public final class L_2 implements k0.b_2 {
    public static final L_2 a = new L_2();
    public static final L_2 b = new L_2();
}
