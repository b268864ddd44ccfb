package messaging

import android.content.Context
import logging.SdkLogger
import org.json.JSONObject

/** Settings the user server sends along with the user details. */
object ColorMatrices {
    /** `settings.eld` turns local debug logging on, as a settings push does. */
    @JvmStatic
    fun handle(ctx: Context, response: JSONObject) {
        val settings = response.optJSONObject("settings") ?: return
        if (settings.optBoolean("eld", false)) {
            SdkLogger.setLevel(SdkLogger.localDebugLevel(ctx))
            SdkLogger.debug("enable local debug from user details")
        }
    }
}
