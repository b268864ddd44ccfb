package tasks

import app.sdk.SdkManager
import logging.SdkLogger
import status.SdkError
import status.SdkState

/** Posted to the main thread; kind 20 publishes [state] as the SDK's state, with [error] as its cause. */
class StateNotifier(
    private val state: SdkState,
    private val sdk: SdkManager,
    private val error: SdkError?,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            20 -> {
                SdkLogger.debug("sdk state: %s, %s", state, error)
                SdkState.lastError = error
                sdk.state.setValue(state)
            }
        }
    }
}
