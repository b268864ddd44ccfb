package app.storage

import android.content.SharedPreferences

/** Batches writes to a plain preference file; the caller applies the editor. */
class AppPrefsEditor(prefs: SharedPreferences) {
    @JvmField
    val editor: SharedPreferences.Editor = prefs.edit()

    fun putBoolean(key: String, value: Boolean) {
        editor.putBoolean(key, value)
    }
}
