package callbacks

import app.client.RemoteConfigListener
import app.remoteconfig.RemoteConfig
import app.sdk.SdkManager

/** Told of each fetched remote config; kind 20 re-applies its CymeNia and RMN sections to [sdk]. */
class ConfigCallback(private val sdk: SdkManager, private val kind: Int) : RemoteConfigListener {
    override fun invoke(config: RemoteConfig) {
        when (kind) {
            20 -> sdk.application?.let {
                sdk.configureCymeNia(it)
                sdk.configureRmn(it)
            }
        }
    }
}
