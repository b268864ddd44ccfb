/*
 * Gathers the SDK's shared helpers in one object: a retrying HTTP download, notification-channel
 * filtering, hashing, user-id creation, blackout and expiry status codes, device details as JSON,
 * JSON-to-Bundle conversion, deep-link launching and typed preference access. Every preference
 * read and write goes through getPreferences, which builds a PrefsWrapper with the crypto helper's
 * key on each call. The setters store each value's string form, encrypted, under an encoded key
 * and commit synchronously. getUserId and generateUserId work as a pair: the first reads
 * QG_USER_ID, and when it finds the -1 sentinel it asks the second for a random id and stores it.
 */
package app.compat.util

import app.recovery.BlackoutWindowParser
import app.permissions.PermissionChecker
import logging.SdkLogger
import core.BlackoutSchemaException
import channels.NotificationManagerHelper
import device.DeviceInfoProvider
import encoding.PrefKeyEncoder
import prefs.PrefsFactory
import prefs.PrefsWrapper
import crypto.CryptoUtils as PrefsKeyProvider
import runtime.ActivityTracker
import app.compat.util.SdkCoordinator as ConfigRepository

import android.app.NotificationChannel
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import java.util.regex.Matcher
import java.util.regex.Pattern

import org.json.JSONException
import org.json.JSONObject

object SdkUtils {
    @JvmField
    var activityTracker: ActivityTracker? = null

    /**
     * Returns the full body of the first attempt that gets HTTP 200. Any other status sleeps a
     * random, growing back-off before the next attempt. Other exceptions retry at once, with no
     * sleep. An interrupt stops retrying, restores the interrupt flag and ends in the IOException
     * below. Errors are rethrown after the connection and streams are closed.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun downloadWithRetry(urlString: String?): ByteArray {
        val url = URL(urlString)
        val random: Random = SecureRandom()
        var attempts = 0
        // For example, the first non-200 sleeps 0.25 to 0.75 s and raises the delay to 0.75. The
        // second then sleeps 0.375 to 1.125 s.
        var delaySeconds = 0.5
        // output of the last read, closed when that attempt fails
        var lastOutput: ByteArrayOutputStream? = null
        while (true) {
            // Each attempt opens a new connection: a disconnected one keeps its first response.
            val connection = url.openConnection() as HttpURLConnection
            var input: InputStream? = null
            try {
                connection.connect()
                // Any other status, including other 2xx codes, counts as a failed attempt.
                if (connection.responseCode == 200) {
                    input = connection.inputStream
                    val output = ByteArrayOutputStream()
                    lastOutput = output
                    val buffer = ByteArray(8192)
                    // Reads in 8 KB chunks until read returns -1, which marks the end of the
                    // stream.
                    while (true) {
                        val read: Int = input!!.read(buffer)
                        if (read == -1) {
                            break
                        }
                        output.write(buffer, 0, read)
                    }
                    connection.disconnect()
                    closeQuietly(input)
                    closeQuietly(output)
                    return output.toByteArray()
                } else {
                    // random back-off between half and one and a half times the current delay
                    val minDelay = delaySeconds * 0.5
                    val maxDelay = 1.5 * delaySeconds
                    val backOffMillis =
                        (1000.0 * ((maxDelay - minDelay) * random.nextDouble() + minDelay)).toLong()
                    SdkLogger.info("randomBackOffTimeInMillis: %d, %d", backOffMillis, attempts)
                    Thread.sleep(backOffMillis)
                    attempts++
                    connection.disconnect()
                    closeQuietly(lastOutput)
                    // The delay grows by half on each non-200 attempt, so the back-off range
                    // widens every time.
                    delaySeconds = maxDelay
                }
            } catch (e: InterruptedException) {
                SdkLogger.error(e, "Thread interrupted")
                // Restores the interrupt status that sleep cleared, so callers further up can
                // still see the interrupt.
                Thread.currentThread().interrupt()
                connection.disconnect()
                closeQuietly(input)
                closeQuietly(lastOutput)
                break
            } catch (e: Exception) {
                attempts++
                SdkLogger.error(e, "Exception in downloading")
                connection.disconnect()
                closeQuietly(input)
                closeQuietly(lastOutput)
            } catch (th: Throwable) {
                connection.disconnect()
                closeQuietly(input)
                closeQuietly(lastOutput)
                throw th
            }
            // Three counted failures, in any mix of statuses and exceptions, end the loop. A third
            // non-200 still sleeps before giving up.
            if (attempts >= 3) {
                break
            }
        }
        // No attempt read a whole body: the caller gets the failure, not a partial or empty one.
        throw IOException("download failed: $urlString")
    }

    /**
     * Keeps, in their original order, the channels whose id has the prefix tested below or equals
     * one of the two exact ids.
     */
    @JvmStatic
    fun filterAiquaChannels(collection: Collection<NotificationChannel>): ArrayList<NotificationChannel> {
        val channels: ArrayList<NotificationChannel> = ArrayList()
        for (channel in collection) {
            val id = channel.id
            if (id.startsWith("AIQUA_") || id == "po" || id == "pho") {
                channels.add(channel)
            }
        }
        return channels
    }

