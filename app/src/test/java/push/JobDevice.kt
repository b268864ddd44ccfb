/*
 * Plays the part of the platform job scheduler for the SDK's notification job service under
 * Robolectric. runNotificationWork queues work items, creates NotificationJobIntentService and
 * starts its engine with JobParameters whose callback is this object's IJobCallback stub. The
 * service then pulls items through dequeueWork, reports each one through completeWork into
 * completed, and may call jobFinished. The first dequeueWork that finds the queue empty opens the
 * drained latch, which runNotificationWork waits on before idling the main looper. Because the
 * latch opens only once, an instance serves a single run, and tests create a new JobDevice for
 * each further run.
 */
package push

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.IJobCallback
import android.app.job.JobParameters
import android.app.job.JobWorkItem
import android.content.Intent
import android.os.Looper
import android.os.PersistableBundle
import com.minevel.aiqua.sdk.NotificationJobIntentService
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What the device's job scheduler does for the SDK's jobs, which Robolectric only records: it hands
 * a started job its parameters and, for the notification service, its queued work items.
 */
class JobDevice {
    /**
     * Holds work items in arrival order. The queue is concurrent because dequeueWork may be called
     * from the service's worker thread.
     */
    private val work = ConcurrentLinkedQueue<JobWorkItem>()
    private val drained = CountDownLatch(1)
    /**
     * Holds the work ids passed to completeWork, and tests compare its size with the number of
     * intents they sent.
     */
    val completed = ConcurrentLinkedQueue<Int>()
    var finished = false

    private val callback = object : IJobCallback.Stub() {
        override fun acknowledgeGetTransferredDownloadBytesMessage(jobId: Int, workId: Int, bytes: Long) {}
        override fun acknowledgeGetTransferredUploadBytesMessage(jobId: Int, workId: Int, bytes: Long) {}
        override fun acknowledgeStartMessage(jobId: Int, ongoing: Boolean) {}
        override fun acknowledgeStopMessage(jobId: Int, reschedule: Boolean) {}
        // Returns the next queued item. When the queue is empty it counts the latch down and
        // returns null, which tells the service there is no more work.
        override fun dequeueWork(jobId: Int): JobWorkItem? = work.poll() ?: null.also { drained.countDown() }
        // Records the id. Adding to a ConcurrentLinkedQueue returns true, so every completion is
        // acknowledged.
        override fun completeWork(jobId: Int, workId: Int): Boolean = completed.add(workId)
        override fun jobFinished(jobId: Int, reschedule: Boolean) {
            finished = true
        }
        override fun updateEstimatedNetworkBytes(jobId: Int, item: JobWorkItem?, down: Long, up: Long) {}
        override fun updateTransferredNetworkBytes(jobId: Int, item: JobWorkItem?, down: Long, up: Long) {}
        override fun setNotification(jobId: Int, id: Int, notification: Notification?, policy: Int) {}
    }

    /**
     * Binds the job id and extras to this object's callback. The remaining constructor arguments
     * are left null, zero or false.
     */
    fun parameters(jobId: Int, extras: PersistableBundle = PersistableBundle()) =
        JobParameters(callback, null, jobId, extras, null, null, 0, false, false, false, null, null, null)

    /** Starts the notification service's job with these work intents and waits until it has taken them all. */
    fun runNotificationWork(vararg intents: Intent) {
        intents.forEach { work.add(JobWorkItem(it)) }
        // create() runs the service's onCreate, after which engine is expected to be non-null.
        val service = Robolectric.buildService(NotificationJobIntentService::class.java).create().get()
        service.engine!!.onStartJob(parameters(1000))
        // Fails the test if the service has not asked for more work after the queue emptied within
        // 20 seconds.
        assertTrue("work drained", drained.await(20, TimeUnit.SECONDS))
        // Runs whatever the service posted to the main thread, such as showing the notification,
        // before the caller makes its checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        /**
         * A getter, so every read returns the application of the test that is currently running.
         */
        val app: Application get() = RuntimeEnvironment.getApplication()

        /**
         * This is the form in which the tests deliver push payloads: the QG action with the JSON
         * text in the "message" extra.
         */
        fun qg(message: String): Intent =
            Intent(app, NotificationJobIntentService::class.java).setAction("QG").putExtra("message", message)

        /**
         * Returns the notification posted under id 281739, or null if none is showing.
         */
        fun shown(): Notification? =
            shadowOf(app.getSystemService(NotificationManager::class.java)!!).getNotification(281739)
    }
}
