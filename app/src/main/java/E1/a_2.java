package E1;

import android.content.Context;

/** Registers privacy-sandbox triggers for the app [context]. */
public final class a_2 {
    public final Context context;

    public a_2(Context context) {
        this.context = context;
    }
}
