/*
 * Checked exception with one shared instance, INSTANCE, reused rather than allocated anew.
 */
package app.compat.util;

public final class EmptyResultException extends AppException {
   public static final EmptyResultException INSTANCE = new EmptyResultException();
}
