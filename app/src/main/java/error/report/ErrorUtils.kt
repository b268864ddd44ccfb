/*
 * Turns throwables into JSON reports and stores a report of an uncaught error in preferences, and
 * also holds unrelated stateless helpers for image downsampling, banner-ad parsing, dynamic
 * proxies, stream skipping, view measure specs and reflection types. buildErrorJson renders one
 * throwable, appendErrorChain walks its suppressed and cause links through it, and
 * saveUncaughtError picks between the two before adding app, device and user fields. The largest
 * part maps Kotlin types to JVM types: mapType recurses through suspend function types,
 * primitives, built-in classes, arrays, inline classes, type parameters and aliases, and it calls
 * getJvmClassName for ordinary classes. The Flags overload of mapType converts its flags through
 * toMappingMode and then delegates. The companion keeps no fields, so any shared state comes from
 * singletons such as SdkManager, AppInfo and SdkCoordinator and from the preference store.
 */
package error.report

import aliases.TypeAliasDescriptor
import android.content.Context
import android.os.Build
import android.os.Trace
import android.view.View
import logging.SdkLogger as AppLog
import adsapi.ImageAd as BannerAd
import adsapi.PostBannerAdsResponse as BannerResponse
import adsapi.BannerAdsPlacement as Placement
import adsapi.Redirect
import builtins.KotlinBuiltIns
import builtins.StandardFqNames
import builtins.SuspendFunctionTypes
import checker.SimpleTypeSystemContext
import codegen.types.Flags
import com.facebook.imagepipeline.image.EncodedImage
import com.google.firebase.messaging.RemoteMessage
import data.DataUpdater
import data.PendingActionsCollector
import descriptorimpl.PackageFragmentDescriptorImpl
import descriptors.ClassDescriptor
import descriptors.ClassKind
import descriptors.PackageFragmentDescriptor
import descriptors.TypeParameterDescriptor
import app.sdk.SdkManager
import errortypes.ErrorTypes
import functions.GenericTypeWriter
import functiontypes.FunctionTypes
import com.facebook.imageformat.DefaultImageFormats
import inlineclasses.InlineClassUtils
import java.io.Closeable
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import javareflect.ReflectClassUtil
import javareflect.ReflectJavaAnnotation
import jvmannotations.JvmAnnotationNames
import jvmnames.JvmClassName
import jvmnames.JvmPrimitiveType
import jvmtypes.JvmType
import jvmtypes.JvmTypeMapping
import jvmtypes.TypeMappingMode
import kotlin.reflect.KTypeProjection
import kotlin.reflect.KVariance
import layout.MeasureMode
import logging.LogConfig
import logging.LogHelper
import names.FqName
import names.SpecialNames
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import platform.PlatformClassMap
import reflectimpl.KClassifierImpl
import reflectimpl.KTypeImpl
import reflection.ReflectionInternalError
import com.facebook.imagepipeline.common.ResizeOptions
import resize.RotationOptions
import resolve.DescriptorUtils
import sdk.AppInfo
import app.compat.util.SdkCoordinator
import app.compat.util.SdkUtils as SdkPreferences
import java.io.InputStream
import types.InlineClassTypes
import types.IntersectionTypeConstructor
import types.KotlinType
import types.KotlinTypeFactory
import types.TypeAttributes
import types.TypeProjectionImpl
import types.Variance
import typesystem.TypeSystemUtils
import typeutils.TypeUtils
import writers.NoOpGenericTypeWriter

// 全局异常捕获及上报处理
abstract class ErrorUtils {
    /**
     * Subclasses decide what happens to a reported throwable; the companion helpers never call it.
     */
    abstract fun onError(error: Throwable)
    abstract fun onMessageReceived(message: RemoteMessage)

