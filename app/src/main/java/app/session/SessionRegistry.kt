package app.session

/** Reached before a WebView is tracked, so the registry exists from then on. */
object SessionRegistry {
    @JvmField
    val holder = Holder()

    class Holder {
        fun instance(): SessionRegistry = SessionRegistry
    }
}
