package app.requests

import app.storage.KeyValueStore

/** The answer to one request. */
class RequestResponse(val body: String?)

interface RequestCallback {
    fun onCompleted(response: RequestResponse)
}

interface BatchCallback {
    fun onBatchCompleted(batch: RequestBatch)
}

/** Requests sent together, with what runs when all are answered. */
class RequestBatch(val callbacks: List<BatchCallback>)

/** Keeps the settings its request brought back. */
class RequestOwner {
    var store: KeyValueStore? = null
        private set

    fun accept(store: KeyValueStore) {
        this.store = store
    }
}
