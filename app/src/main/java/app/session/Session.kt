package app.session

/** The current session, if any. */
class Session {
    companion object {
        var current: Session? = null
    }
}
