/*
 * Abstract checked exception that ClosedException and EmptyResultException extend.
 */
package app.compat.util;

public abstract class AppException extends Exception {
}
