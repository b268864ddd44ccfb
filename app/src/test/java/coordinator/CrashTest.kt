/*
 * Tests CrashReporter with a crash from the SDK's own code. The crash is passed on to the previous
 * default handler, counted and saved as an airis and a rollbar report. FlushTask kind 1 later
 * sends both, and each saved report is cleared only after its own endpoint accepts it.
 */
package coordinator

import android.app.Application
import app.compat.util.CrashReporter
import app.compat.util.FlushTask
import app.compat.util.SdkUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CrashTest : CoordinatorFixture() {
    /**
     * Its one frame names a class under com.minevel.sdk; the test treats that as a crash from the
     * SDK.
     */
    private fun sdkCrash() = IllegalStateException("boom").apply {
        stackTrace = arrayOf(StackTraceElement("com.minevel.sdk.Worker", "run", "Worker.kt", 7))
    }

    @Test
    fun sdkCrashIsSavedChainedAndReportedLater() {
        val seen = mutableListOf<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // A default handler that records what it is given stands in during the call. The finally
        // block puts the old one back so later tests are not affected.
        Thread.setDefaultUncaughtExceptionHandler { _, t -> seen += t }
        try {
            val crash = sdkCrash()
            CrashReporter(app).uncaughtException(Thread.currentThread(), crash)
            // The reporter must pass on the very same Throwable.
            assertSame(crash, seen.single())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        assertEquals(1, SdkUtils.getPreferences(app).getInt("airis_crash_count", 0))
        // The rollbar report is saved with level "error".
        assertEquals("error", JSONObject(SdkUtils.getStringPreference(app, "rollbar_uncaught_exception", "{}")).getJSONObject("data").getString("level"))

        // the rollbar endpoint fails at the next foreground: the full report stays
        fun analytics(rollbar: String) = SdkUtils.setStringPreference(app, "analytics", JSONObject()
            .put("airis", JSONObject().put("api", server.baseUrl() + "/airis").put("aggregation", 30))
            .put("rollbar", JSONObject().put("api", server.baseUrl() + rollbar)).toString())
        analytics("/rollbar-down")
        // FlushTask runs on the calling thread here, so the assertions right after it see its
        // result.
        FlushTask(app, 1).run()
        assertEquals(1, server.crashReports.single().getInt("crash_count"))
        // The default -1 shows the key was written as 0, not removed.
        assertEquals(0, SdkUtils.getPreferences(app).getInt("airis_crash_count", -1))
        assertNull(SdkUtils.getStringPreference(app, "airis_uncaught_exception", null))
        // The rollbar send failed, so its saved report remains while the airis one is cleared.
        assertNotNull(SdkUtils.getStringPreference(app, "rollbar_uncaught_exception", null))
        // and goes out, with its stack trace, at a later one
        analytics("/rollbar")
        FlushTask(app, 1).run()
        // single() also shows the failed attempt left no report at the working path.
        val custom = server.rollbarReports.single().getJSONObject("data").getJSONObject("custom")
        assertTrue(custom.getString("stack_trace").contains("com.minevel.sdk.Worker"))
        assertNull(SdkUtils.getStringPreference(app, "rollbar_uncaught_exception", null))
    }
}
