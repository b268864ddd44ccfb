package app.core

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

/** A Firebase app as the auth code sees it. */
class AppInstance(@JvmField val app: FirebaseApp) {
    val options: FirebaseOptions
        get() = app.options

    val name: String
        get() = app.name

    /** Throws IllegalStateException if the app has been deleted (reading its name checks that). */
    fun ensureAlive() {
        app.name
    }

    companion object {
        @JvmStatic
        fun forName(name: String): AppInstance = AppInstance(FirebaseApp.getInstance(name))
    }
}
