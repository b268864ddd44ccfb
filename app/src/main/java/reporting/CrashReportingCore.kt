package reporting

import android.content.Context
import common.AttributeStore

/** The crash reporting core: its [controller] holds the app context and the user's metadata. */
class CrashReportingCore(@JvmField val controller: Controller) {
    class UserMetadata {
        @JvmField
        val customKeys: Any = AttributeStore()
    }

    class Controller(@JvmField val context: Context?) {
        @JvmField
        val userMetadata = UserMetadata()
    }
}
