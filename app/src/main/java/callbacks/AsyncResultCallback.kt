package callbacks

import bridge.BridgeError

/** Callback of an asynchronous SDK call; by default each step is handed on to the delegate. */
open class AsyncResultCallback(private val delegate: AsyncResultCallback? = null) {
    open fun onStart() {
        delegate?.onStart()
    }

    open fun onSuccess(result: Any?) {
        delegate?.onSuccess(result)
    }

    open fun onError(error: BridgeError, description: String?, throwable: Throwable?) {
        delegate?.onError(error, description, throwable)
    }

    open fun onFinish() {
        delegate?.onFinish()
    }

    fun onFailure(error: BridgeError, description: String?, throwable: Throwable?) = onError(error, description, throwable)

    fun complete() = onFinish()

    fun onResult(status: BridgeError, result: Any?, error: Any?) = onError(status, null, error as? Throwable)
}
