package androidx.lifecycle;

/**
 * A live value: c counts the active observer wrappers, d is set while g() or h() runs, and c(w_2)
 * hands the value to a wrapper's observer once per version.
 */
public class x_2 {
    public int c;
    public boolean d;
    private Object value;
    private int version;

    public x_2(Object value) {
        this.value = value;
        this.version = 0;
    }

    public Object d() {
        return value;
    }

    /** Sets the value as a new version. */
    public void setValue(Object value) {
        this.value = value;
        version++;
    }

    /** Sets the value from the main thread (TaskDispatcher kind 20). */
    public void j(Object value) {
        setValue(value);
    }

    /** Called when the first observer becomes active. */
    public void g() {
    }

    /** Called when the last active observer goes inactive. */
    public void h() {
    }

    @SuppressWarnings("unchecked")
    public void c(w_2 wrapper) {
        if (!wrapper.b) {
            return;
        }
        if (!wrapper.f()) {
            wrapper.b(false);
            return;
        }
        if (wrapper.c >= version) {
            return;
        }
        wrapper.c = version;
        wrapper.a.onChanged(value);
    }
}
