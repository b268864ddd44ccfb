package types

/** Extra attributes of a type; none are used here. */
class TypeAttributes private constructor() {
    companion object {
        @JvmField
        val EMPTY = TypeAttributes()
    }
}
