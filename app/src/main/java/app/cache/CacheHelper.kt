/*
 * An LruCache that runs in one of two modes chosen by its constructor. Mode 0 holds up to 20
 * entries, each counted as 1, and fills a miss through create by asking the ConfigManager owner
 * for the config. Mode 1 measures entries by file length in bytes, up to 104857600 (100 MiB), and
 * deletes a file from disk when its entry is dropped. Each override switches on kind and falls
 * back to the plain LruCache behaviour in the other mode. The owner is cast without a check, so it
 * must match kind.
 */
package app.cache

import android.text.TextUtils
import androidx.collection.LruCache
import image.cache.DiskCache
import logging.SdkLogger
import com.google.android.gms.common.internal.Preconditions
import java.io.File

class CacheHelper : LruCache<String, Any> {
    // 0: config cache backed by a ConfigManager, 1: file cache backed by a DiskCache
    val kind: Int
    val owner: Any

    /**
     * With the default sizeOf of 1 per entry, the limit of 20 is a count of entries.
     */
    constructor(configManager: ConfigManager) : super(20) {
        kind = 0
        owner = configManager
    }

    constructor(diskCache: DiskCache) : super(104857600) {
        kind = 1
        owner = diskCache
    }

    /**
     * A file that no longer exists counts as 0, so it takes up no budget; toInt keeps only the low
     * 32 bits of the Long length.
     */
    override fun sizeOf(key: String, value: Any): Int {
        return when (kind) {
            1 -> {
                val file = value as File
                return if (file.exists()) file.length().toInt() else 0
            }
            else -> super.sizeOf(key, value)
        }
    }

    /**
     * In mode 1 a failure while trimming is logged and not rethrown. When this instance is the
     * owner's lruCache, the DiskCache is also flagged for a rebuild.
     */
    override fun trimToSize(maxSize: Int) {
        return when (kind) {
            1 -> {
                try {
                    super.trimToSize(maxSize)
                } catch (th: Throwable) {
                    if (equals((owner as DiskCache).lruCache)) {
                        SdkLogger.error(th, "trim to size failed (rebuild)")
                        (owner as DiskCache).rebuildRequired = true
                    } else {
                        SdkLogger.error(th, "trim to size failed")
                    }
                }
            }
            else -> super.trimToSize(maxSize)
        }
    }

    /**
     * The file is deleted only when no new value replaces it or the new value has a different
     * path. A put with the same path only logs an update, so the file on disk is kept.
     */
    override fun entryRemoved(evicted: Boolean, key: String, oldValue: Any, newValue: Any?) {
        return when (kind) {
            1 -> {
                val file = oldValue as File
                val file2 = newValue as File?
                if (file.path != file2?.path) {
                    if (file.delete()) SdkLogger.debug("remove disk cache (delete): %b, %s", evicted, file) else SdkLogger.debug("remove disk cache (delete) failed: %b, %s", evicted, file)
                } else {
                    SdkLogger.debug("update disk cache: %b, %s", evicted, file)
                }
            }
            else -> super.entryRemoved(evicted, key, oldValue, newValue)
        }
    }

    /**
     * In mode 0 the key is an app id that must not be empty. When the database flag is on, the
     * stored payload is parsed and cached through cacheConfig. Otherwise a value is produced only
     * for a non-null configs entry whose zza() is non-zero.
     */
    override fun create(key: String): Any? {
        return when (kind) {
            0 -> {
                val str = key
                Preconditions.checkNotEmpty(str)
                (owner as ConfigManager).let {
                    return if ((it.services as AppServices).config.isEnabled(null as String?, ClearRunnable.eesConfigFromDatabase)) {
                        it.ensureReady()
                        Preconditions.checkNotEmpty(str)
                        val configStore = it.backend.configStore
                        Checks.ensureInitialized(configStore)
                        val storedConfig = configStore.queryConfig(str)
                        if (storedConfig == null) {
                            null
                        } else {
                            val logger = (it.services as AppServices).logger
                            AppServices.ensureInitialized(logger)
                            logger.debug.log(str, "Populate EES config from database on cache miss. appId")
                            it.cacheConfig(str, it.parseConfig(str, storedConfig.payload as ByteArray))
                            // Reading from snapshot() returns whatever cacheConfig stored without
                            // starting a fresh create on a miss; the result is null if nothing was
                            // stored.
                            it.configCache.snapshot()[str] as EesConfig?
                        }
                    } else {
                        it.ensureReady()
                        Preconditions.checkNotEmpty(str)
                        if (!TextUtils.isEmpty(str)) {
                            val map = it.configs
                            val entry = map[str] as ConfigEntry?
                            if (entry != null && entry.zza() != 0) {
                                if (map.containsKey(str) && map[str] != null) {
                                    it.cacheConfig(str, map[str] as ConfigEntry)
                                } else {
                                    it.loadConfig(str)
                                }
                                return it.configCache.snapshot()[str] as EesConfig?
                            }
                        }
                        // A null result from create tells LruCache to cache nothing for this key.
                        null as EesConfig?
                    }
                }
            }
            else -> super.create(key)
        }
    }
}
