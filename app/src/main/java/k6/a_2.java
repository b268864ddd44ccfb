package k6;

/** The app settings callback feature; its class marks it for the crash guard. */
public final class a_2 {
    private a_2() {}
}