    @JvmStatic
    fun areAiquaChannelsRegistered(context: Context?): Boolean {
        val instance = NotificationManagerHelper.getInstance(context)
        val notificationChannels: List<NotificationChannel> = instance.manager.notificationChannels
        val size = filterAiquaChannels(notificationChannels).size
        return filterAiquaChannels(instance.getChannels().values).size == size
    }

    @JvmStatic
    fun buildErrorDetails(context: Context?, error: Throwable): JSONObject? {
        return try {
            val details = JSONObject()
            details.put("msg", error.message)
            val cause = error.cause
            if (cause != null) {
                details.put("cause", cause.message)
            }
            if (context == null) {
                details
            } else {
                val networkType = DeviceInfoProvider.getNetworkType(context)
                if (networkType == null) {
                    details.put("networkType", "none")
                } else {
                    details.put("networkType", networkType)
                }
                details
            }
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun currentTimeSeconds(): Long {
        return System.currentTimeMillis() / 1000
    }

    @JvmStatic
    fun digest(algorithm: String, data: ByteArray?): String? {
        return try {
            val instance: MessageDigest = MessageDigest.getInstance(algorithm)
            instance.update(data)
            val bytes = instance.digest()
            val sb = StringBuilder()
            for (i in bytes.indices) {
                sb.append(Integer.toHexString(bytes[i].toInt() shr 4 and 15))
                sb.append(Integer.toHexString(bytes[i].toInt() and 15))
            }
            sb.toString()
        } catch (e: NoSuchAlgorithmException) {
            null
        }
    }

    @JvmStatic
    fun generateUserId(context: Context?): Long {
        val secureRandom: Random = try {
            SecureRandom.getInstance("SHA1PRNG")
        } catch (e: NoSuchAlgorithmException) {
            SecureRandom()
        }
        var nextLong: Long = secureRandom.nextLong()
        // Math.abs(Long.MIN_VALUE) stays negative. Adding one to any negative value first makes
        // MIN_VALUE become -Long.MAX_VALUE, whose absolute value fits. The result is therefore
        // never negative and can never equal the -1 sentinel used by getUserId.
        if (nextLong < 0) {
            nextLong++
        }
        val abs: Long = Math.abs(nextLong)
        setLongPreference(System.currentTimeMillis(), context, "userIdCreateTime")
        return abs
    }

    // 1: no blackout, 2: invalid schema, 3: blackout applies, 4: it does not
    @JvmStatic
    fun getBlackoutStatus(json: JSONObject, time: Long): Int {
        val inBlackout: Boolean
        try {
            // A missing "blackout" key, or one that holds no JSON object, returns 1. Only the
            // parser's schema exception maps to 2; any other exception from it reaches the caller.
            val blackout: JSONObject = json.optJSONObject("blackout") ?: return 1
            inBlackout = BlackoutWindowParser.parse(blackout).isInBlackout(time)
        } catch (e: BlackoutSchemaException) {
            SdkLogger.error(e, "Invalid blackout window schema")
            return 2
        }
        return if (inBlackout) {
            3
        } else {
            4
        }
    }

    @JvmStatic
    fun getBooleanPreference(
        context: Context?,
        key: String?,
        defaultValue: Boolean
    ): Boolean {
        return getPreferences(context).getBoolean(key, defaultValue)
    }

    @JvmStatic
    fun getScreenAspectRatio(context: Context): Float {
        val resources: Resources = context.resources
        return resources.displayMetrics.heightPixels.toFloat() / resources.displayMetrics.widthPixels.toFloat()
    }

    @JvmStatic
    @Synchronized
    fun getUserId(context: Context?): Long {
        if (context == null) {
            return 0
        }
        var userId: Long =
            getPreferences(context).getLong("QG_USER_ID", -1)
        // -1 means no id has been stored yet. Generated ids are never negative, so a stored id is
        // never mistaken for the sentinel.
        if (userId == -1L) {
            userId = generateUserId(context)
            setLongPreference(userId, context, "QG_USER_ID")
            SdkLogger.info("Acme Id is Generated: %s", userId)
        }
        return userId
    }

    @JvmStatic
    fun getLongPreference(defaultValue: Long, context: Context?, key: String?): Long {
        return try {
            getPreferences(context).getLong(key, defaultValue)
        } catch (e: ClassCastException) {
            // stored with another type: overwrite it with the default
            setLongPreference(defaultValue, context, key)
            defaultValue
        }
    }

    @JvmStatic
    fun getUserDetails(context: Context?): JSONObject {
        val details = JSONObject()
        // A null context throws here, before any field is filled.
        val config = ConfigRepository.getInstance(context!!).inAppConfig
        // A JSONException stops the remaining fields, but the fields already added are still
        // returned.
        try {
            details.put("sdkVersion", "8.3.1")
            if (config.advertisingInfoEnabled) {
                val advInfo = DeviceInfoProvider.getAdvInfo(context)
                if (advInfo != null) {
                    details.put("advInfo", advInfo)
                    setStringPreference(context, "aid", advInfo.optString("aid"))
                }
            }
            val deviceInfo = DeviceInfoProvider.getDeviceInfo(context)
            if (deviceInfo != null) {
                details.put("deviceInfo", deviceInfo)
            }
            val displayLanguage = Locale.getDefault().displayLanguage
            if (displayLanguage != null) {
                details.put("lang", displayLanguage)
            }
            val appInfo = DeviceInfoProvider.getAppInfo(context)
            if (appInfo != null) {
                details.put("appInfo", appInfo)
            }
            val storageInfo = DeviceInfoProvider.getStorageInfo()
            if (storageInfo != null) {
                details.put("storage", storageInfo)
            }
            val timeZone: TimeZone = TimeZone.getDefault()
            SdkLogger.info("TimeZone - %s", timeZone.id)
            val timeZoneId = timeZone.id
            if (timeZoneId != null) {
                details.put("tz", timeZoneId)
            }
            val networkType = DeviceInfoProvider.getNetworkType(context)
            if (networkType != null) {
                // WIFI is reported as "wifi": true. Any other network type goes into networkType.
                if ("WIFI" == networkType) {
                    details.put("wifi", true)
                } else {
                    details.put("networkType", networkType)
                }
            }
            val screenSize = DeviceInfoProvider.getScreenSize(context)
            if (screenSize != null) {
                details.put("screenSize", screenSize)
            }
            details.put(
                "locn",
                DeviceInfoProvider.getLocation(PermissionChecker(context, 20), config.locationEnabled)
            )
            // The sub type and sub version are sent only when stored and non-empty.
            val subType =
                getStringPreferenceWithDefault(context, "aiq_sdk_sub_type", "")
            if (!subType.isEmpty()) {
                details.put("aiq_sdk_sub_type", subType)
            }
            val subVersion =
                getStringPreferenceWithDefault(context, "aiq_sdk_sub_version", "")
            if (!subVersion.isEmpty()) {
                details.put("aiq_sdk_sub_version", subVersion)
            }
            val standbyBucket =
                (context!!.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager).appStandbyBucket
            // Maps the platform's standby bucket constants to names. Any unlisted value becomes
            // "unknown".
            val bucketName: String = when (standbyBucket) {
                UsageStatsManager.STANDBY_BUCKET_ACTIVE -> "active"
                UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> "working_set"
                UsageStatsManager.STANDBY_BUCKET_FREQUENT -> "frequent"
                UsageStatsManager.STANDBY_BUCKET_RARE -> "rare"
                UsageStatsManager.STANDBY_BUCKET_RESTRICTED -> "restricted"
                else -> "unknown"
            }
            if (!bucketName.isEmpty()) {
                details.put("app_standby_bucket", bucketName)
            }
            // Sent only when an id from before recovery was stored, using -1 as the absent marker.
            val oldUserId = getPreferences(context).getLong("userId_before_recovery", -1)
            if (oldUserId != -1L) {
                details.put("userId_before_recovery", oldUserId)
            }
        } catch (e: JSONException) {
            SdkLogger.error(e, "exception in fetching user details")
        }
        return details
    }

    @JvmStatic
    fun isNonEmpty(value: String?): Boolean {
        return value != null && !value.isEmpty()
    }

    @JvmStatic
    fun getPreferences(context: Context?): PrefsWrapper {
        return PrefsFactory.getPrefsWrapper(context, PrefsKeyProvider.getEncryptionKey(context))
    }

    @JvmStatic
    fun getStringPreference(context: Context?, key: String?): String {
        return getPreferences(context).getString(key, "")
    }

    @JvmStatic
    fun getStringPreferenceWithDefault(
        context: Context?,
        key: String?,
        defaultValue: String
    ): String {
        return getPreferences(context).getString(key, defaultValue)
    }

    /** With a null default a missing key reads as null. */
    @JvmStatic
    @JvmName("getStringPreferenceWithDefaultOrNull")
    fun getStringPreferenceWithDefault(
        context: Context?,
        key: String?,
        defaultValue: String?
    ): String? {
        return getPreferences(context).getString(key, defaultValue)
    }

    @JvmStatic
    fun getWebViewVersion(context: Context): String {
        var version: String? = null
        try {
            val currentWebViewPackage: PackageInfo? = WebView.getCurrentWebViewPackage()
            if (currentWebViewPackage != null) {
                version = currentWebViewPackage.versionName
            } else {
                val defaultUserAgent: String? = WebSettings.getDefaultUserAgent(context)
                if (defaultUserAgent != null) {
                    try {
                        val matcher: Matcher =
                            Pattern.compile("Chrome/(\\d+\\.\\d+\\.\\d+\\.\\d+)")
                                .matcher(defaultUserAgent)
                        if (matcher.find()) {
                            version = matcher.group(matcher.groupCount())
                        }
                    } catch (th: Throwable) {
                        SdkLogger.error(th, "parse user agent failed: %s", defaultUserAgent)
                        version = null
                    }
                }
            }
        } catch (th: Throwable) {
            SdkLogger.error(th, "failed to get WebView version")
            version = null
        }
        return version ?: ""
    }

    @JvmStatic
    fun isOneOf(value: String?, vararg candidates: String?): Boolean {
        var found = false
        SdkLogger.info("oneOf - %s", value)
        if (value == null) {
            return false
        }
        val length = candidates.size
        var i = 0
        while (true) {
            if (i >= length) {
                break
            } else if (value == candidates[i]) {
                found = true
                break
            } else {
                i++
            }
        }
        return found
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun jsonToBundle(json: JSONObject): Bundle {
        val map = HashMap<String, Any?>()
        val keys: Iterator<String> = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = json.get(key)
            if (value !== JSONObject.NULL) {
                map[key] = value
            }
        }
        return toBundle(map)
    }

    @JvmStatic
    fun toBundle(map: HashMap<String, Any?>?): Bundle {
        val bundle = Bundle()
        if (map != null) {
            for (key in map.keys) {
                val value = map[key]
                if (!(value == null || value === JSONObject.NULL)) {
                    if (value is String) {
                        bundle.putString(key, value)
                    } else {
                        when (value) {
                            is Boolean -> bundle.putBoolean(key, value)
                            is Int -> bundle.putInt(key, value)
                            is Long -> bundle.putLong(key, value)
                            is Double -> bundle.putDouble(key, value)
                            else -> throw IllegalArgumentException("Unsupported type: " + value.javaClass)
                        }
                    }
                }
            }
        }
        return bundle
    }

    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        if (closeable != null) {
            try {
                closeable.close()
            } catch (t: Throwable) {
                SdkLogger.error(t, "close failed")
            }
        }
    }

    // 1: no expiry, 2: invalid expiry, 3: expired, 4: not expired
    @JvmStatic
    fun getExpirationStatus(json: JSONObject, timeMillis: Long): Int {
        return if (json.isNull("expiration_time")) {
            1
        } else {
            // A non-numeric value reads as 0 and falls into the invalid case.
            val expirationTime = json.optLong("expiration_time", 0)
            when {
                expirationTime <= 0 -> {
                    2
                }
                // Compares whole seconds. With expiration_time 5, timeMillis 5999 gives 5 and is
                // not expired (4). 6000 gives 6 and is expired (3).
                timeMillis / 1000 > expirationTime -> {
                    3
                }
                else -> {
                    4
                }
            }
        }
    }

    @JvmStatic
    fun openDeepLink(context: Context, deepLink: String, bundle: Bundle?) {
        if (deepLink.isNotEmpty()) {
            SdkLogger.info("Starting activity by deep link: %s", deepLink)
            val intent: Intent = Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(deepLink))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (bundle != null) {
                intent.putExtras(bundle)
            }
            try {
                context.startActivity(intent)
            } catch (th: Throwable) {
                SdkLogger.warn(th, "Start activity by deep link failed: %s", deepLink)
            }
        }
    }

