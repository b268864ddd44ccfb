package B2

import app.dispatch.Preconditions

/** Reports that the context of a call is gone. */
object j {
    @JvmStatic
    fun n() = Preconditions.reportContextLost()
}
