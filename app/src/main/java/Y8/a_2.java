package Y8;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Throwable helpers. */
public final class a_2 {
    private a_2() {}

    /** The throwable's stack trace as text. */
    public static String b(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
