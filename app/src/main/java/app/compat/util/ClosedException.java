/*
 * Checked exception with one shared instance, INSTANCE, reused rather than allocated anew.
 */
package app.compat.util;

public final class ClosedException extends AppException {
   public static final ClosedException INSTANCE = new ClosedException();
}
