package logging

import com.facebook.common.logging.FLog

/** Which log levels of the image pipeline are written, as its log configures them. */
object LogConfig {
    @JvmField
    val logger: LogConfig = this

    fun isLoggable(level: Int): Boolean = FLog.isLoggable(level)
}
