package x1;

/** What the SDK's debug log covers. */
public enum I_2 {
    APP_EVENTS
}
