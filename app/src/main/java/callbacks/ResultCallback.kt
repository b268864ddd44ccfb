package callbacks

import android.webkit.WebView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import org.json.JSONObject
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

/**
 * Kind 4: user-details result of the coordinator (first) for a context (second); kind 7: settles the
 * page promise with id second in WebView first; kind 17: wakes the threads waiting on condition
 * second of lock first when a task completes.
 */
class ResultCallback(@JvmField val kind: Int, private val first: Any?, private val second: Any?) : OnCompleteListener<Any?> {
    val repository: Any? get() = first
    val context: Any? get() = second

    fun onResult(result: Any?) {
        when (kind) {
            7 -> {
                val webView = first as WebView
                val id = JSONObject.quote(second.toString())
                val script = if (result != null) {
                    "MinevelSdk.resolve($id, $result)"
                } else {
                    "MinevelSdk.reject($id, \"no result\")"
                }
                webView.post { webView.evaluateJavascript(script, null) }
            }
            else -> {}
        }
    }

    override fun onComplete(task: Task<Any?>) {
        if (kind == 17) {
            val lock = first as ReentrantLock
            lock.lock()
            try {
                (second as Condition).signalAll()
            } finally {
                lock.unlock()
            }
        }
    }
}
