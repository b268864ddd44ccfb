package app.cache

/**
 * The measurement stand-in's per-app EES (tagging) configs for CacheHelper kind 0: the service's
 * [configs], a [backend] store they are saved to, and [configCache] in front of both.
 */
class ConfigManager(@JvmField val services: AppServices) {
    class StoredConfig(val payload: ByteArray)

    class ConfigStore {
        val rows = HashMap<String, ByteArray>()

        fun queryConfig(appId: String): StoredConfig? = rows[appId]?.let { StoredConfig(it) }
    }

    class Backend {
        val configStore = ConfigStore()
    }

    val backend = Backend()
    val configs = HashMap<String, ConfigEntry>()
    val configCache = CacheHelper(this)

    fun ensureReady() = AppServices.checkInitialized(services)

    fun cacheConfig(appId: String, config: Any) {
        configCache.put(appId, if (config is ConfigEntry) EesConfig(config.raw) else config)
    }

    fun parseConfig(appId: String, bytes: ByteArray): EesConfig = EesConfig(String(bytes, Charsets.UTF_8))

    fun loadConfig(appId: String) {
        backend.configStore.queryConfig(appId)?.let { cacheConfig(appId, parseConfig(appId, it.payload)) }
    }
}

/** A config as the service delivers it; [zza] is its version, 0 for none. */
class ConfigEntry(val raw: String, private val version: Int) {
    fun zza(): Int = version
}

/** A parsed EES config. */
class EesConfig(val raw: String)

object ClearRunnable {
    @JvmField
    val eesConfigFromDatabase = Flag("measurement.ees.config_from_database", false)
}
