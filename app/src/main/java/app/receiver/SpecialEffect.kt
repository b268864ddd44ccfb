/*
 * A base class whose two untyped fields hold different objects depending on the constructor, and
 * each group of methods expects one of those setups. cancelSignal and isVisibleOrTransitioning
 * need the (W_2, CancellationSignal) pair. getMenuItemWrapper reads target as a Context and keeps
 * a lazily made ArrayMap in owner. register and unregister need owner to be a w_2 and keep the
 * CallbackReceiver they create in target. Calling a method after a different constructor fails
 * with a ClassCastException. Subclasses supply the filter, the request code and the receive
 * callback.
 */
package app.receiver

import android.content.Context
import android.content.IntentFilter
import android.view.MenuItem
import androidx.fragment.app.W_2
import androidx.fragment.app.Y
import app.broadcast.CallbackReceiver
import app.format.Messages
import app.text.JsUtils
import com.facebook.react.bridge.ReactApplicationContext
import h.w_2
import androidx.appcompat.view.menu.MenuItemWrapperICS
import androidx.core.internal.view.SupportMenuItem
import androidx.core.os.CancellationSignal
import androidx.collection.ArrayMap

abstract class SpecialEffect {
    var target: Any? = null
    var owner: Any? = null

    constructor(context: Context) {
        target = context
    }

    constructor(appLocaleContext: w_2) {
        owner = appLocaleContext
    }

    constructor(context: ReactApplicationContext, moduleName: String) {
        owner = context
        // target gets an EventListener whose name is built from moduleName with the fixed
        // "Universal" and "Module" parts.
        target = EventListener(JsUtils.concat("Universal", moduleName, "Module"))
    }

    constructor(operation: W_2, signal: CancellationSignal) {
        target = operation
        owner = signal
    }

    abstract fun getIntentFilter(): IntentFilter?

    abstract fun getRequestCode(): Int

    abstract fun onReceive()

    fun cancelSignal() {
        val operation = target as W_2
        val signal: CancellationSignal = owner as CancellationSignal
        // b() runs only when this signal was actually present and its removal leaves e empty;
        // calling again after removal does nothing.
        if (operation.e.remove(signal) && operation.e.isEmpty()) {
            operation.b()
        }
    }

    fun getMenuItemWrapper(item: MenuItem?): MenuItem? {
        // Items that are not a SupportMenuItem, including null, are returned as they are.
        if (item !is SupportMenuItem) {
            return item
        }
        if (owner == null) {
            owner = ArrayMap<Any, Any>(0)
        }
        // Wrappers are memoised per item, so repeat calls return the same MenuItemWrapperICS instance.
        var menuItem = (owner as ArrayMap<Any, Any>)[item] as MenuItem?
        if (menuItem == null) {
            menuItem = MenuItemWrapperICS(target as Context?, item)
            (owner as ArrayMap<Any, Any>)[item] = menuItem
        }
        return menuItem
    }

    /**
     * Returns true when the view's current state equals operation.a, or when neither state is
     * Y.VISIBLE, so INVISIBLE against GONE counts as a match. It returns false when exactly one of
     * the two is VISIBLE.
     */
    fun isVisibleOrTransitioning(): Boolean {
        val operation = target as W_2
        val view = operation.c.requireView()
        val alpha = view.alpha
        // a visible but fully transparent view counts as invisible
        var state = Y.INVISIBLE
        // Visibility values 0, 4 and 8 are the Android View VISIBLE, INVISIBLE and GONE constants;
        // a VISIBLE view with alpha 0 keeps the INVISIBLE state.
        if (alpha != 0.0f || view.visibility != 0) {
            state = when (view.visibility) {
                0 -> Y.VISIBLE
                4 -> Y.INVISIBLE
                8 -> Y.GONE
                else -> throw IllegalArgumentException(Messages.join(view.visibility, "Unknown visibility "))
            }
        }
        val y: Y = operation.a
        return if (state == y) true else if (state == Y.VISIBLE || y == Y.VISIBLE) false else true
    }

    fun register() {
        // Unregistering first means repeated calls never leave two registrations, and a filter
        // with no actions leaves nothing registered. getIntentFilter must not return null here.
        unregister()
        val intentFilter = getIntentFilter()
        if (intentFilter!!.countActions() == 0) {
            return
        }
        // unregister clears target, so each registration uses a new CallbackReceiver.
        if (target == null) {
            target = CallbackReceiver(this, 2)
        }
        (owner as w_2).p.registerReceiver(target as CallbackReceiver?, intentFilter)
    }

    fun unregister() {
        val broadcastReceiver = target as CallbackReceiver?
        if (broadcastReceiver != null) {
            try {
                (owner as w_2).p.unregisterReceiver(broadcastReceiver)
            } catch (e: IllegalArgumentException) {
                // the receiver was not registered
            }
            // Cleared even when unregisterReceiver threw, so the next register starts from a new
            // receiver.
            target = null
        }
    }
}
