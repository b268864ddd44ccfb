package androidx.lifecycle;

/** An observer of an x_2 value. */
public interface y_2 extends Observer<Object> {
}
