/*
 * Works in two steps: kind 0 schedules a kind-1 task 3000 ms later, and that task destroys the
 * owning InAppWebView.
 */
package app.inapp

import threading.ThreadUtils

class DelayedDestroyTask(private val owner: InAppWebView, private val kind: Int) :
    Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                ThreadUtils.postDelayed(DelayedDestroyTask(owner, 1), 3000L)
            }

            else -> {
                InAppWebView.destroyNow(owner)
            }
        }
    }

}
