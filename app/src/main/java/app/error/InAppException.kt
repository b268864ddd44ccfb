/*
 * An AppException carrying the message text its caller supplies.
 */
package app.error

import app.compat.util.AppException

class InAppException(override val message: String) : AppException()
