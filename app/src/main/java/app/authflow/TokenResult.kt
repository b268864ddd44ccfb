package app.authflow

/** The result of a token request: the ID token. */
class TokenResult(@JvmField val token: String?)
