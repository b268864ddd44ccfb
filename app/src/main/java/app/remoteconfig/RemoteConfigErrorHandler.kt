/*
 * Serves as the failure callback of a remote config request: it logs the throwable, then passes
 * the same callbacks, request id and error to EventClient.retryWithBackoff.
 */
package app.remoteconfig

import app.sdk.ConfigFetchCallback
import analytics.EventClient
import logging.SdkLogger as LogWriter

internal class RemoteConfigErrorHandler(
    private val fetcher: EventClient,
    private val onSuccess: ConfigFetchCallback,
    private val onFailure: ConfigFetchCallback,
    private val requestId: Int
) :(Throwable)->Unit  {
    override fun invoke(error: Throwable) {
        LogWriter.logError(error, "Failed to request remote config")
        fetcher.retryWithBackoff(onSuccess, onFailure, requestId, error)
    }
}
