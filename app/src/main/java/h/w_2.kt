package h

import android.content.Context

/** The context a delegate registers its broadcast receivers with, [p]. */
class w_2(@JvmField val p: Context)
