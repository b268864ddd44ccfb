package locales

import android.content.Context

/** A locale delegate bound to the [context] whose locale service it reads. */
class AppLocaleManagerImpl(@JvmField val context: Context?) : AppLocaleManager()
