package logging

import android.util.Log

/** Writes one image pipeline message at a priority. */
object LogHelper {
    @JvmStatic
    fun log(priority: Int, tag: String, message: String) {
        Log.println(priority, tag, message)
    }
}
