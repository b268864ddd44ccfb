package login

/** A login request: the app and the permissions asked for. */
class LoginRequest(@JvmField val applicationId: String, @JvmField val permissions: Set<String>)
