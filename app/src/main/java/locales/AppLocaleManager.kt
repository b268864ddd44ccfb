package locales

import androidx.collection.ArraySet
import androidx.core.os.LocaleListCompat
import java.lang.ref.WeakReference

/** The app's locale delegates and the locales requested before any delegate existed. */
abstract class AppLocaleManager {
    companion object {
        @JvmField
        val activeDelegates = ArraySet<WeakReference<AppLocaleManager>>()

        @JvmField
        var requestedLocales: LocaleListCompat? = null

        /** Set once the stored locales were compared with the framework's. */
        @JvmField
        var frameworkSyncChecked = false
    }
}
