package platform

/** The app a crash reporter instance belongs to, by name. */
class AppInstance(@JvmField val name: String)
