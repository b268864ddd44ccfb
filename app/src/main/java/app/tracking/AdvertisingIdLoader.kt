/*
 * Reads the device advertising id from Google Play services and stores it on the shared
 * EventBatcher, or clears it there. Each case that refuses the id sets batcher.advertisingId to
 * null, so an id from an earlier load never survives a later refusal.
 */
package app.tracking

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import app.compat.util.SdkCoordinator
import app.compat.util.SdkUtils
import app.remoteconfig.DataCollector
import logging.SdkLogger
import app.common.DataCollectorParser

class AdvertisingIdLoader(private val batcher: EventBatcher) {

    // The advertising id is only kept when tracking is allowed and enabled by the data collector settings.
    fun load() {
        val advertisingInfo = try {
            // Blocking Play services call; any exception, including one from being called on the
            // main thread, is logged and treated as if no info were available.
            AdvertisingIdClient.getAdvertisingIdInfo(batcher.context)
        } catch (ex: Throwable) {
            SdkLogger.error(ex, "get advertising info failed")
            null
        }
        // Locks the batcher's own monitor, which its @Synchronized updateBatchInterval also uses,
        // not the batcher's ReentrantLock.
        synchronized(batcher) {
            when {
                advertisingInfo == null || advertisingInfo.isLimitAdTrackingEnabled -> {
                    batcher.advertisingId = null
                }
                !SdkCoordinator.getInstance(batcher.context).inAppConfig.enabled -> {
                    batcher.advertisingId = null
                }
                else -> {
                    val rawConfig = SdkUtils.getStringPreference(
                        batcher.context,
                        "data_collector",
                        null
                    )
                    // Without a stored data_collector preference, the default DataCollector
                    // decides whether the id is appended.
                    val collector = if (rawConfig != null) {
                        DataCollectorParser.parse(rawConfig)
                    } else {
                        DataCollector()
                    }
                    if (!collector.appendAdvertisingId) {
                        batcher.advertisingId = null
                    } else if (advertisingInfo.id == "00000000-0000-0000-0000-000000000000") {
                        batcher.advertisingId = null
                    } else {
                        batcher.advertisingId = advertisingInfo.id
                    }
                }
            }
        }
    }
}
