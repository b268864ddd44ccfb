package model

import android.os.Build

/** What the socket's `init` carries: the cached session ids, the page's types and values, and this device. */
class InitData(
    var uuid: String?,
    var usid: String?,
    var sid: String?,
    val pageTypes: Map<String, *>,
    val isLogin: Boolean? = null,
    val itemPrice: Float? = null,
    val cartPrice: Float? = null,
) {
    class Device(val type: String, val model: String, val vendor: String)
    class Os(val version: String, val name: String)
    class UserAgent(val device: Device, val os: Os)

    var url: String? = null
    val sdkVersion = "8.3.1"
    val userAgent = UserAgent(Device("mobile", Build.MODEL, Build.MANUFACTURER), Os(Build.VERSION.RELEASE, "Android"))
    val supportStatus = "supported"
    val device = "android"

    override fun toString() = "InitData(uuid=$uuid, usid=$usid, sid=$sid, pageTypes=${pageTypes.keys}, url=$url)"
}
