package tracking

import android.app.Application
import storage.CacheStorage

/** The CymeNia cache: expiring values, kept apart in the "cymenia_cache" preferences. */
class LocalCacheStorage(application: Application) : CacheStorage(application, "cymenia_cache")
