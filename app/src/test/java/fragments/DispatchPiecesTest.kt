/*
 * Runs several behaviours of DispatchRunnable and the two DispatchTask classes under Robolectric:
 * settling a future from a Callable, forwarding a Task outcome, queueing and flushing app events,
 * a reflected SKU details query, crash metadata persistence and forced wake lock release. The
 * constructor arguments and a trailing integer pick which behaviour an instance has. Every test
 * builds the runnable, calls run() directly on the test thread and then inspects the object it
 * changed. The suppression lets the file reach internal members of the app module.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package fragments

import android.os.PowerManager
import app.appevents.AccessTokenAppId
import app.appevents.AppEvent
import app.appevents.AppEventQueue
import app.appevents.AppEventStore
import app.campaign.CampaignTask
import app.dispatch2.BillingBridge
import app.dispatch2.ParamsBuilder
import app.dispatch3.DispatchRunnable
import app.dispatch3.Task
import app.power.WakeLockHolder
import billing.ProductType
import com.facebook.react.common.futures.SimpleSettableFuture
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import metadata.EventState
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reports.EventSink
import app.cache.DispatchTask as CacheTask
import app.dispatch2.DispatchTask as TaskD2

/** The library roles of the merged DispatchTask and DispatchRunnable classes. */
@RunWith(RobolectricTestRunner::class)
class DispatchPiecesTest {

    /**
     * Robolectric's application context, used for the wake lock and for the cache directory.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun queuedCallableSettlesItsFuture() {
        val ok = SimpleSettableFuture<Any?>()
        // The test relies on run() settling the future before it returns, since get() would
        // otherwise block.
        DispatchRunnable(ok, Callable { 42 }).run()
        assertEquals(42, ok.get())

        val failed = SimpleSettableFuture<Any?>()
        DispatchRunnable(failed, Callable { throw IllegalStateException("boom") }).run()
        // A throwing callable fails the future instead of escaping run(), so get() wraps the
        // original exception in an ExecutionException.
        val e = runCatching { failed.get() }.exceptionOrNull()
        assertTrue(e is ExecutionException && e.cause is IllegalStateException)
    }

    @Test
    fun continuationPassesTheTaskOutcomeToItsSource() {
        val done = CampaignTask()
        // With 0 first, the runnable calls the Callable and passes the outcome of the Task it
        // returns on to the CampaignTask's task.
        DispatchRunnable(0, Callable { Task.forResult("r") }, done).run()
        assertEquals("r", done.task.result)

        val pending = Task()
        val waiting = CampaignTask()
        // A pending Task leaves the target incomplete, and the later error still reaches it, so
        // the outcome is forwarded when it arrives rather than read once.
        DispatchRunnable(0, Callable { pending }, waiting).run()
        assertFalse(waiting.task.isCompleted)
        pending.trySet(null, IllegalStateException("late"), false)
        assertEquals("late", waiting.task.error?.message)

        val cancelled = CampaignTask()
        // A CancellationException from the Callable itself marks the target cancelled, not failed.
        DispatchRunnable(0, Callable<Task> { throw CancellationException() }, cancelled).run()
        assertTrue(cancelled.task.isCancelled)
    }

    @Test
    fun appEventsQueueThenFlushPastTheThreshold() {
        val key = AccessTokenAppId(null, "app")
        DispatchRunnable(28, key, AppEvent("fb_mobile_purchase", emptyMap())).run()
        assertEquals(1, AppEventQueue.store.eventCount())
        // Below the threshold a flush is scheduled instead.
        assertNotNull(AppEventQueue.scheduledFuture)
        // The scheduled flush is cancelled and cleared so it cannot run against the store while
        // the next step fills it.
        AppEventQueue.scheduledFuture!!.cancel(false)
        AppEventQueue.scheduledFuture = null

        // One queued event plus 100 more plus the last one makes 102, past the threshold, so the
        // store empties and all 102 are persisted under the key.
        repeat(100) { AppEventQueue.store.getSessionEvents(key)!!.addEvent(AppEvent("e$it", emptyMap())) }
        DispatchRunnable(28, key, AppEvent("last", emptyMap())).run()
        assertEquals(0, AppEventQueue.store.eventCount())
        assertEquals(102, AppEventStore.persisted[key]!!.events.size)
    }

    /** A billing client as the older billing library shapes it, reached only by reflection. */
    interface SkuListener {
        fun onSkuDetailsResponse(result: Any?, details: List<Any?>?)
    }

    class BillingClient {
        var params: Any? = null

        /**
         * Keeps the params and answers at once, so the query has finished when run() returns.
         */
        fun querySkuDetailsAsync(params: Any?, listener: SkuListener) {
            this.params = params
            listener.onSkuDetailsResponse(null, listOf("gold"))
        }
    }

    @Test
    fun skuDetailsQueryRunsThroughTheReflectedClient() {
        val client = BillingClient()
        // The ParamsBuilder turns the product type and ids into the params object, here
        // subs:[gold] for SUBS and the gold id.
        val bridge = BillingBridge(
            client, BillingClient::class.java, SkuListener::class.java,
            BillingClient::class.java.getMethod("querySkuDetailsAsync", Any::class.java, SkuListener::class.java),
            ParamsBuilder { type, ids -> "${type.typeName}:$ids" }
        )
        var answered = false
        // With 0, the task builds the params, calls the query method by reflection and runs the
        // Runnable once the listener answers.
        TaskD2(bridge, Runnable { answered = true }, ProductType.SUBS, arrayListOf("gold"), 0).run()
        assertEquals("subs:[gold]", client.params)
        assertTrue(answered)
    }

    @Test
    fun crashMetadataIsPersistedOnlyWhenPresent() {
        // Cleared first so that files from an earlier run cannot satisfy the checks below.
        val dir = File(context.cacheDir, "crash-meta").apply { deleteRecursively() }
        val state = EventState(EventSink(dir))
        // While the user id, keys and rollouts are all empty, nothing is written for session s1.
        TaskD2(state, "s1", emptyMap<String?, Any?>(), emptyList<Any?>(), 4).run()
        assertFalse(File(dir, "s1").exists())

        state.userIdReference.set("u7", true)
        // Once a user id is set, the same call writes user-data, keys and rollouts-state as JSON
        // under the session directory.
        TaskD2(state, "s1", mapOf<String?, Any?>("plan" to "pro"), listOf("r1"), 4).run()
        assertEquals("u7", JSONObject(File(dir, "s1/user-data").readText()).getString("userId"))
        assertEquals("pro", JSONObject(File(dir, "s1/keys").readText()).getString("plan"))
        assertEquals("r1", JSONArray(File(dir, "s1/rollouts-state").readText()).getString(0))
    }

    @Test
    fun wakeLockIsForceReleasedOnTimeout() {
        val holder = WakeLockHolder(context, PowerManager.PARTIAL_WAKE_LOCK, "test:lock")
        holder.acquire(60_000)
        // Two acquisitions leave two references, so the task must drop the count to 0 and release
        // the lock, not just one reference.
        holder.acquire(60_000)
        CacheTask(holder, 10).run()
        assertFalse(holder.isHeld())
        assertEquals(0, holder.refCount)
    }
}
