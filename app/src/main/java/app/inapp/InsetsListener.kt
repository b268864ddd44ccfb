/*
 * Resizes CreativeStudioView's cached web view around the software keyboard on API 30 and later.
 * While the IME is visible, the height left in the root view after the status and navigation bars
 * is compared with the keyboard height, and the web view shrinks to fit above the keyboard when
 * there is room. When the IME hides, the height returns to MATCH_PARENT. Insets are passed on to
 * the root view in every case.
 */
package app.inapp

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.annotation.RequiresApi
import logging.SdkLogger
import kotlin.math.abs

@RequiresApi(Build.VERSION_CODES.R)
class InsetsListener(private val owner: CreativeStudioView) : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
        // When no cached web view is available, the insets are only forwarded.
        when (val webView = CreativeStudioView.cachedView?.get()) {
            null -> {}
            else -> {
                when (insets.isVisible(WindowInsets.Type.ime())) {
                    true -> {
                        val keyboard = insets.getInsets(WindowInsets.Type.ime())
                        // Each height is the absolute difference of bottom and top, and a bar that
                        // is not visible counts as 0.
                        val keyboardHeight = abs(keyboard.bottom - keyboard.top)

                        val status = when (insets.isVisible(WindowInsets.Type.statusBars())) {
                            true -> insets.getInsets(WindowInsets.Type.statusBars()).let { abs(it.bottom - it.top) }
                            else -> 0
                        }

                        val navigation = when (insets.isVisible(WindowInsets.Type.navigationBars())) {
                            true -> insets.getInsets(WindowInsets.Type.navigationBars()).let { abs(it.bottom - it.top) }
                            else -> 0
                        }

                        // Example: a root of 2400 with status 80 and navigation 120 gives 2200; a
                        // 900 keyboard leaves 1300, while a keyboard of 2200 or more changes
                        // nothing.
                        val space = owner.rootView.measuredHeight - status - navigation
                        val available = space > keyboardHeight
                        when (available) {
                            true -> {
                                val layoutParams = webView.layoutParams
                                SdkLogger.d("ime visible: %d, %d, %d, %d", space, status, navigation, keyboardHeight)
                                layoutParams.height = space - keyboardHeight
                                webView.layoutParams = layoutParams
                            }

                            else -> {
                                SdkLogger.d("ime visible (not enough space): %d, %d, %d, %d", space, status, navigation, keyboardHeight)
                            }
                        }
                    }

                    else -> {
                        SdkLogger.d("ime invisible")

                        val layoutParams = webView.layoutParams
                        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                        webView.layoutParams = layoutParams
                    }
                }

            }
        }

        // Falls back to the unchanged insets if the root view is null.
        return owner.rootView?.onApplyWindowInsets(insets) ?: insets
    }
}
