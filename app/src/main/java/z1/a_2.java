package z1;

/** The app-events restoration feature; its class marks it for the crash guard. */
public final class a_2 {
    private a_2() {}
}
