package ui

import android.view.Window

/** A toolbar acting as the action bar: menu selections go to the wrapped window callback. */
interface ToolbarBar {
    val windowCallback: WindowCallbackWrapper

    interface WindowCallbackWrapper {
        val wrapped: Window.Callback
    }
}
