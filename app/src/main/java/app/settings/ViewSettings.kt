package app.settings

/** Codeless view settings of an app: whether they are on, and what is bound. */
class ViewSettings(val enabled: Boolean, val value: Any?)

object ViewSettingsLoader {
    /** Settings by app id. */
    val settings = HashMap<String, ViewSettings>()

    @JvmStatic
    fun load(appId: String, forceRefresh: Boolean): ViewSettings? = synchronized(settings) { settings[appId] }
}
