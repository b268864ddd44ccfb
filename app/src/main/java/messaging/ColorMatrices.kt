package messaging

import android.content.Context
import logging.Logger3
import org.json.JSONObject

/** Settings the user server sends along with the user details. */
object ColorMatrices {
    /** `settings.eld` turns local debug logging on, as a settings push does. */
    @JvmStatic
    fun handle(ctx: Context, response: JSONObject) {
        val settings = response.optJSONObject("settings") ?: return
        if (settings.optBoolean("eld", false)) {
            Logger3.setLevel(Logger3.localDebugLevel(ctx))
            Logger3.debug("enable local debug from user details")
        }
    }
}
