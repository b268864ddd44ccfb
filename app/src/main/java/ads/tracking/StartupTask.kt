/*
 * Kind 0 queues a kind 1 copy of itself through execute2, so the sending runs as a separate task,
 * and kind 1 asks the owner to send the unsent events for the application.
 */
package ads.tracking

import analytics.EventClient
import android.app.Application

class StartupTask(
    val owner: EventClient,
    val application: Application,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val application = application
                (owner as EventClient).execute2(StartupTask(owner, application, 1))
            }
            else -> {
                val owner = owner
                val application = application
                owner.sendUnsentEvents(application)
            }
        }
    }
}
