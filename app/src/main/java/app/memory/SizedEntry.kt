package app.memory

/** A cached object that knows its size. */
interface SizedEntry {
    fun sizeInBytes(): Int
}
