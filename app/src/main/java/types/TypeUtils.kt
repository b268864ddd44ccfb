package types

object TypeUtils {
    /** A nullable type renders with a trailing ?. */
    @JvmStatic
    fun isNullable(type: Type): Boolean = type.toString().endsWith("?")
}
