package app.remoteconfig

/** Holds the last config put in; peek reads it without loading anything. */
class ConfigCache {
    @Volatile
    private var container: ConfigContainer? = null

    fun put(config: ConfigContainer?) {
        container = config
    }

    fun peek(): ConfigContainer? = container
}
