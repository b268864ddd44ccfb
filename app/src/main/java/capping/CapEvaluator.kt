package capping

import app.compat.util.SdkCoordinator

/** After a screen view, the shown in-app campaign's state is brought up to date. */
object CapEvaluator {
    @JvmStatic
    fun evaluate() {
        SdkCoordinator.instance?.inAppManager?.refreshCampaignState()
    }
}
