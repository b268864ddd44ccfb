package androidx.emoji2.text

import java.util.concurrent.ThreadPoolExecutor
import loader.LoadCallback

/** Passes the load result on to [source] and shuts the loading [executor] down either way. */
class i(private val source: LoadCallback, private val executor: ThreadPoolExecutor) : LoadCallback {
    override fun onLoaded(metadata: Any?) {
        try {
            source.onLoaded(metadata)
        } finally {
            executor.shutdown()
        }
    }

    override fun onFailed(throwable: Throwable) {
        try {
            source.onFailed(throwable)
        } finally {
            executor.shutdown()
        }
    }
}
