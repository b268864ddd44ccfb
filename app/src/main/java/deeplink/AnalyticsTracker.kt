/*
 * Forwards analytics calls to the SdkCoordinator singleton for the application context, which it
 * holds only weakly. Each interface method looks up the coordinator through getSdk at call time.
 * Once the context is gone, every call reports the lost context and does nothing else. The
 * callbacks list is read by EventCallbackTask, which passes each event to every listener in it.
 */
package deeplink

import analytics.AnalyticsInterface
import android.app.Application
import android.content.Context
import app.compat.util.SdkCoordinator
import app.dispatch.Preconditions
import org.json.JSONObject
import java.lang.ref.WeakReference

class AnalyticsTracker(context: Application) : AnalyticsInterface {
    
    /**
     * Weak, so this tracker does not keep the Application alive; getSdk returns null once the
     * reference is cleared.
     */
    val contextRef = WeakReference<Context>(context)
    val callbacks = ArrayList<(JSONObject) -> Unit>()

    /**
     * Overloads without properties or applicationId pass null in their place, and every sendEvent
     * overload passes true as the last argument.
     */
    override fun sendEvent(eventName: String, iapAmount: Double, applicationId: String?) {
        getSdk()?.sendEvent(eventName, null, iapAmount, applicationId, true)
    }

    override fun trackEvent(eventName: String, properties: JSONObject?) {
        getSdk()?.trackEvent(eventName, properties)
    }

    override fun sendEvent(eventName: String, amount: Double) {
        getSdk()?.sendEvent(eventName, null, amount, null, true)
    }

    override fun setAttributionWindow(value: Long) {
        getSdk()?.setAttributionWindow(value)
    }

    override fun trackSimpleEvent(eventName: String) {
        getSdk()?.trackSimpleEvent(eventName)
    }

    override fun sendEvent(eventName: String, properties: JSONObject?, iapAmount: Double?, applicationId: String?) {
        getSdk()?.sendEvent(eventName, properties, iapAmount, applicationId, true)
    }

    override fun setClickAttributionWindow(value: Long) {
        getSdk()?.setClickAttributionWindow(value)
    }

    override fun sendEvent(eventName: String, properties: JSONObject?, iapAmount: Double?) {
        getSdk()?.sendEvent(eventName, properties, iapAmount, null, true)
    }

    fun getSdk(): SdkCoordinator? {
        val appContext = contextRef.get()
        return if (appContext != null) {
            SdkCoordinator.getInstance(appContext)
        } else {
            Preconditions.reportContextLost()
            null
        }
    }
}
