package work

import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.app.job.JobWorkItem
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.IBinder
import app.job.JobEngine
import app.job.WorkQueue
import com.minevel.aiqua.sdk.NotificationJobIntentService

/**
 * The job engine of the notification service: each work intent is enqueued with the JobScheduler,
 * and when the job runs NotificationTask (kind 2) takes the items from [workQueue] one by one.
 */
abstract class JobQueue : Service() {
    @JvmField
    var engine: JobEngine? = null

    @JvmField
    var workQueue: WorkQueue? = null

    override fun onCreate() {
        super.onCreate()
        val engine = JobEngine(this)
        this.engine = engine
        workQueue = WorkQueue(engine)
    }

    override fun onBind(intent: Intent): IBinder? = engine?.binder

    companion object {
        const val JOB_ID = 1000

        @JvmStatic
        fun enqueue(context: Context, work: Intent) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, NotificationJobIntentService::class.java))
                .setOverrideDeadline(0)
                .build()
            scheduler.enqueue(job, JobWorkItem(work))
        }
    }
}
