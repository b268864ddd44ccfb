package app.reactnative

import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuHostHelper
import menu.MenuEventCallback

/** ActionMenuView's menu-builder callback. */
internal val ActionMenuView.A: MenuEventCallback?
    get() = field("mMenuBuilderCallback") as? MenuEventCallback

/** ActionMenuView's item-click listener. */
internal val ActionMenuView.F: Any?
    get() = field("mOnMenuItemClickListener")

/** Toolbar's menu host helper. */
internal val Toolbar.L: MenuHostHelper
    get() = field("mMenuHostHelper") as MenuHostHelper

/** The menu providers of a menu host helper. */
internal val MenuHostHelper.c: Any?
    get() = field("mMenuProviders")

/** Toolbar's item-click listener. */
internal val Toolbar.N: Any?
    get() = field("mOnMenuItemClickListener")

/** A private field of these library classes, which keep it from their public API. */
private fun Any.field(name: String): Any? {
    var type: Class<*>? = javaClass
    while (type != null) {
        try {
            return type.getDeclaredField(name).apply { isAccessible = true }.get(this)
        } catch (e: NoSuchFieldException) {
            type = type.superclass
        }
    }
    return null
}
