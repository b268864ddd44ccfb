package tasks

import android.app.Application
import android.content.Context
import app.sdk.SdkManager
import logging.SdkLogger
import runtime.ActivityTracker
import runtime.AppState

/** Holds the SDK instance; kind 24 holds [SdkManager.defaultInstance]. */
class InstanceProvider(private val kind: Int) {
    fun get(): SdkManager = SdkManager.defaultInstance
    fun current(): SdkManager = get()
    fun getInstance(): SdkManager = get()
    fun instance(): SdkManager = get()
    fun getSdk(): SdkManager = get()

    /**
     * Called at process start: keeps the application, follows its activities through the SDK's
     * lifecycle observer, configures the SDK from the manifest meta-data and creates its push
     * module, which the host's messaging service hands new tokens to.
     */
    fun init(app: Application) {
        val sdk = get()
        if (sdk.application === app) return
        sdk.application = app
        ActivityTracker.initialize(app, AppState.BACKGROUND)
        ActivityTracker.instance.addListener(sdk.lifecycleObserver)
        sdk.configure(null)
        sdk.createPush(app)
    }

    fun onContextUnavailable() {
        SdkLogger.warn("sdk context unavailable")
    }

    companion object {
        /** Warns when the SDK is used before [init] gave it the application. */
        @JvmStatic
        fun ensureInitialized() {
            if (SdkManager.defaultInstance.application == null) {
                SdkLogger.warn("sdk not initialized")
            }
        }

        @JvmStatic
        fun ensureInitialized(context: Context) {
            SdkManager.instanceProvider.init(context.applicationContext as Application)
        }

        @JvmStatic
        fun fail() {
            SdkLogger.warn("unsupported")
        }
    }
}
