package core

import ads.events.AdsEventListener
import ads.tracking.NoOpAdListener
import app.sdk.SdkManager
import logging.SdkLogger
import rmnimpl.RmnSdk

/** The ads side of the SDK: the current ads client (the RMN client once configured) and the event logger. */
class AdsSdk {
    val listener: AdsEventListener
        get() = (SdkManager.INSTANCE.rmn as? RmnSdk)?.client ?: NoOpAdListener()

    fun getAdsListener(): AdsEventListener = listener

    val events get() = SdkManager.INSTANCE.eventTracker

    class Holder {
        fun get(): AdsSdk = instance
        fun current(): AdsSdk = instance
        fun getInstance(): AdsSdk = instance
    }

    companion object {
        private val instance = AdsSdk()
        val holder = Holder()

        @JvmStatic
        fun warnNotInitialized() {
            SdkLogger.warn("RMN SDK not initialized")
        }

        @JvmStatic
        fun requireInstance(): AdsSdk = instance
    }
}
