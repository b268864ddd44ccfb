package bootstrap

import android.content.Context
import logging.Logger3

/** The step after the recommendation client is set up. */
object ComponentSetup {
    @JvmStatic
    fun setup(context: Context) {
        Logger3.debug("components set up: %s", context.packageName)
    }
}
