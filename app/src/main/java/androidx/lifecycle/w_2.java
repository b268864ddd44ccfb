/*
 * Tracks whether one y_2, kept in a, is active against its x_2 owner, kept in d. b(newActive)
 * moves the owner's count c by one. Unless the owner's flag d shows a pass already running, it
 * calls d.g() when the count becomes positive and d.h() when it stops being positive. An instance
 * left active is then passed to d.c(this).
 */
package androidx.lifecycle;

public abstract class w_2 {
    public final x_2 d;
    public boolean b;
    public int c;
    public final y_2 a;

    public w_2(x_2 d, y_2 a) {
        this.d = d;
        this.c = -1;
        this.a = a;
    }

    public void d() {
    }

    public boolean e(r_2 owner) {
        return false;
    }

    public final void b(boolean newActive) {
        // Calling with the current state returns at once, so the count moves only on a real change
        // of state, for example false to true adds exactly 1.
        if (newActive == this.b) {
            return;
        }
        this.b = newActive;

        int delta;
        if (newActive) {
            delta = 1;
        } else {
            delta = -1;
        }
        int oldCount = this.d.c;
        this.d.c = oldCount + delta;

        if (!this.d.d) {
            this.d.d = true;
            try {
                int newCount = this.d.c;
                // Callbacks may change the count again, so repeat until it settles.
                while (oldCount != newCount) {
                    boolean has = oldCount > 0;
                    boolean hasnt = newCount > 0;
                    oldCount = newCount;
                    if (has && !hasnt) {
                        this.d.h();
                    } else if (!has && hasnt) {
                        this.d.g();
                    }
                    newCount = this.d.c;
                }
            } finally {
                this.d.d = false;
            }
        }

        if (this.b) {
            this.d.c(this);
        }
    }

    public abstract boolean f();
}
