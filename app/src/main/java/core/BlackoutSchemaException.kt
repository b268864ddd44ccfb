/*
 * An exception with an optional message, null by default; it keeps no cause.
 */
package core

class BlackoutSchemaException(message: String? = null) : Exception(message)
