package app.nativelib

/** Loads a native library by its short name; true when it was loaded. */
interface LibraryLoader {
    fun loadLibrary(str: String): Boolean
}
