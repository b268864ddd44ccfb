/*
 * Top-level remote configuration: push booster switch and limits plus nullable settings sections,
 * of which the success handler requires endpoints.
 */
package app.remoteconfig

data class RemoteConfig(
    val enablePushBooster: Boolean,
    val pbFetchInterval: Long,
    val pbMaxCampaigns: Int,
    val endpoints: Endpoints?,
    val analytics: Analytics?,
    val cymeNia: CymeNiaConfig?,
    val retailMediaNetwork: RmnConfig?,
    val dataCollector: DataCollector?
)
