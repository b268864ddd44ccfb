package analytics

import app.sdk.SdkManager

/** Whether the SDK's analytics can log: it has its application. */
object AnalyticsSdk {
    @JvmStatic
    fun isInitialized(): Boolean = SdkManager.defaultInstance.application != null
}
