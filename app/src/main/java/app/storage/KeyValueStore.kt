package app.storage

/** String settings by key, as a request answers them; null until they arrive. */
class KeyValueStore {
    var entries: HashMap<String, String?>? = null
}
