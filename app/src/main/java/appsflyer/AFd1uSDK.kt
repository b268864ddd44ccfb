package appsflyer

import android.util.Log

/** The attribution SDK's exception tracker: logs each failure and keeps the last one. */
class AFd1uSDK {
    @Volatile
    var lastFailure: Throwable? = null

    fun track(failure: Throwable, message: String) {
        lastFailure = failure
        Log.e("AppsFlyer", message, failure)
    }

    companion object {
        @JvmStatic
        fun a(tracker: AFd1uSDK, failure: Throwable, message: String) = tracker.track(failure, message)
    }
}