    companion object {
        // Keeps at most the first 127 characters, so a 200-character name becomes its first 127
        // and a 50-character name is returned unchanged. beginTrace relies on this because
        // Trace.beginSection rejects section names longer than 127 characters.
        fun truncate(s: String): String {
            return if (s.length <= 127) s else s.substring(0, 127)
        }

        @Throws(JSONException::class)
        fun buildErrorJson(headers: String?, error: Throwable): JSONObject {
            // Builds {"frames": [...], "exception": {"class", "message"}} for a single throwable
            // and ignores its cause and suppressed list, which appendErrorChain handles. The key
            // names are the ones saveUncaughtError stores.
            val trace = JSONObject()
            val frames = JSONArray()
            val stackTrace = error.stackTrace
            // Frames are reversed so the outermost caller comes first and the throwing frame comes
            // last. An empty stack trace gives an empty frames array instead of failing.
            val frameList = if (stackTrace.isEmpty()) emptyList<StackTraceElement>() else stackTrace.toList().reversed()
            for (stackFrame in frameList) {
                val frame = JSONObject()
                frame.put("filename", stackFrame.fileName)
                // Unknown or native frames carry a non-positive line number, so "lineno" is left
                // out in that case and never written as zero or a negative value.
                if (stackFrame.lineNumber > 0) {
                    frame.put("lineno", stackFrame.lineNumber)
                }
                frame.put("class_name", stackFrame.className ?: "(Unknown Class)")
                if (stackFrame.isNativeMethod) {
                    frame.put("method", "(Native Method)")
                } else {
                    frame.put("method", stackFrame.methodName ?: "(Unknown Method)")
                }
                frames.put(frame)
            }
            trace.put("frames", frames)
            val exception = JSONObject()
            // With a header the class reads, for example, "Caused by: java.io.IOException", which
            // marks how this entry relates to the previous one in a chain.
            val className = if (headers == null) {
                error.javaClass.name
            } else {
                headers + ": " + error.javaClass.name
            }
            exception.put("class", className)
            // org.json drops a key that is put with a null value, so a throwable without a message
            // has no "message" key at all.
            exception.put("message", error.message)
            trace.put("exception", exception)
            return trace
        }

        @Throws(JSONException::class)
        fun appendErrorChain(error: Throwable, chain: JSONArray, headers: String?) {
            // Fills the chain depth-first: the error itself, then each suppressed throwable with
            // its own subtree, then the cause. For example, A caused by B, where B carries
            // suppressed C, gives [A, "Caused by: B", "Suppressed: C"], and only the top entry has
            // no header.
            chain.put(buildErrorJson(headers, error))
            for (throwable in error.suppressed) {
                appendErrorChain(throwable, chain, "Suppressed")
            }
            val cause = error.cause
            if (cause != null) {
                appendErrorChain(cause, chain, "Caused by")
            }
        }

        // Runs every collected action; failures are combined and rethrown once all actions have run.
        suspend fun runPendingActions(steps: List<*>, updater: DataUpdater) {
            val pendingActions = ArrayList<suspend () -> Unit>()
            // pendingActions is handed to the collector, and only what it holds after update
            // returns is run below, in list order.
            updater.update(PendingActionsCollector(steps, pendingActions, null))
            var failure: Throwable? = null
            for (action in pendingActions) {
                try {
                    action()
                } catch (e: Throwable) {
                    // The earliest failure becomes the one that is thrown, and each later one is
                    // attached to it as suppressed, so no failure is lost and one failure does not
                    // stop the remaining actions.
                    if (failure == null) {
                        failure = e
                    } else {
                        failure.addSuppressed(e)
                    }
                }
            }
            if (failure != null) {
                throw failure
            }
        }

        // Builds a report of the error with app, device and user context, logs it, and writes it
        // as a string under a fixed preference key. Any exception while building the payload is
        // logged and an empty JSON object is stored instead, so this method itself never throws
        // from that step.
        fun saveUncaughtError(context: Context, error: Throwable) {
            val payload: JSONObject = try {
                val data = JSONObject().put("environment", SdkManager.flavor)
                val trace = JSONObject()
                if (error != null) {
                    // A throwable with no cause is stored as a single "trace" object, while one
                    // with a cause is stored as a "trace_chain" array built by appendErrorChain,
                    // with the outermost error first.
                    if (error.cause == null) {
                        trace.put("trace", buildErrorJson(null, error))
                    } else {
                        val chain = JSONArray()
                        appendErrorChain(error, chain, null)
                        trace.put("trace_chain", chain)
                    }
                } else {
                    trace.put("message", JSONObject().put("body", "(EMPTY)"))
                }
                // The timestamp is in whole seconds. The user id is read from preferences here and
                // again in the custom block.
                data.put("body", trace).put("level", "error").put("timestamp", System.currentTimeMillis() / 1000).put(
                    "code_version",
                    "8.3.1"
                ).put("platform", "android").put("language", "java").put(
                    "person",
                    JSONObject().put(
                        "id",
                        SdkPreferences.getUserId(context)
                    )
                )
                // The custom block collects app, session, SDK, device and OS details. The two
                // sub-type values fall back to the default passed to
                // getStringPreferenceWithDefault when they were never stored.
                val custom = JSONObject().put("app_id",
                    SdkCoordinator.appId).put("user_id",
                    SdkPreferences.getUserId(context)).put("session_id",
                    AppInfo.sessionId).put("sdk_version",
                    "8.3.1").put("aiq_sdk_sub_type",
                    SdkPreferences.getStringPreferenceWithDefault(
                        context,
                        "aiq_sdk_sub_type",
                        ""
                    )
                ).put("aiq_sdk_sub_version", SdkPreferences.getStringPreferenceWithDefault(
                    context,
                    "aiq_sdk_sub_version",
                    ""
                )
                ).put("model", Build.MANUFACTURER + " " + Build.MODEL).put(
                    "os_version",
                    Build.VERSION.SDK_INT.toString()
                ).put("target_sdk_version", AppInfo.targetSdkVersion).put(
                    "app_version",
                    AppInfo.appVersion
                ).put("identifier", context.packageName).put("build_type", "release").put("build_number", Build.VERSION.RELEASE)
                if (error != null) {
                    // The complete stack trace text is kept next to the structured frames,
                    // including the cause and suppressed sections that stackTraceToString prints.
                    custom.put("stack_trace", error.stackTraceToString())
                }
                // The final shape is {"data": {environment, body, level, ..., custom}}, with
                // custom nested inside data.
                JSONObject().put("data", data.put("custom", custom))
            } catch (e: Throwable) {
                AppLog.logger.error(e, "get body failed")
                JSONObject()
            }
            // The payload is logged even when building it failed, so the log shows the empty
            // object in that case.
            AppLog.logger.log("onFatalError: %s, %s", error.message, payload)
            SdkPreferences.setStringPreference(
                context,
                "rollbar_uncaught_exception",
                payload.toString()
            )
        }

        fun beginTrace(sectionName: String) {
            // The section name is truncated first so that long names are cut instead of making
            // beginSection throw.
            Trace.beginSection(truncate(sectionName))
        }

        fun newProxy(classToCast: Class<*>, handler: InvocationHandler?): Any? {
            // A null handler gives null instead of a proxy. Otherwise the proxy implements only
            // classToCast and is created with this class's loader, so classToCast must be an
            // interface that this loader can see, or Proxy.newProxyInstance throws.
            return if (handler == null) {
                null
            } else classToCast.cast(Proxy.newProxyInstance(ErrorUtils::class.java.classLoader, arrayOf(classToCast), handler))
        }

        fun closeWithSuppressed(closeable: Closeable?, th: Throwable?) {
            // Closes the resource the way a try-with-resources block does. With no pending
            // throwable, a failure from close propagates to the caller. With a pending throwable,
            // a close failure is attached to it as suppressed and swallowed, so the original error
            // stays the primary one. A null closeable does nothing.
            if (closeable != null) {
                if (th == null) {
                    closeable.close()
                    return
                }
                try {
                    closeable.close()
                } catch (closeException: Throwable) {
                    th.addSuppressed(closeException)
                }
            }
        }

        fun calculateInSampleSize(
            rotationOptions: RotationOptions,
            resizeOptions: ResizeOptions?,
            encodedImage: EncodedImage,
            maxBitmapDimension: Int
        ): Int {
            // The ratio of requested size to actual size stays 1 unless valid resize options and
            // non-zero image dimensions are present, and 1 never triggers downsampling.
            var resizeRatio = 1f
            // Without metadata the image size is unknown, so no downsampling is chosen.
            if (!EncodedImage.isMetaDataAvailable(encodedImage)) {
                return 1
            }
            check(EncodedImage.isMetaDataAvailable(encodedImage))
            if (resizeOptions != null && resizeOptions.height > 0 && resizeOptions.width > 0 && encodedImage.width != 0 && encodedImage.height != 0) {
                // Only when rotation equals -1 is the image's own rotationAngle used, and that
                // angle must be a multiple of 90 or check throws. Any other rotation value is
                // treated as angle 0.
                val rotationAngle: Int = if ((rotationOptions.rotation == -1)) {
                    val angle: Int = encodedImage.rotationAngle
                    check(angle == 0 || angle == 90 || angle == 180 || angle == 270)
                    angle
                } else {
                    0
                }
                // For 90 or 270 degrees the width and height are swapped before comparing. For
                // example, a 4000x3000 image rotated by 90 is compared as 3000x4000.
                val swapDimensions = rotationAngle == 90 || rotationAngle == 270
                val widthAfterRotation = if (swapDimensions) encodedImage.height else encodedImage.width
                val heightAfterRotation = if (swapDimensions) encodedImage.width else encodedImage.height
                val widthRatio = resizeOptions.width / widthAfterRotation.toFloat()
                val heightRatio = resizeOptions.height / heightAfterRotation.toFloat()
                // The larger ratio is kept so that both dimensions still reach the requested size.
                // For a 3000x4000 image and a 750x1000 request, both ratios are 0.25, so
                // resizeRatio is 0.25.
                resizeRatio = if (widthRatio < heightRatio) heightRatio else widthRatio
                if (LogConfig.logger.isLoggable(2)) {
                    LogHelper.log(
                        2,
                        "DownsampleUtil",
                        String.format(
                            null,
                            "Downsample - Specified size: %dx%d, image size: %dx%d ratio: %.1f x %.1f, ratio: %.3f",
                            resizeOptions.width,
                            resizeOptions.height,
                            widthAfterRotation,
                            heightAfterRotation,
                            widthRatio,
                            heightRatio,
                            resizeRatio
                        )
                    )
                }
            }
            val ROUNDUP_FRACTION: Float = 0.6666667f
            var inSampleSize = 1
            if (encodedImage.imageFormat == DefaultImageFormats.JPEG) {
                // A ratio above ROUNDUP_FRACTION means no downsampling. JPEG only allows powers of
                // two, so the loop doubles while the next power still stays above the target. For
                // 0.25: at 2 the next factor 0.25 gives 0.0833 + 0.25 = 0.333 > 0.25, so the
                // sample becomes 4; at 4 the next factor 0.125 gives 0.1667 <= 0.25, so the result
                // is 4. For 0.5 the first test passes and the result is 2.
                if (!(resizeRatio > ROUNDUP_FRACTION)) {
                    inSampleSize = 2
                    while (true) {
                        val downsampleRatio = inSampleSize * 2
                        val nextScaleFactor = 1.0 / downsampleRatio
                        if (0.33333334f * nextScaleFactor + nextScaleFactor <= resizeRatio) {
                            break
                        }
                        inSampleSize = downsampleRatio
                    }
                }
            } else if (!(resizeRatio > ROUNDUP_FRACTION)) {
                // Other formats allow any integer sample size. The loop stops at the first count
                // whose test value is at most the ratio, and it returns count minus 1. For 0.5:
                // count 2 gives 0.667, which is too big; count 3 gives 0.0556 + 0.333 = 0.389, so
                // the result is 2. For 0.25 the loop stops at count 5 (0.0167 + 0.2 = 0.217), so
                // the result is 4.
                var iterationCount = 2
                while (true) {
                    val count = iterationCount.toDouble()
                    if (1.0 / (Math.pow(count, 2.0) - count) * 0.33333334f + 1.0 / count <= resizeRatio) {
                        inSampleSize = iterationCount - 1
                        break
                    }
                    iterationCount++
                }
            }
            // Grows the sample size until the longest side fits the bitmap limit, by doubling for
            // JPEG and by counting up for other formats. With resize options the limit is 2048 no
            // matter what maxBitmapDimension is. For example, an 8000-pixel side starting at
            // sample 1 ends at 4 in both cases, because 8000/4 = 2000.
            val maxDimension = maxOf(encodedImage.height, encodedImage.width)
            val maxBitmapSize = if (resizeOptions != null) 2048f else maxBitmapDimension.toFloat()
            // The left side uses integer division, so 8000/3 is 2666 before it is compared with
            // the float limit.
            while (maxDimension / inSampleSize > maxBitmapSize) {
                if (encodedImage.imageFormat == DefaultImageFormats.JPEG) {
                    inSampleSize *= 2
                } else {
                    inSampleSize++
                }
            }
            return inSampleSize
        }

        fun getEventName(type: Int): String {
            // Only codes 1 to 5 have names. Any other value throws IllegalStateException instead
            // of returning a default.
            return when (type) {
                1 -> "topError"
                2 -> "topLoad"
                3 -> "topLoadEnd"
                4 -> "topLoadStart"
                5 -> "topProgress"
                else -> throw IllegalStateException(
                    ("Invalid image event: $type").toString()
                )
            }
        }

        fun findAnnotation(annotations: Array<Annotation>, fqName: FqName): ReflectJavaAnnotation? {
            // Annotations are matched by the fully qualified name of their annotation class. Only
            // the first match is wrapped, and null means none matched.
            val annotation = annotations.firstOrNull {
                ReflectClassUtil.getClassId(it.annotationClass.java)
                    .asSingleFqName() == fqName
            }
            return annotation?.let { ReflectJavaAnnotation(it) }
        }

        fun floatsEqual(a: Float, b: Float): Boolean {
            val EPS = 1.0E-5f
            // NaN equals only NaN here, although NaN == NaN is false for plain floats.
            if (a.isNaN() || b.isNaN()) {
                return a.isNaN() && b.isNaN()
            }
            // Uses an absolute tolerance, so 1.0 and 1.000001 are equal, while 1.0 and 1.0001 are
            // not.
            return kotlin.math.abs((b - a)) < EPS
        }

        // 解析广告 JSON 数据
        fun parseBannerResponse(prefetchId: String, jsonObject: JSONObject?): BannerResponse? {
            // A null object gives null. A missing "placements" array gives a response with no
            // placements instead of null.
            if (jsonObject == null) {
                return null
            }
            val placementsArray: JSONArray = jsonObject.optJSONArray("placements") ?: JSONArray()
            val placements: MutableList<Placement> = mutableListOf()
            for (index in 0 until placementsArray.length()) {
                val placement: Placement? = run {
                    val placementJson = placementsArray.optJSONObject(index)
                    // Entries that are not objects are skipped silently, and a missing
                    // "placement_id" reads as 0.
                    if (placementJson == null) return@run null
                    val placementId = placementJson.optInt("placement_id")
                    val adsArray = placementJson.optJSONArray("ads")
                    // A missing "ads" array gives an empty list, and the check below then drops
                    // that placement.
                    val ads: List<BannerAd> = if (adsArray == null) emptyList() else {
                        val adsList = mutableListOf<BannerAd>()
                        for (j in 0 until adsArray.length()) {
                            val adJson = adsArray.optJSONObject(j)
                            val ad: BannerAd? = run {
                                if (adJson == null) return@run null
                                try {
                                    // creative_id is the only required field: getInt throws when
                                    // it is missing or not a number, and the catch then logs the
                                    // raw ad and drops only that ad. The other fields use opt*
                                    // getters, which do not throw on a missing key.
                                    val creativeId = adJson.getInt("creative_id")
                                    val advertiserId = adJson.optString("advertiser_id")
                                    val campaignId = adJson.optInt("campaign_id", 0)
                                    val adId = adJson.optString("ad_id")
                                    // The same creative id is passed twice, once as a string and
                                    // once as an int.
                                    val creativeIdStr = creativeId.toString()
                                    val imgUrl = adJson.optString("img_url")
                                    val redirectJson = adJson.optJSONObject("redirect")
                                    // redirect is null when the ad has no "redirect" object.
                                    val redirect = if (redirectJson != null) {
                                        Redirect(
                                            redirectJson.optString("type"),
                                            redirectJson.optString("url")
                                        )
                                    } else null
                                    val position = adJson.optInt("position")
                                    val misc = adJson.optString("misc")
                                    BannerAd(
                                        advertiserId,
                                        campaignId,
                                        adId,
                                        creativeIdStr,
                                        position,
                                        misc,
                                        creativeId,
                                        imgUrl,
                                        redirect
                                    )
                                } catch (th: Throwable) {
                                    AppLog.logger.error(th, "parse BannerAd failed: %s", adJson)
                                    return@run null
                                }
                            }
                            if (ad != null) {
                                adsList.add(ad)
                            }
                        }
                        adsList
                    }
                    Placement(placementId, ads)
                }
                // Placements that end up with no parsed ads are left out of the response.
                if (placement != null && placement.ads.isNotEmpty()) {
                    placements.add(placement)
                }
            }

            // The prefetch id given by the caller is kept next to the server's "response_id".
            return BannerResponse(
                prefetchId,
                jsonObject.optString("response_id"),
                placements
            )
        }

        fun wrapAnnotations(annotations: Array<Annotation>): ArrayList<ReflectJavaAnnotation> {
            // The list is presized and keeps the input order, one wrapper for each annotation,
            // with no filtering.
            val result: ArrayList<ReflectJavaAnnotation> = ArrayList(annotations.size)
            for (annotation: Annotation in annotations) {
                result.add(ReflectJavaAnnotation(annotation))
            }
            return result
        }

        fun makeMeasureSpec(size: Float, mode: MeasureMode): Int {
            // The mode is chosen by ordinal position, so reordering MeasureMode's constants would
            // change the result. Ordinal 1 gives EXACTLY and 2 gives AT_MOST, with the size
            // truncated (120.7 becomes 120). Any other ordinal gives UNSPECIFIED with size 0.
            return when (mode.ordinal) {
                1 -> View.MeasureSpec.makeMeasureSpec(size.toInt(), View.MeasureSpec.EXACTLY)
                2 -> View.MeasureSpec.makeMeasureSpec(size.toInt(), View.MeasureSpec.AT_MOST)
                else -> View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            }
        }

        private fun requireClassicConstructor(constructor: Any) {
            // Guards the casts of declarationDescriptor in mapType: any constructor that is not a
            // types.TypeConstructor fails here with its value and class in the message.
            if (constructor !is types.TypeConstructor) {
                throw IllegalArgumentException(
                    "ClassicTypeSystemContext couldn't handle: $constructor, ${constructor::class}"
                )
            }
        }

        /** mapType for callers holding the mode as [Flags], whose fields come in TypeMappingMode's order. */
        fun mapType(type: types.Type, flags: Flags, writeGenericType: GenericTypeWriter): Any? =
            mapType(type as KotlinType, toMappingMode(flags), writeGenericType)

        // Nested base, fallback and inherited flags are converted recursively, and a null one
        // stays null.
        private fun toMappingMode(flags: Flags): TypeMappingMode = TypeMappingMode(
            flags.visible, flags.enabled, flags.locked, flags.hidden, flags.optional,
            flags.base?.let { toMappingMode(it) }, flags.required,
            flags.fallback?.let { toMappingMode(it) }, flags.inherited?.let { toMappingMode(it) },
        )

        /**
         * Map a Kotlin type to JVM type
         */
        fun mapType(
            kotlinType: KotlinType,
            mode: TypeMappingMode,
            writeGenericType: GenericTypeWriter
        ): Any? {
            // Read here and passed on only to getJvmClassName.
            val typeMappingConfiguration = JvmTypeMapping.CONFIGURATION

            // A suspend function type is rewritten as a plain function type with an extra
            // Continuation parameter and a nullable Any return type, and that type is mapped
            // instead. For example, suspend (Int) -> String becomes (Int, Continuation<String>) ->
            // Any?.
            if (FunctionTypes.isSuspendFunctionType(kotlinType)) {
                FunctionTypes.isSuspendFunctionType(kotlinType)
                val builtIns = TypeUtils.getBuiltIns(kotlinType)
                val annotations = kotlinType.annotations
                val receiverType = FunctionTypes.getReceiverTypeFromFunctionType(kotlinType)
                val contextReceiverTypes = FunctionTypes.getContextReceiverTypesFromFunctionType(kotlinType)
                val parameterTypes = FunctionTypes.getValueParameterTypesFromFunctionType(kotlinType).map { it.type }
                val continuationConstructor = SuspendFunctionTypes.FAKE_CONTINUATION_CLASS_DESCRIPTOR.typeConstructor()
                FunctionTypes.isFunctionalType(kotlinType)
                // The last type argument of a function type is its return type, and it becomes the
                // Continuation's type argument.
                val returnType = kotlinType.arguments.last().type
                val parameterTypesWithContinuation = parameterTypes + KotlinTypeFactory.simpleType(
                    listOf(TypeUtils.asTypeProjection(returnType)),
                    TypeAttributes.EMPTY,
                    continuationConstructor,
                    false
                )
                val nullableAnyType = TypeUtils.getBuiltIns(kotlinType).nullableAnyType
                val functionType = FunctionTypes.createFunctionType(
                    builtIns,
                    annotations,
                    receiverType,
                    contextReceiverTypes,
                    parameterTypesWithContinuation,
                    nullableAnyType,
                    false
                ).makeNullableAsSpecified(kotlinType.isMarkedNullable)
                return mapType(functionType, mode, writeGenericType)
            }

            val scheme = SimpleTypeSystemContext.INSTANCE
            // The block below handles only classes with a fixed JVM form: primitives, primitive
            // arrays and mapped built-ins. Anything else leaves jvmType null and falls through to
            // the general branches.
            val constructor = scheme.typeConstructor(kotlinType)
            // Primitive types, primitive arrays and built-in classes with a fixed JVM counterpart
            val jvmType: Any? = if (TypeSystemUtils.isClassTypeConstructor(constructor)) {
                requireClassicConstructor(constructor)
                val primitiveType = KotlinBuiltIns.getPrimitiveType(constructor.declarationDescriptor as ClassDescriptor)
                if (primitiveType != null) {
                    // The branch order ties PrimitiveType's ordinals to JVM types, so the enum's
                    // declaration order must match this list.
                    val obj = when (primitiveType.ordinal) {
                        0 -> JvmType.BOOLEAN
                        1 -> JvmType.CHAR
                        2 -> JvmType.BYTE
                        3 -> JvmType.SHORT
                        4 -> JvmType.INT
                        5 -> JvmType.FLOAT
                        6 -> JvmType.LONG
                        7 -> JvmType.DOUBLE
                        else -> throw NoWhenBranchMatchedException()
                    }
                    // A nullable primitive, or one marked with enhanced nullability, is boxed. For
                    // example, Int? maps to the boxed Integer type.
                    val isNullable = TypeSystemUtils.isNullableType(kotlinType) ||
                            TypeSystemUtils.hasAnnotation(kotlinType, JvmAnnotationNames.ENHANCED_NULLABILITY_ANNOTATION)
                    JvmTypeMapping.boxType(obj, isNullable)
                } else {
                    requireClassicConstructor(constructor)
                    val arrayElementType = KotlinBuiltIns.getPrimitiveArrayType(constructor.declarationDescriptor as ClassDescriptor)
                    if (arrayElementType != null) {
                        // The JVM descriptor of a primitive array is "[" followed by the element's
                        // descriptor, so IntArray becomes "[I".
                        val jvmPrimitiveType = JvmPrimitiveType.BY_PRIMITIVE_TYPE[arrayElementType]
                        if (jvmPrimitiveType == null) {
                            JvmPrimitiveType.reportNull(4)
                            throw NullPointerException()
                        }
                        JvmTypeMapping.createFromString("[" + jvmPrimitiveType.desc)
                    } else {
                        requireClassicConstructor(constructor)
                        val classifier = constructor.declarationDescriptor
                        if (classifier != null && KotlinBuiltIns.isBuiltIn(classifier)) {
                            requireClassicConstructor(constructor)
                            val fqNameUnsafe = DescriptorUtils.getFqName(constructor.declarationDescriptor as ClassDescriptor)
                            val classId = if (fqNameUnsafe != null) PlatformClassMap.mapKotlinToJava(fqNameUnsafe) else null
                            if (classId != null) {
                                // When the mode keeps Kotlin collections and the Java class is one
                                // of the mutability mappings, null is returned here, so the type
                                // is mapped by the general class branch below.
                                if (!mode.kotlinCollectionsToJavaCollections &&
                                    PlatformClassMap.MUTABILITY_MAPPINGS.any { it.javaClassId == classId }
                                ) {
                                    null
                                } else {
                                    val actualClassIdSignature = JvmClassName.byClassId(classId).internalName
                                    JvmTypeMapping.createObjectType(actualClassIdSignature)
                                }
                            } else null
                        } else null
                    }
                }
            } else null
            if (jvmType != null) {
                // Primitives found above are boxed again when the mode asks for boxing. The writer
                // is told about every result of this fast path before it is returned.
                val boxedType = JvmTypeMapping.boxType(jvmType, mode.needPrimitiveBoxing)
                writeGenericType.write(kotlinType, boxedType, mode)
                return boxedType
            }

            val descriptor = kotlinType.constructor
            return when (descriptor) {
                is IntersectionTypeConstructor -> {
                    val representative = descriptor.representative
                    if (representative != null) {
                        // An intersection type is mapped through its representative with erased
                        // type arguments. Without a representative, this is an AssertionError.
                        return mapType(TypeUtils.eraseTypeArguments(representative), mode, writeGenericType)
                    }
                    throw AssertionError("There should be no intersection type in existing descriptors, but found: " + descriptor.types.joinToString())
                }

                else -> {
                    val descriptorOfType = descriptor.declarationDescriptor
                        ?: throw UnsupportedOperationException("no descriptor for type constructor of $kotlinType")
                    // Unresolved types map to a fixed placeholder class instead of failing.
                    if (ErrorTypes.isError(descriptorOfType)) {
                        val errorType = JvmTypeMapping.createObjectType("error/NonExistentClass")
                        descriptorOfType as ClassDescriptor
                        return errorType
                    }

                    val isClass = descriptorOfType is ClassDescriptor
                    if (isClass && KotlinBuiltIns.isArray(kotlinType)) {
                        // Kotlin arrays must have exactly one type argument. An in-projected
                        // element becomes Object, so Array<in String> maps to
                        // "[Ljava/lang/Object;".
                        if (kotlinType.arguments.size != 1) {
                            throw UnsupportedOperationException("arrays must have one type argument")
                        }
                        val kotlinProjection = kotlinType.arguments[0]
                        val memberType = kotlinProjection.type
                        val memberJvmType = if (kotlinProjection.projectionKind == Variance.IN_VARIANCE) {
                            JvmTypeMapping.createObjectType("java/lang/Object")
                        } else {
                            val howThisTypeIsUsed = kotlinProjection.projectionKind
                            // Outside annotation parameters, the element is mapped with the mode
                            // for its variance, and the current mode is used when that is null.
                            // Annotation parameters keep the current mode, so Array<String>
                            // becomes "[Ljava/lang/String;".
                            val nextMode = if (!mode.isForAnnotationParameter) {
                                when (howThisTypeIsUsed) {
                                    Variance.INVARIANT -> mode.genericInvariantArgumentMode
                                    Variance.IN_VARIANCE -> mode.genericContravariantArgumentMode
                                    else -> mode.genericArgumentMode
                                } ?: mode
                            } else {
                                mode
                            }

                            mapType(memberType, nextMode, writeGenericType)
                        }
                        return JvmTypeMapping.createFromString("[" + JvmTypeMapping.toDescriptorString(memberJvmType as JvmType))
                    }

                    if (isClass) {
                        // When inline classes need no wrapper, the expanded type is mapped
                        // instead, with the second mode argument forced to true so that the
                        // expansion does not unwrap again. A null expansion falls through to plain
                        // class mapping.
                        if (InlineClassUtils.isInlineClass(descriptorOfType) && !mode.needInlineClassWrapping) {
                            val result = InlineClassTypes.expandedType(kotlinType, HashSet()) as KotlinType?
                            if (result != null) {
                                return mapType(
                                    result, TypeMappingMode(
                                        mode.needPrimitiveBoxing,
                                        true,
                                        mode.isForAnnotationParameter,
                                        mode.skipDeclarationSiteWildcards,
                                        mode.skipDeclarationSiteWildcardsIfPossible,
                                        mode.genericArgumentMode,
                                        mode.kotlinCollectionsToJavaCollections,
                                        mode.genericContravariantArgumentMode,
                                        mode.genericInvariantArgumentMode
                                    ), writeGenericType
                                )
                            }
                        }

                        val classDescriptor = descriptorOfType as ClassDescriptor
                        // In annotation parameters KClass is represented as java/lang/Class. An
                        // enum entry maps to its enclosing enum class, and the original
                        // declaration is used instead of a substituted copy.
                        val representation = if (mode.isForAnnotationParameter && KotlinBuiltIns.isConstructedFromGivenClass(classDescriptor, StandardFqNames.K_CLASS)) {
                            JvmTypeMapping.createObjectType("java/lang/Class")
                        } else {
                            val container = if (classDescriptor.kind == ClassKind.ENUM_ENTRY) (classDescriptor.containingDeclaration as ClassDescriptor) else classDescriptor
                            val declaration = container.original
                            JvmTypeMapping.createObjectType(getJvmClassName(declaration, typeMappingConfiguration))
                        }
                        writeGenericType.write(kotlinType, representation, mode)
                        return representation
                    }

                    if (descriptorOfType is TypeParameterDescriptor) {
                        // A type parameter maps to its representative upper bound, made nullable
                        // if the use was nullable. The no-op writer keeps that bound out of the
                        // generic signature being written.
                        val upperBound = TypeUtils.getRepresentativeUpperBound(descriptorOfType)
                        val resultType = if (kotlinType.isMarkedNullable) {
                            TypeUtils.makeNullable(upperBound)
                        } else upperBound
                        return mapType(resultType, mode, NoOpGenericTypeWriter.INSTANCE)
                    }

                    // A type alias is expanded only when the mode allows it. Every other unhandled
                    // classifier throws UnsupportedOperationException.
                    if (descriptorOfType !is TypeAliasDescriptor || !mode.mapTypeAliases) {
                        throw UnsupportedOperationException("Unknown type $kotlinType")
                    }
                    return mapType(descriptorOfType.expandedType, mode, writeGenericType)
                }
            }
        }

        fun getJvmClassName(klass: ClassDescriptor, typeMappingConfiguration: JvmTypeMapping): String {
            val container = klass.containingDeclaration
            // Special names such as anonymous ones are replaced by a safe identifier. A class in
            // the root package keeps its bare name, one in a package gets a slash-separated
            // prefix, and a nested class is joined to its outer class with "$". For example,
            // a.b.Outer.Inner becomes "a/b/Outer$Inner".
            val classNameAsSeenFromContainer = klass.getName().takeIf { !it.special } ?: SpecialNames.SAFE_IDENTIFIER
            val asString = classNameAsSeenFromContainer.identifier
            return when (container) {
                is PackageFragmentDescriptor -> {
                    val fqName = (container as PackageFragmentDescriptorImpl).fqName
                    if (fqName.isRoot()) {
                        asString
                    } else {
                        fqName.asString().replace('.', '/') +
                                "/" +
                                asString
                    }
                }

                is ClassDescriptor ->
                    getJvmClassName(container, typeMappingConfiguration) + "$" + asString
                else ->
                    throw IllegalArgumentException("Unexpected container: " + container + " for " + klass)
            }
        }

        // 创建一个简单类型
        fun createSimpleType(
            classifier: KClassifierImpl,
            arguments: List<KTypeProjection>,
            nullable: Boolean,
            annotations: List<Annotation>
        ): KTypeImpl {
            // A classifier without a descriptor cannot be turned into a type, so this throws
            // ReflectionInternalError.
            val descriptor = classifier.descriptor
                ?: throw ReflectionInternalError(
                    "Cannot create type for an unsupported classifier: $classifier (${KClassifierImpl::class.java})"
                )
            val constructor = descriptor.typeConstructor()
            val parameters = constructor.parameters
            // The arguments must match the classifier's type parameters in number; any other count
            // throws IllegalArgumentException.
            if (!(arguments.size == parameters.size)) {
                throw IllegalArgumentException("Class declares " + parameters.size + " type parameters, but " + arguments.size + " were provided.")
            }
            val attributes = TypeAttributes.EMPTY
            // A null variance means a star projection, built from the type parameter at the same
            // index. Every other variance needs a non-null argument type, and type!! throws
            // NullPointerException when it is missing.
            val projections = arguments.mapIndexed { i, projection ->
                val type = (projection.type as KTypeImpl?)?.type
                when (projection.variance) {
                    null -> TypeProjectionImpl(parameters[i] as TypeParameterDescriptor)
                    KVariance.INVARIANT -> TypeProjectionImpl(type!!, Variance.INVARIANT)
                    KVariance.IN -> TypeProjectionImpl(type!!, Variance.IN_VARIANCE)
                    KVariance.OUT -> TypeProjectionImpl(type!!, Variance.OUT_VARIANCE)
                }
            }
            return KTypeImpl(
                KotlinTypeFactory.simpleType(projections, attributes, constructor, nullable),
                null
            )
        }

        // Negative counts throw IllegalArgumentException. skip may return 0 before the end of the
        // stream, so one byte is read to tell a stall from end of stream. At the end the method
        // returns early, having skipped fewer bytes, without throwing. For example, with count 10,
        // a skip of 4 leaves 6; then a skip of 0 followed by a successful read leaves 5.
        fun skipFully(stream: InputStream, count: Long) {
            var remaining = count
            if (remaining < 0) {
                throw IllegalArgumentException()
            }
            while (remaining > 0) {
                val read = stream.skip(remaining)
                if (read <= 0) {
                    if ((stream.read() == -1)) {
                        return
                    } else {
                        remaining -= 1L
                    }
                } else {
                    remaining -= read
                }
            }
        }
    }
}
