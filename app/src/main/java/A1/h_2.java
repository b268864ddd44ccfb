package A1;

import androidx.lifecycle.C_2;
import androidx.lifecycle.Lifecycle;

/**
 * The process lifecycle's delayed pause: run a while after the last activity paused, it moves the
 * process to paused and, once no activity is started either, to stopped.
 */
public final class h_2 implements Runnable {
    public final Object target;
    public final int kind;

    public h_2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        C_2 owner = (C_2) target;
        if (owner.b == 0) {
            owner.c = true;
            owner.f.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        }
        if (owner.a == 0 && owner.c) {
            owner.f.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            owner.d = true;
        }
    }
}
