package pages

import screens.ScreenType

/** A page the tracked WebView reported: its ids, screen types, login state, prices and URL. */
data class PageInfo(
    val uuid: String,
    val usid: String,
    val sid: String,
    val screenTypes: ArrayList<ScreenType>?,
    val isLogin: Boolean,
    val itemPrice: Float?,
    val cartPrice: Float?,
    val url: String
)
