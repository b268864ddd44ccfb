/*
 * Reads device, app, storage, screen, network, advertising and location details into separate
 * JSONObjects, each from its own static method. Every method that takes a context returns null
 * when that context is null. getAdvInfo and getStorageInfo catch read failures and return null,
 * while getDeviceInfo catches only the package lookup and still returns the device fields.
 * getLocation relies on the PermissionChecker for both the permission checks and the location
 * manager.
 */
package device

import android.Manifest
import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Environment
import android.os.StatFs
import app.permissions.PermissionChecker
import org.json.JSONException
import org.json.JSONObject

/** Device, app, network, screen and location details the SDK sends with the user details. */
object DeviceInfoProvider {

    /** "WIFI", "MOBILE" or "ETHERNET" for the active network; null without one. */
    @JvmStatic
    fun getNetworkType(context: Context?): String? {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return null
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return null
        // The transports are checked in this order, so a network with both Wi-Fi and cellular
        // transport reports "WIFI"; any other transport gives null.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "MOBILE"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            else -> null
        }
    }

    /** The advertising id (`aid`) and limit-tracking flag (`lat`); null when it can't be read. */
    @JvmStatic
    fun getAdvInfo(context: Context?): JSONObject? {
        context ?: return null
        return try {
            // The class is found by reflection, so if it is not present Class.forName throws and
            // the catch below returns null.
            val client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
            val info = client.getMethod("getAdvertisingIdInfo", Context::class.java).invoke(null, context) ?: return null
            val id = info.javaClass.getMethod("getId").invoke(info) as String?
            val limited = info.javaClass.getMethod("isLimitAdTrackingEnabled").invoke(info) as Boolean
            // org.json drops a key that is put with a null value, so a null id leaves "aid" out of
            // the result.
            JSONObject().put("aid", id).put("lat", limited)
        } catch (e: Throwable) {
            null
        }
    }

    @JvmStatic
    fun getDeviceInfo(context: Context?): JSONObject? {
        context ?: return null
        val info = JSONObject()
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // toInt keeps only the low 32 bits of the long version code.
            info.put("verCode", packageInfo.longVersionCode.toInt())
            info.put("verName", packageInfo.versionName)
        } catch (e: Exception) {
            // the package is always installed; without its info only the device fields are sent
        }
        info.put("make", Build.MANUFACTURER)
        info.put("model", Build.MODEL)
        info.put("osVersion", Build.VERSION.RELEASE)
        info.put("sdkInt", Build.VERSION.SDK_INT)
        return info
    }

    @JvmStatic
    fun getAppInfo(context: Context?): JSONObject? {
        context ?: return null
        val appInfo = context.applicationInfo
        return JSONObject()
            .put("packageName", context.packageName)
            .put("appName", context.packageManager.getApplicationLabel(appInfo).toString())
            .put("targetSdk", appInfo.targetSdkVersion)
    }

    @JvmStatic
    fun getStorageInfo(): JSONObject? = try {
        // Both sizes are in bytes and describe the partition that holds the data directory.
        val stat = StatFs(Environment.getDataDirectory().path)
        JSONObject().put("total", stat.totalBytes).put("available", stat.availableBytes)
    } catch (e: Exception) {
        null
    }

    @JvmStatic
    fun getScreenSize(context: Context?): JSONObject? {
        val metrics = context?.resources?.displayMetrics ?: return null
        return JSONObject()
            .put("width", metrics.widthPixels)
            .put("height", metrics.heightPixels)
            .put("density", metrics.density.toDouble())
    }

    /**
     * The last known position as {lat, lng}, or null when collection is not allowed, no location
     * permission is granted or no provider knows a position.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun getLocation(checker: PermissionChecker, allowed: Boolean): Any? {
        // Either the fine or the coarse location permission is enough; without one, no provider is
        // queried.
        if (!allowed) return null
        if (!checker.isGranted(Manifest.permission.ACCESS_FINE_LOCATION) &&
            !checker.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) return null
        val manager = checker.locationManager as LocationManager? ?: return null
        // Only enabled providers are asked, and one that throws SecurityException is skipped. The
        // fix with the latest time wins: for example, gps at 1000 ms and network at 2000 ms gives
        // the network fix.
        val location = manager.getProviders(true).mapNotNull {
            try { manager.getLastKnownLocation(it) } catch (e: SecurityException) { null }
        }.maxByOrNull { it.time } ?: return null
        return JSONObject().put("lat", location.latitude).put("lng", location.longitude)
    }
}
