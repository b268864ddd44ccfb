package app.view

/** A campaign view that could not be set up: the error [key] and a [code]. */
class CampaignView(val key: String, val code: Int) : Exception(key)
