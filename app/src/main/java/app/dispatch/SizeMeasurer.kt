package app.dispatch

/** Gives the size in bytes a cached value counts for. */
interface SizeMeasurer {
    fun sizeOf(value: Any?): Int
}
