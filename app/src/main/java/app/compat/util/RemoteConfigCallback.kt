package app.compat.util

import app.remoteconfig.DataCollector
import app.remoteconfig.RemoteConfig

/**
 * The coordinator's remote-config success: the batch interval follows the stored data collector,
 * and the recommendation client, session listener and first session are set up.
 */
class RemoteConfigCallback(
    private val coordinator: SdkCoordinator,
    private val previous: DataCollector,
    private val appId: String,
) : (RemoteConfig) -> Unit {
    override fun invoke(config: RemoteConfig) {
        coordinator.eventQueue.updateBatchInterval()
        SdkCoordinator.initRecommendation(coordinator, appId, coordinator.minevelIdValue)
    }
}
