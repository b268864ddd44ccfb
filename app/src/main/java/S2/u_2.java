package S2;

/** Told whether a feature is enabled, once its state is known. */
public interface u_2 {
    void a(boolean enabled);
}
