/*
 * Holds one shared instance, m, implementing r_2, whose j() returns the t_2 it builds around
 * itself when constructed.
 */
package androidx.lifecycle;

import android.os.Handler;

public final class C_2 implements r_2 {
    public static final C_2 m = new C_2();
    public int a;
    public int b;
    public Handler e;
    public boolean c = true;
    public boolean d = true;
    public final t_2 f = new t_2(this);
    public final A1.h_2 i = new A1.h_2(this, 29);

    @Override
    public final t_2 j() {
        return this.f;
    }
}