    @JvmStatic
    fun saveNotificationTime(id: Long, context: Context?, key: String?) {
        val json = JSONObject()
        try {
            json.put("id", id)
            json.put("time", currentTimeSeconds())
            setStringPreference(context, key, json.toString())
        } catch (e: JSONException) {
            SdkLogger.error(e, "JSONException in setting notification and time")
        }
    }

    @JvmStatic
    fun setBooleanPreference(context: Context?, key: String?, value: Boolean) {
        val preferences = getPreferences(context)
        val edit = preferences.prefs.edit()
        edit.putString(
            PrefKeyEncoder.encode(key),
            PrefsWrapper.encryptValue(preferences, java.lang.Boolean.toString(value))
        )
        if (!edit.commit()) {
            SdkLogger.debug("setPreference fail")
        }
    }

    @JvmStatic
    fun setIntPreference(value: Int, context: Context?, key: String?) {
        val preferences = getPreferences(context)
        val edit = preferences.prefs.edit()
        edit.putString(PrefKeyEncoder.encode(key), PrefsWrapper.encryptValue(preferences, Integer.toString(value)))
        if (!edit.commit()) {
            SdkLogger.debug("setPreference fail")
        }
    }

    @JvmStatic
    fun setLongPreference(value: Long, context: Context?, key: String?) {
        val prefsWrapper: PrefsWrapper = getPreferences(context)
        val edit: SharedPreferences.Editor = prefsWrapper.prefs.edit()
        edit.putString(
            PrefKeyEncoder.encode(key),
            PrefsWrapper.encryptValue(prefsWrapper, java.lang.Long.toString(value))
        )
        if (!edit.commit()) {
            SdkLogger.debug("setPreference fail")
        }
    }

