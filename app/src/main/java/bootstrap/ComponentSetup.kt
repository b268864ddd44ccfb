package bootstrap

import android.content.Context
import logging.SdkLogger

/** The step after the recommendation client is set up. */
object ComponentSetup {
    @JvmStatic
    fun setup(context: Context) {
        SdkLogger.debug("components set up: %s", context.packageName)
    }
}
