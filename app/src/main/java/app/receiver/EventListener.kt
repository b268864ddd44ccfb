package app.receiver

/** Listens for the events of the native module named [moduleName]. */
class EventListener(@JvmField val moduleName: String)
