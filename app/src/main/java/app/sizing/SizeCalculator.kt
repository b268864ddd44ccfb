package app.sizing

/** Gives the size in bytes an object counts for. */
interface SizeCalculator {
    fun sizeOf(o: Any): Int
}
