package S2;

/** The SDK features that can be switched on and off remotely. */
public enum v_2 {
    CrashReport,
    ErrorReport,
    AnrReport
}
