/*
 * Sends printf-style log calls through one priority filter and one formatter. Messages then go to
 * the installed outputs, or straight to Android's Log under the SDK tag when none are installed.
 * The aliases and overloads differ only in priority and in whether a throwable's stack trace is
 * appended. The level and the outputs are process-wide state.
 */
package logging

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import java.util.IllegalFormatException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's logger. Messages are printf-style; formatting never throws: with no arguments the
 * message is written verbatim, and a format that does not match its arguments is written raw with
 * the arguments appended.
 */
object SdkLogger {
    /**
     * Every alias refers to the same object, so a setting made through one applies to all of them.
     */
    @JvmField val logger: SdkLogger = this
    @JvmField val logWriter: SdkLogger = this
    @JvmField val LogWriter: SdkLogger = this
    @JvmField val writer: SdkLogger = this
    @JvmField val instance: SdkLogger = this
    @JvmField val log: SdkLogger = this
    @JvmField val main: SdkLogger = this

    const val TAG = "MinevelSdk"

    fun interface Output {
        fun write(priority: Int, tag: String, msg: String, t: Throwable?)
    }

    /** Messages below this priority are dropped; debug output is off until a local-debug level is set. */
    @Volatile
    private var level: Int = Log.INFO

    /**
     * The list is copy-on-write so that write can iterate over it while another thread calls
     * install.
     */
    val outputs: MutableList<Output> = CopyOnWriteArrayList()

    fun setLevel(level: Int) {
        this.level = level
    }

    /** The level for local debugging: everything for a debuggable app, else from DEBUG up. */
    fun localDebugLevel(ctx: Context): Int =
        if (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) Log.VERBOSE else Log.DEBUG

    /**
     * Clearing and adding are separate steps, so a message logged in between finds the list empty
     * and goes to Log directly.
     */
    fun install(outputs: List<Output>) {
        this.outputs.clear()
        this.outputs.addAll(outputs)
    }

    fun defaultOutputs(ctx: Context): List<Output> = listOf(createWriter(ctx))

    fun setWriter(out: Output) = install(listOf(out))

    fun createWriter(ctx: Context): Output = Output { priority, tag, msg, t ->
        if (t != null) Log.println(priority, tag, msg + '\n' + Log.getStackTraceString(t)) else Log.println(priority, tag, msg)
    }

    /**
     * The level is checked before formatting, so filtered calls skip String.format. For example,
     * at level INFO a debug call is dropped and a warn call is written.
     */
    private fun write(priority: Int, t: Throwable?, fmt: String?, args: Array<out Any?>) {
        if (priority < level) return
        val msg = format(fmt, args)
        if (outputs.isEmpty()) {
            if (t != null) Log.println(priority, TAG, msg + '\n' + Log.getStackTraceString(t)) else Log.println(priority, TAG, msg)
        } else {
            for (out in outputs) out.write(priority, TAG, msg, t)
        }
    }

    /**
     * With no arguments, "100%" is returned as it is, without being parsed. format("%d items",
     * [3]) gives "3 items", while format("%d", ["x"]) fails conversion and gives "%d x".
     */
    private fun format(fmt: String?, args: Array<out Any?>): String {
        if (fmt == null) return args.joinToString(" ")
        if (args.isEmpty()) return fmt
        return try {
            String.format(fmt, *args)
        } catch (e: IllegalFormatException) {
            fmt + " " + args.joinToString(" ")
        }
    }

    /**
     * debug, d and log all write at DEBUG and v writes at VERBOSE, none of them with a throwable.
     */
    fun debug(fmt: String?, vararg args: Any?) = write(Log.DEBUG, null, fmt, args)
    fun d(fmt: String?, vararg args: Any?) = write(Log.DEBUG, null, fmt, args)
    fun log(fmt: String?, vararg args: Any?) = write(Log.DEBUG, null, fmt, args)
    fun v(fmt: String?, vararg args: Any?) = write(Log.VERBOSE, null, fmt, args)
    fun info(fmt: String?, vararg args: Any?) = write(Log.INFO, null, fmt, args)
    fun warn(fmt: String?, vararg args: Any?) = write(Log.WARN, null, fmt, args)
    fun error(fmt: String?, vararg args: Any?) = write(Log.ERROR, null, fmt, args)

    /**
     * With a null t these behave like the overloads without a throwable. exception writes
     * t.toString() when msg is null.
     */
    fun error(t: Throwable?, fmt: String?, vararg args: Any?) = write(Log.ERROR, t, fmt, args)
    fun warn(t: Throwable?, fmt: String?, vararg args: Any?) = write(Log.WARN, t, fmt, args)
    fun warning(t: Throwable?, fmt: String?, vararg args: Any?) = write(Log.WARN, t, fmt, args)
    fun e(t: Throwable?, fmt: String?, vararg args: Any?) = write(Log.ERROR, t, fmt, args)
    fun v(t: Throwable?, fmt: String?, vararg args: Any?) = write(Log.VERBOSE, t, fmt, args)
    fun logError(t: Throwable?, fmt: String?, vararg args: Any?) = write(Log.ERROR, t, fmt, args)
    fun logWarning(t: Throwable?, fmt: String?, vararg args: Any?) = write(Log.WARN, t, fmt, args)
    fun logThrowable(t: Throwable?, fmt: String?, vararg args: Any?) = write(Log.ERROR, t, fmt, args)
    fun logFailure(t: Throwable?, fmt: String?, vararg args: Any?) = write(Log.ERROR, t, fmt, args)
    fun logException(t: Throwable, msg: String) = write(Log.ERROR, t, msg, emptyArray())
    fun exception(t: Throwable, msg: String? = null) = write(Log.ERROR, t, msg ?: t.toString(), emptyArray())
}
