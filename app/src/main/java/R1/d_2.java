package R1;

import android.util.Log;
import java.util.EnumSet;
import java.util.Set;
import x1.I_2;

/** The SDK's debug log: messages of a behavior are written only when it is switched on. */
public final class d_2 {
    public static final Set<I_2> enabled = EnumSet.noneOf(I_2.class);

    private d_2() {}

    public static void l(I_2 behavior, String tag, String format, Object... args) {
        if (enabled.contains(behavior)) {
            Log.d("FacebookSDK." + tag, String.format(format, args));
        }
    }
}
