/*
 * Wraps an activity, fragment or web view so it can serve as a key. Equality compares the wrapped
 * targets, and the hash comes from the class name and hash code of the target.
 */
package app.cymenia

import android.app.Activity
import android.webkit.WebView
import androidx.fragment.app.Fragment

class TrackTarget {
    lateinit var target: Any

    /**
     * This leaves target uninitialized, so reading it, asWebView, equals, hashCode or toString
     * would throw until a web view is set.
     */
    constructor()
    constructor(activity: Activity) {
        target = activity
    }
    constructor(fragment: Fragment) {
        target = fragment
    }
    constructor(fragment: android.app.Fragment) {
        target = fragment
    }
    var webView: WebView?
        get() = asWebView()
        set(v) {
            // Null is ignored, so once set, a target cannot be cleared.
            if (v != null) target = v
        }

    fun asWebView(): WebView? {
        return if (target is WebView) {
            target as WebView?
        } else {
            null
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (javaClass != other?.javaClass) {
            return false
        }
        val trackTarget = other as TrackTarget
        return target == trackTarget.target
    }

    override fun hashCode(): Int {
        // Equal targets of the same class with consistent hash codes produce the same string,
        // which keeps this hash in line with equals.
        return toString().hashCode()
    }

    override fun toString(): String {
        return "TrackTarget<" + target.javaClass.name + ">[" + target.hashCode() + "]"
    }
}
