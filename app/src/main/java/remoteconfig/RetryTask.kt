/*
 * A timer task for one more remote-config attempt: it passes the client's rest client and url to
 * a_2.c, with a success handler and an error handler that both get the original callbacks and the
 * raised attempt number.
 */
package remoteconfig

import analytics.EventClient
import android.support.v4.media.session.a_2
import app.remoteconfig.RemoteConfigErrorHandler
import app.remoteconfig.RemoteConfigSuccessHandler
import app.sdk.ConfigFetchCallback
import java.util.TimerTask

/** Repeats the remote-config request as the next attempt. */
class RetryTask(
    private val client: EventClient,
    private val onSuccess: ConfigFetchCallback,
    private val onFailure: ConfigFetchCallback,
    private val attempt: Int
) : TimerTask() {
    override fun run() {
        // Example: a task built with attempt 2 gives 3 to both handlers.
        val next = attempt + 1
        a_2.c(
            client.restClient, client.url,
            RemoteConfigSuccessHandler(client, onSuccess, onFailure, next),
            RemoteConfigErrorHandler(client, onSuccess, onFailure, next)
        )
    }
}
