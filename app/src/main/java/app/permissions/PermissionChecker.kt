package app.permissions

import android.content.Context
import android.content.pm.PackageManager

/** Kind 20: answers permission checks for [context] and hands out its location service. */
class PermissionChecker(val context: Context?, val kind: Int) {
    fun isGranted(permission: String): Boolean =
        context?.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    val locationManager: Any?
        get() = context?.getSystemService(Context.LOCATION_SERVICE)
}
