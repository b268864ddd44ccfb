package app.dispatch

/** Custom keys and values of a crash report. */
class KeyValueStore {
    @JvmField
    var entries: HashMap<String, String?>? = null
}
