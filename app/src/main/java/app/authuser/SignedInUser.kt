package app.authuser

/** A signed-in user, known by the name of the Firebase app it belongs to. */
class SignedInUser(@JvmField val appName: String)
