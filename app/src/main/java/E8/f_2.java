package E8;

/** Kind 21 refreshes the stored app settings' callbacks on the SDK executor. */
public final class f_2 implements Runnable {
    private final int kind;

    public f_2(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 21) {
            S2.E_2.d();
        }
    }
}
