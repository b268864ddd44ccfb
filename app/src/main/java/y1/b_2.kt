package y1

/** The key of one app-event session: access token and application id. */
data class b_2(val accessToken: String?, val applicationId: String)
