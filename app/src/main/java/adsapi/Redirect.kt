/*
 * Holds a nullable redirect type and URL, with value equality over both. ImageAd.toJson writes
 * them as the type and url keys of its redirect object.
 */
package adsapi

class Redirect(val type: String?, val url: String?) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Redirect) return false

        if (type != other.type) return false
        if (url != other.url) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type?.hashCode() ?: 0
        result = 31 * result + (url?.hashCode() ?: 0)
        return result
    }

    override fun toString() = "Redirect(type=$type, url=$url)"
}
