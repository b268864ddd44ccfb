package cache

/** Checks a cached value against the type tag stored with it. */
object CacheStorage {
    fun checkType(value: Int, type: String) = check(type, "Int")

    fun checkType(value: Boolean, type: String) = check(type, "Boolean")

    fun checkType(value: String, type: String) = check(type, "String")

    private fun check(type: String, expected: String) {
        if (type != expected) throw ClassCastException("cached $type is not $expected")
    }
}