    @JvmStatic
    fun setStringPreference(context: Context?, key: String?, value: String?) {
        val preferences = getPreferences(
            context
        )
        val edit = preferences.prefs.edit()
        edit.putString(
            PrefKeyEncoder.encode(key),
            if (value == null) null else PrefsWrapper.encryptValue(preferences, value)
        )
        if (!edit.commit()) {
            SdkLogger.debug("setPreference fail")
        }
    }

    @JvmStatic
    fun setLastClickNotification(context: Context?, id: Long) {
        saveNotificationTime(id, context, "lastClickNotification")
    }

    @JvmStatic
    fun getStringPreference(context: Context?, key: String?, defaultValue: String): String =
        getStringPreferenceWithDefault(context, key, defaultValue)

    /**
     * The String and String? overloads share one JVM signature, so JvmName gives the nullable one
     * a distinct name for Java callers.
     */
    @JvmStatic
    @JvmName("getStringPreferenceOrNull")
    fun getStringPreference(context: Context?, key: String?, defaultValue: String?): String? =
        getStringPreferenceWithDefault(context, key, defaultValue)

    /** The app's secret salt, from its manifest meta-data com.minevel.app_secret_salt; "" when unset. */
    @JvmStatic
    fun secretSalt(context: Context): String =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("com.minevel.app_secret_salt").orEmpty()
}
