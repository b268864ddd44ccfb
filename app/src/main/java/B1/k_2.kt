package B1

import android.content.Context
import java.util.UUID

/** The anonymous id of this install, made once and kept in preferences. */
object k_2 {
    @JvmStatic
    fun v(context: Context): String {
        val prefs = context.getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE)
        prefs.getString("anonymousAppDeviceGUID", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString("anonymousAppDeviceGUID", id).apply()
        return id
    }
}
