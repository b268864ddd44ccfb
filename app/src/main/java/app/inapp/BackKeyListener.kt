/*
 * Consumes the back key on key-down: it logs the press, asks the held overlay web view to
 * arrangeDestroy(true) and returns true; other keys and key-up return false.
 */
package app.inapp

import android.view.KeyEvent
import android.view.View
import logging.SdkLogger
import kotlin.jvm.internal.Ref

class BackKeyListener(private val webView: Ref.ObjectRef<OverlayWebView>) : View.OnKeyListener {
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (event!!.action == KeyEvent.ACTION_DOWN) {
                SdkLogger.d("back pressed: %d, %s", keyCode, event)
                webView.element.arrangeDestroy(true)
                return true
            }
        }
        return false
    }
}
