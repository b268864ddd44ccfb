/*
 * Converts a Bundle into a JSON properties object and sends it as a named event to the default SDK
 * instance's event tracker.
 */
package logging

import android.content.Context
import android.os.Bundle
import app.sdk.SdkManager
import org.json.JSONObject

/** Logs app events with their bundle parameters as SDK events. */
class EventLoggerImpl(private val context: Context, private val accessToken: Any?) {

    fun logEvent(name: String?, params: Bundle?) {
        // An event with no name is dropped without logging anything.
        name ?: return
        val properties = JSONObject()
        params?.keySet()?.forEach { key -> properties.put(key, JSONObject.wrap(params.get(key))) }
        SdkManager.defaultInstance.eventTracker.trackEvent(name, properties)
    }
}
