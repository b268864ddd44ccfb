package screens

/**
 * A page type a tracked page reports, such as its role in a shop. Predefined types are nested
 * objects, found by name; any other name makes a new instance.
 */
open class ScreenType(val typeName: String) {
    override fun equals(other: Any?): Boolean = other is ScreenType && other.typeName == typeName

    override fun hashCode(): Int = typeName.hashCode()

    override fun toString(): String = typeName
}
