package H1;

import java.util.concurrent.atomic.AtomicBoolean;

/** Whether bank-card data is kept out of app events. */
public final class b_2 {
    public static final AtomicBoolean a = new AtomicBoolean(false);

    private b_2() {}
}
