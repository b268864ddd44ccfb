package app.recovery

import android.content.Context
import android.content.SharedPreferences
import logging.SdkLogger

/** Kind 27: the SDK's main preferences can no longer be decrypted; they are cleared so the SDK starts afresh. */
class PreferenceRecoverer(private val kind: Int) {
    fun recover(context: Context, prefs: SharedPreferences) {
        when (kind) {
            27 -> {
                SdkLogger.warn("preferences of %s cannot be read, clearing them", context.packageName)
                prefs.edit().clear().commit()
            }
            else -> throw IllegalStateException("unknown recoverer kind $kind")
        }
    }
}
