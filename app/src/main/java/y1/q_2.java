package y1;

import S2.E_2;

/** Keeps the app settings it is told, for the app events that wait for them. */
public final class q_2 implements E_2.Callback {
    public E_2.Settings settings;

    @Override
    public void a(E_2.Settings settings) {
        this.settings = settings;
    }
}
