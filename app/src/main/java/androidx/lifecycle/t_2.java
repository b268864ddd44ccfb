package androidx.lifecycle;

/** The lifecycle registry of an r_2 owner. */
public class t_2 extends LifecycleRegistry {
    public t_2(r_2 owner) {
        super(owner::j);
    }
}
