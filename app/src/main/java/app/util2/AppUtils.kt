/*
 * Applies a gesture handler's options from a script-side map, and gathers static helpers for unit
 * conversion, JSON conversion, campaign parsing, wake locks, JVM signature text, override
 * collection, lenient formatting and token payload decoding. applyHandlerConfig turns every
 * hit-slop distance into pixels through dpToPx before handing it to the handler. jsonObjectToMap
 * and jsonArrayToList call each other to unwrap nested JSON, and decodeJwtPayload ends in
 * jsonObjectToMap. jvmMethodSignature builds its text through getJvmSignature, which maps each
 * type through toKotlinClass. Both override resolvers funnel into collectOverrides, and every null
 * check there calls reportNullArgument, which throws on each path.
 */
package app.util2

import descriptors.CallableDescriptor
import descriptors.ClassDescriptor
import descriptors.ConstructorDescriptor
import descriptors.FunctionDescriptor
import durations.DurationUnit
import durations.TimeConversions
import members.FunctionImpl
import members.InAppWebChromeClient
import members.NamedDescriptor
import members.SyntheticDescriptor
import members.ValueParameter
import members.ValueParameterDescriptor
import campaigns.ActionItem
import campaigns.BadgeConfig
import model.Campaign
import campaigns.CampaignContent
import campaigns.CampaignKey
import campaigns.ContentActions
import campaigns.ContentAlert
import campaigns.ContentBlock
import campaigns.ContentBody
import campaigns.ContentImage
import campaigns.ImageSource
import preconditions.PreconditionException
import preconditions.PreconditionRule
import codegen.types.Flags
import codegen.types.TypeConstant
import jvmtypes.TypeMappingMode
import types.KotlinType
import results.Failure
import names.CodeLocation
import config.ConfigParser
import error.report.ErrorUtils
import typefactory.JvmTypeFactory
import wakelock.WakeLockHolder
import gesture.GestureHandler
import gesture.StateChangeRunnable
import interaction.HandlerDelegate
import events.EventPayload
import timerange.TimeRangeParser
import conditions.ConditionParser
import builtins.BuiltIns
import builtins.PrimitiveTypes
import types.Type
import types.TypeUtils
import scopes.MemberScope
import scopes.DescriptorKindFilter
import scopes.NameFilters
import reporting.ClassId
import resolve.DescriptorChecks
import resolve.OverridingUtil
import overrides.CollectingStrategy
import javamodel.JavaClassDescriptor
import loading.DefaultErrorReporter
import androidx.collection.ArrayMap as CompactMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.UiThreadUtil
import app.text.JsUtils
import android.content.Context
import android.os.PowerManager
import android.support.v4.media.session.a_2
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.View
import androidx.datastore.preferences.protobuf.p0_2
import com.google.android.gms.common.internal.Preconditions
import java.io.UnsupportedEncodingException
import java.util.AbstractCollection
import java.util.logging.Level
import java.util.logging.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * Subclasses supply the handler factory, its delegate, its name and class, view lookup and the
 * support check; the companion's helpers need no instance.
 */
abstract class AppUtils {

    /**
     * Declared without bodies, so each concrete subclass decides how a handler is created, which
     * view tag maps to which view, and whether it is supported.
     */
    abstract fun createHandler(reactContext: ReactApplicationContext): GestureHandler
    abstract fun createHandlerDelegate(handler: GestureHandler): HandlerDelegate
    abstract fun getHandlerName(): String
    abstract fun getHandlerClass(): Class<*>
    abstract fun findView(viewTag: Int): View?
    abstract fun isSupported(): Boolean

    /**
     * Only keys present in config change the handler; every other option keeps the value reset()
     * gives it, so the same config applied twice leaves the same state.
     */
    fun applyHandlerConfig(
        handler: GestureHandler,
        config: ReadableMap
    ) {
        // Resetting first clears options a previous config set, so a key dropped from the new map
        // does not linger on the handler.
        handler.reset()
        if (config.hasKey("shouldCancelWhenOutside")) {
            handler.shouldCancelWhenOutside = config.getBoolean("shouldCancelWhenOutside")
        }
        if (config.hasKey("enabled")) {
            val enabled = config.getBoolean("enabled")
            // The runnable is queued only when the handler is attached to a view and the enabled
            // flag really changes; a detached handler or an unchanged value just stores the flag.
            if (handler.view != null && handler.isEnabled != enabled) {
                UiThreadUtil.runOnUiThread(StateChangeRunnable(0, handler))
            }
            handler.isEnabled = enabled
        }
        if (config.hasKey("hitSlop")) {
            // A plain number gives the same slop on all four sides and NaN for width and height;
            // NaN is how an unset hit-slop edge is passed to setHitSlop.
            if (config.getType("hitSlop") == ReadableType.Number) {
                val hitSlopSame = dpToPx(config.getDouble("hitSlop").toFloat())
                handler.setHitSlop(
                    hitSlopSame,
                    hitSlopSame,
                    hitSlopSame,
                    hitSlopSame,
                    Float.NaN,
                    Float.NaN
                )
            } else {
                // Any non-number hitSlop is read as a map; a null hitSlop value makes getMap
                // return null and the assertion throw.
                val hitSlopConfig = config.getMap("hitSlop")!!
                val leftKey = "left"
                val topKey = "top"
                val rightKey = "right"
                val bottomKey = "bottom"
                val widthKey = "width"
                val heightKey = "height"
                val horizontalKey = "horizontal"
                val verticalKey = "vertical"
                // horizontal feeds both left and right, and vertical feeds both top and bottom, as
                // fallbacks for the explicit side keys below.
                val left =
                    if (hitSlopConfig.hasKey(horizontalKey)) dpToPx(
                        hitSlopConfig.getDouble(
                            horizontalKey
                        ).toFloat()
                    ) else Float.NaN
                val top =
                    if (hitSlopConfig.hasKey(verticalKey)) dpToPx(
                        hitSlopConfig.getDouble(verticalKey).toFloat()
                    ) else Float.NaN
                val right =
                    if (hitSlopConfig.hasKey(horizontalKey)) dpToPx(
                        hitSlopConfig.getDouble(
                            horizontalKey
                        ).toFloat()
                    ) else Float.NaN
                val bottom =
                    if (hitSlopConfig.hasKey(verticalKey)) dpToPx(
                        hitSlopConfig.getDouble(verticalKey).toFloat()
                    ) else Float.NaN
                // Each side prefers its own key, then the horizontal or vertical fallback, then
                // NaN. For {horizontal: 10, left: 4}, left becomes dpToPx(4), right dpToPx(10),
                // top and bottom NaN.
                handler.setHitSlop(
                    if (hitSlopConfig.hasKey(leftKey)) dpToPx(
                        hitSlopConfig.getDouble(
                            leftKey
                        ).toFloat()
                    ) else left,
                    if (hitSlopConfig.hasKey(topKey)) dpToPx(hitSlopConfig.getDouble(topKey).toFloat()) else top,
                    if (hitSlopConfig.hasKey(rightKey)) dpToPx(
                        hitSlopConfig.getDouble(
                            rightKey
                        ).toFloat()
                    ) else right,
                    if (hitSlopConfig.hasKey(bottomKey)) dpToPx(
                        hitSlopConfig.getDouble(
                            bottomKey
                        ).toFloat()
                    ) else bottom,
                    if (hitSlopConfig.hasKey(widthKey)) dpToPx(hitSlopConfig.getDouble(widthKey).toFloat()) else Float.NaN,
                    if (hitSlopConfig.hasKey(heightKey)) dpToPx(
                        hitSlopConfig.getDouble(
                            heightKey
                        ).toFloat()
                    ) else Float.NaN
                )
            }
        }
        if (config.hasKey("needsPointerData")) {
            handler.needsPointerData = config.getBoolean("needsPointerData")
        }
        if (config.hasKey("manualActivation")) {
            handler.manualActivation = config.getBoolean("manualActivation")
        }
        if (config.hasKey("mouseButton")) {
            handler.mouseButton = config.getInt("mouseButton")
        }
    }

    companion object {

        /**
         * Pairs with wrapFailure: a Failure rethrows the exception it holds, and any other
         * receiver, null included, is ignored.
         */
        @JvmStatic
        fun Any?.orThrow() {
            if (this is Failure) throw this.exception
        }

        /**
         * Inverse of dpToPx: 300 px with a density of 3 gives 100 dp.
         */
        @JvmStatic
        fun pxToDp(px: Float): Float {
            // NaN passes through untouched so an unset hit-slop value stays unset after
            // conversion.
            if (px.isNaN()) return px
            return px / p0_2.F().density
        }

        // Packs the value into a raw duration: nanoseconds shifted left by one, or, past the
        // nanosecond range, clamped milliseconds shifted left by one with the low bit set.
        @JvmStatic
        fun Int.toDuration(unit: DurationUnit): Long {
            // Units ordered at or below SECONDS go straight to nanoseconds with no range check. If
            // convert turns 5 seconds into 5,000,000,000 nanoseconds, the result is
            // 10,000,000,000.
            if (unit <= DurationUnit.SECONDS) {
                return TimeConversions.convert(
                    this.toLong(),
                    unit,
                    DurationUnit.NANOSECONDS
                ) shl 1
            }
            val value = this.toLong()
            val nanos = DurationUnit.NANOSECONDS
            // maxInUnit is the nanosecond limit expressed in the caller's unit, so the range test
            // below is done in that unit.
            val maxInUnit = TimeConversions.convert(
                4611686018426999999L,
                nanos,
                unit
            )
            // Both bounds are checked because the Int receiver can be negative; a value inside the
            // range keeps full nanosecond precision.
            return if (-maxInUnit <= value && value <= maxInUnit) {
                TimeConversions.convert(value, unit, nanos) shl 1
            } else {
                // java.util.concurrent.TimeUnit.convert saturates at Long.MIN_VALUE or
                // Long.MAX_VALUE instead of overflowing, so the clamp that follows works on a
                // finite number.
                val millis = DurationUnit.MILLISECONDS.timeUnit.convert(value, unit.timeUnit)
                // The clamp keeps millis within ±4611686018427387903, so shifting left by one and
                // adding the low bit cannot overflow a Long.
                var clamped = -4611686018427387903L
                clamped = if (millis < clamped) clamped else {
                    if (millis > 4611686018427387903L) 4611686018427387903L else millis
                }
                (clamped shl 1) + 1
            }
        }

        /**
         * Nested arrays and objects are unwrapped recursively into lists and maps; deep nesting
         * costs one stack frame per level.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun jsonArrayToList(array: org.json.JSONArray): ArrayList<Any?> {
            val list = ArrayList<Any?>()
            for (i in 0 until array.length()) {
                // JSONObject.NULL elements stay as that sentinel here; only jsonObjectToMap turns
                // them into a Kotlin null.
                var value = array.get(i)
                if (value is org.json.JSONArray) {
                    value = jsonArrayToList(value)
                } else if (value is org.json.JSONObject) {
                    value = jsonObjectToMap(value)
                }
                list.add(value)
            }
            return list
        }

        /**
         * Keys come in the JSONObject's own iteration order, and each value is unwrapped the same
         * way as in jsonArrayToList.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun jsonObjectToMap(obj: org.json.JSONObject): CompactMap<String, Any?> {
            // Starts with zero capacity and grows as keys are added, so an empty object costs no
            // backing storage.
            val map = CompactMap<String, Any?>(0)
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                var value = obj.get(key)
                if (value is org.json.JSONArray) {
                    value = jsonArrayToList(value)
                } else if (value is org.json.JSONObject) {
                    value = jsonObjectToMap(value)
                } else if (value == org.json.JSONObject.NULL) {
                    value = null
                }
                map.put(key, value)
            }
            return map
        }

        /**
         * NaN is returned as is, matching pxToDp, so unset slop edges survive the conversion.
         */
        @JvmStatic
        fun dpToPx(dp: Float): Float {
            if (dp.isNaN()) return dp
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                p0_2.F()
            )
        }

        /**
         * Converts text size to pixels and, when maxFontScale is at least 1, caps the result at
         * what the density alone would give at that scale.
         */
        @JvmStatic
        fun spToPx(sp: Float, maxFontScale: Float): Float {
            if (sp.isNaN()) return sp
            val metrics = p0_2.F()
            val spPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                sp,
                metrics
            )
            // Example: sp 10, density 2, and applyDimension giving 30 px; with maxFontScale 1.2
            // the cap is 2 × 10 × 1.2 = 24, so 24 is returned. A maxFontScale below 1, or NaN,
            // applies no cap.
            if (maxFontScale >= 1f) {
                return Math.min(spPx, metrics.density * sp * maxFontScale)
            }
            return spPx
        }

        /**
         * Builds a not-null violation message from an index and always throws; it never returns
         * normally.
         */
        @JvmStatic
        fun reportNullArgument(index: Int) {
            // Index 18 is the only one that uses the return-value template, which takes two
            // arguments instead of three.
            val format = if (index != 18) "Argument for @NotNull parameter '%s' of %s.%s must not be null"
            else "@NotNull method %s.%s must not return null"
            val args = arrayOfNulls<Any>(if (index != 18) 3 else 2)
            // Indices come in groups of six per method, one per parameter position. Index 13 gives
            // "membersFromSupertypes", then the class path, then "resolveOverrides".
            args[0] = when (index) {
                1, 7, 13 -> "membersFromSupertypes"
                2, 8, 14 -> "membersFromCurrent"
                3, 9, 15 -> "classDescriptor"
                4, 10, 16 -> "errorReporter"
                5, 11, 17 -> "overridingUtil"
                18 -> "kotlin/reflect/jvm/internal/impl/load/java/components/DescriptorResolverUtils"
                20 -> "annotationClass"
                else -> "name"
            }
            args[1] = if (index != 18) {
                "kotlin/reflect/jvm/internal/impl/load/java/components/DescriptorResolverUtils"
            } else {
                "resolveOverrides"
            }
            // For index 18 the slot stays unfilled, since its template has only two placeholders.
            when (index) {
                6, 7, 8, 9, 10, 11 -> args[2] = "resolveOverridesForStaticMembers"
                12, 13, 14, 15, 16, 17 -> args[2] = "resolveOverrides"
                18 -> {}
                19, 20 -> args[2] = "getAnnotationParameterByName"
                else -> args[2] = "resolveOverridesForNonStaticMembers"
            }
            val message = String.format(format, *args)
            // Index 18 reports a bad return value, so it throws IllegalStateException; every other
            // index reports a bad argument and throws IllegalArgumentException.
            throw if (index != 18) IllegalArgumentException(message) else IllegalStateException(message)
        }

        /**
         * Each scalar field falls back to its default when the key is missing, so a bare {} still
         * yields a Campaign with notificationId -1, showOverlay and sendReceipt true. The whenCond
         * field always goes through a_2.a, with an empty object when the key is absent.
         */
        @JvmStatic
        fun parseNotification(json: org.json.JSONObject): Campaign {
            val notificationId = json.optLong("notificationId", -1L)
            val startTime = json.optLong("startTime", 0L)
            val endTime = json.optLong("endTime", 0L)
            val messageNo = json.optLong("messageNo", 0L)
            val showOnce = json.optBoolean("showOnce", false)
            val showOverlay = json.optBoolean("showOverlay", true)
            val shown = json.optBoolean("shown", false)
            val expanded = json.optBoolean("expanded", false)
            val closePermanent = json.optBoolean("closePermanent", false)
            val badgeCloseButton = json.optBoolean("badgeCloseButton", false)
            val killOnCollapse = json.optBoolean("killOnCollapse", false)
            val sendReceipt = json.optBoolean("sendReceipt", true)
            val killOnDeepLinkClick = json.optBoolean("killOnDeepLinkClick", false)
            val creativeCloseButton = json.optBoolean("creativeCloseButton", false)
            val maxNumTimesToShow = json.optInt("maxNumTimesToShow", -1)
            val cycle = json.optInt("cycle", 0)
            val msgInterval = json.optInt("msgInterval", 0)
            val frequency = json.optInt("frequency", 0)
            val type = json.optInt("type", -1)
            val delayTime = json.optInt("delayTime", 0)
            val margin = json.optDouble("margin", 0.0).toFloat()
            val deepLink = json.optString("deepLink", "")
            val qgTag = json.optString("qgTag", "")
            val icon = json.optString("icon", "")
            val text = json.optString("text", "")
            val gravity = json.optString("gravity", "")
            val variantName = json.optString("variantName", "")
            val htmlCreative = json.optString("htmlCreative", "")
            val image = json.optString("image", "")
            val title = json.optString("title", "")

            // qgPayload
            val qgPayload = json.optJSONObject("qgPayload")
            // qgPayload stays null when the key is missing, rather than becoming an empty map.
            val qgPayloadMap = qgPayload?.let { JsUtils.toMap(it) }

            // displayHistory
            val displayHistoryArray = json.optJSONArray("displayHistory")
            // Copying happens while holding the array's monitor, so other code that locks the same
            // JSONArray cannot change it mid-copy. A missing key yields an empty list, never null.
            val displayHistory = displayHistoryArray?.let { array ->
                synchronized(array) {
                    val list = ArrayList<Long>()
                    for (i in 0 until array.length()) {
                        // Each element must already be a boxed Long; any other stored type makes
                        // the cast throw.
                        list.add(array.get(i) as Long)
                    }
                    list
                }
            } ?: ArrayList<Long>()

            // whenCond
            val whenCond = a_2.a(
                json.optJSONObject("whenCond") ?: JSONObject()
            )

            // fbCreative
            val fbCreative = json.optJSONObject("fbCreative")?.let { creative ->
                val fbPushPayload = creative.optJSONObject("fb_push_payload")?.let { JsUtils.toMap(it) }
                // Every block inside the card is optional and stays null when its key is absent;
                // only size, inset, version, backdrop color and corner radius always get a value.
                val fbPushCard = creative.optJSONObject("fb_push_card")?.let { card ->
                    val bodySize = card.optString("size", "medium")
                    val alert = card.optJSONObject("alert")?.let { a ->
                        val body = a.optString("body", "")
                        val aTitle = a.optString("title", "")
                        ContentAlert(body, aTitle)
                    }
                    val contentInset = card.optDouble("contentInset", 10.0).toFloat()
                    val hero = card.optJSONObject("hero")?.let { h ->
                        val bgHero = h.optJSONObject("background")
                        // The same background parsing appears for hero, body and actions, with
                        // defaults of type "Color" and "#FFFFFF"; a change to one copy must be
                        // made in all three.
                        val background = bgHero?.let {
                            ImageSource(
                                it.optString("_type", "Color"),
                                it.optString("rgbaHex", "#FFFFFF"),
                                JsUtils.optNonEmptyString("url", it)
                            )
                        }
                        val content = h.optJSONObject("content")?.let { ConfigParser.parseContent(it) }
                        // A height of -1 marks that the hero block set no height of its own.
                        val heroHeight = h.optDouble("height", -1.0).toFloat()
                        val contentAlign = h.optString("contentAlign", "center")
                        ContentImage(background, content, heroHeight, contentAlign)
                    }
                    val body = card.optJSONObject("body")?.let { b ->
                        val bgBody = b.optJSONObject("background")
                        val background = bgBody?.let {
                            ImageSource(
                                it.optString("_type", "Color"),
                                it.optString("rgbaHex", "#FFFFFF"),
                                JsUtils.optNonEmptyString("url", it)
                            )
                        }
                        val content = b.optJSONObject("content")?.let { ConfigParser.parseContent(it) }
                        ContentBlock(background, content)
                    }
                    val actions = card.optJSONObject("actions")?.let { a ->
                        val bgActions = a.optJSONObject("background")
                        val background = bgActions?.let {
                            ImageSource(
                                it.optString("_type", "Color"),
                                it.optString("rgbaHex", "#FFFFFF"),
                                JsUtils.optNonEmptyString("url", it)
                            )
                        }
                        val actionsInset = a.optDouble("contentInset", 0.0).toFloat()
                        val style = a.optString("style", "")
                        val layoutStyle = a.optString("layoutStyle", "horizontal")
                        val topInset = a.optDouble("topInset", 0.0).toFloat()
                        val actionsHeight = a.optDouble("height", 44.0).toFloat()
                        val cornerRadius = a.optDouble("cornerRadius", 0.0).toFloat()
                        // Each entry in the actions list becomes one ActionItem in list order; its
                        // content is parsed only when present.
                        val actionsList = JsUtils.optObjectList("actions", a).map { obj ->
                            ActionItem(
                                obj.optString("backgroundColor", "#000000"),
                                obj.optDouble("borderWidth", 0.0).toFloat(),
                                obj.optString("borderColor", "#EEEEEE"),
                                obj.optString("qgTag", ""),
                                obj.optJSONObject("content")?.let { ConfigParser.parseContent(it) },
                                obj.optString("url", "")
                            )
                        }
                        ContentActions(
                            background,
                            actionsInset,
                            style,
                            layoutStyle,
                            topInset,
                            actionsHeight,
                            cornerRadius,
                            actionsList
                        )
                    }
                    val version = card.optString("version", "")
                    val backdropColor = card.optString("backdropColor", "")
                    // The card-level corner radius defaults to 16, unlike the actions block, whose
                    // radius defaults to 0.
                    val cornerRadius = card.optDouble("cornerRadius", 16.0).toFloat()
                    ContentBody(
                        bodySize,
                        alert,
                        contentInset,
                        hero,
                        body,
                        actions,
                        version,
                        backdropColor,
                        cornerRadius
                    )
                }
                CampaignContent(fbPushPayload, fbPushCard)
            }

            // preconditions
            val preconditions = json.optJSONObject("preconditions")?.let { p ->
                try {
                    // getJSONObject makes timeRange, excludes and includes all required once a
                    // preconditions object exists; a missing one raises JSONException.
                    val timeRange = TimeRangeParser.parse(p.getJSONObject("timeRange"))
                    val excludes = ConditionParser.parse(p.getJSONObject("excludes"))
                    val includes = ConditionParser.parse(p.getJSONObject("includes"))
                    // A rule with no exclude and no include conditions is refused, so every
                    // PreconditionRule built here has at least one condition.
                    if (excludes.conditions.isEmpty() && includes.conditions.isEmpty()) {
                        throw PreconditionException("Excludes and includes events are empty", 0)
                    }
                    PreconditionRule(timeRange, excludes, includes)
                } catch (e: org.json.JSONException) {
                    // Parse errors leave as PreconditionException and are not caught in this
                    // method, so a malformed preconditions block fails the whole parse.
                    throw PreconditionException(e)
                }
            }

            // badge
            val badge = json.optJSONObject("badge")?.let { b ->
                val align = b.optString("align", "topLeft")
                // badge stays null when the key is absent; only an existing badge object gets the
                // "topLeft" and false defaults.
                val asDeepLink = b.optBoolean("asDeepLink", false)
                BadgeConfig(align, asDeepLink)
            }

            // creativeStudio
            val creativeStudio = json.optJSONObject("creativeStudio")?.let { c ->
                val giosgInteractionId = c.optString("giosgInteractionId", "")
                val version = c.optString("version", "")
                // Both fields are set after construction, so the interaction id and version
                // default to empty strings when their keys are missing.
                CampaignKey().apply {
                    this.interactionId = giosgInteractionId
                    this.version = version
                }
            }

            // All parsed parts go into the Campaign by name, so adding a field means reading it
            // above and passing it here.
            return Campaign(
                notificationId = notificationId,
                startTime = startTime,
                endTime = endTime,
                messageNo = messageNo,
                showOnce = showOnce,
                showOverlay = showOverlay,
                shown = shown,
                expanded = expanded,
                closePermanent = closePermanent,
                badgeCloseButton = badgeCloseButton,
                killOnCollapse = killOnCollapse,
                sendReceipt = sendReceipt,
                killOnDeepLinkClick = killOnDeepLinkClick,
                creativeCloseButton = creativeCloseButton,
                maxNumTimesToShow = maxNumTimesToShow,
                cycle = cycle,
                msgInterval = msgInterval,
                frequency = frequency,
                type = type,
                margin = margin,
                delayTime = delayTime,
                deepLink = deepLink,
                qgTag = qgTag,
                icon = icon,
                text = text,
                gravity = gravity,
                variantName = variantName,
                htmlCreative = htmlCreative,
                image = image,
                title = title,
                qgPayload = qgPayloadMap,
                displayHistory = displayHistory,
                whenCond = whenCond,
                fbCreative = fbCreative,
                preconditions = preconditions,
                badge = badge,
                creativeStudio = creativeStudio
            )
        }

        /**
         * A new lock is created only when none is stored or the stored one is no longer held;
         * otherwise the call does nothing.
         */
        @JvmStatic
        fun acquireWakeLock(context: Context) {
            val lockWake = WakeLockHolder.wakeLock
            // Checking isHeld means a lock released elsewhere is replaced with a fresh one rather
            // than reacquired.
            if (lockWake == null || !lockWake.isHeld) {
                val powerManager =
                    (context.getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        WakeLockHolder::class.java.canonicalName
                    )
                // Not reference counted, so a single release frees the lock no matter how often
                // acquire ran on it.
                powerManager.setReferenceCounted(false)
                // acquire() with no timeout keeps the lock until it is released;
                // WakeLockHolder.wakeLock is the shared handle any releasing code must use.
                powerManager.acquire()
                WakeLockHolder.wakeLock = powerManager
            }
        }

        // Bit 0 of flags appends the return type, bit 1 prefixes the method name.
        @JvmStatic
        fun getJvmSignature(
            function: FunctionDescriptor,
            flags: Int
        ): String {
            // jvmMethodSignature passes 3, so both the name and the return type are included
            // there.
            val isReturnType = (flags and 1) != 0
            val useName = (flags and 2) != 0
            val sb = StringBuilder()
            if (useName) {
                // Constructors always use "<init>"; any other function must be a NamedDescriptor
                // or the cast throws.
                val name =
                    if (function is ConstructorDescriptor) "<init>" else (function as NamedDescriptor).getName().asString()
                sb.append(name)
            }
            sb.append("(")
            // An extension receiver is written as the first parameter, before the declared value
            // parameters.
            function.getExtensionReceiverParameter()?.let { receiverParam ->
                sb.append(toKotlinClass(receiverParam.getType()))
            }
            function.getValueParameters().forEach { valueParam ->
                sb.append(toKotlinClass((valueParam as ValueParameterDescriptor).getType()))
            }
            sb.append(")")
            // Example: foo(Int, String): Unit with flags 3 yields "foo(" followed by the mapped
            // Int and String, then ")V".
            if (isReturnType) {
                val jvmType = if (function is ConstructorDescriptor) {
                    "V"
                } else {
                    val returnType = function.getReturnType()!!
                    // Return type V is used only for a non-null Unit on a function that is not a
                    // SyntheticDescriptor; a nullable Unit, any other type, or a synthetic
                    // function gets the mapped type text.
                    if (!BuiltIns.isConstructedFrom(
                            returnType,
                            PrimitiveTypes.unit
                        ) || TypeUtils.isNullable(function.getReturnType()!!) || function is SyntheticDescriptor
                    ) toKotlinClass(function.getReturnType()!!) else "V"
                }
                sb.append(jvmType)
            }
            return sb.toString()
        }

        @JvmStatic
        fun jvmMethodSignature(descriptor: CallableDescriptor): String? {
            // A result comes only from a non-local callable, declared in a class with a
            // non-special name, whose original is an InAppWebChromeClient.
            if (!DescriptorChecks.isLocal(descriptor)) {
                val declaredIn = descriptor.getContainingDeclaration()
                (declaredIn as? ClassDescriptor)?.let { classDesc ->
                    if (!classDesc.getName().special) {
                        (descriptor.getOriginal() as? InAppWebChromeClient)?.let { function ->
                            return ConfigParser.memberSignature(
                                classDesc,
                                getJvmSignature(function, 3)
                            )
                        }
                    }
                }
            }
            // Every other case, local callables included, gives null.
            return null
        }

        /**
         * Wraps the throwable so orThrow can rethrow it later.
         */
        @JvmStatic
        fun wrapFailure(exception: Throwable): Failure {
            return Failure(exception)
        }

        /**
         * Nulls are reported under indices 19 and 20, which name getAnnotationParameterByName in
         * the message.
         */
        @JvmStatic
        fun findParameterByName(name: CodeLocation?, classDescriptor: ClassDescriptor?): ValueParameter? {
            if (name == null) {
                reportNullArgument(19)
                throw NullPointerException()
            }
            if (classDescriptor == null) {
                reportNullArgument(20)
                throw NullPointerException()
            }
            val constructors = classDescriptor.getConstructors()
            // Only a class with exactly one constructor is searched; none or several give null.
            if (constructors.size != 1) {
                return null
            }
            val javaConstructor = constructors.iterator().next() as FunctionImpl
            // The first parameter whose name equals the given one wins; no match gives null.
            return javaConstructor.getValueParameters().firstOrNull { value ->
                (value as NamedDescriptor).getName() == name
            }
        }

        // Bit 0 of mask selects DescriptorKindFilter.ALL in place of kindFilter.
        @JvmStatic
        fun MemberScope.getAllDescriptors(
            kindFilter: DescriptorKindFilter?,
            mask: Int
        ): Collection<Any?> {
            // NameFilters.ALL is always passed, so names are never filtered, only descriptor
            // kinds.
            val filter = if ((mask and 1) != 0) DescriptorKindFilter.ALL else kindFilter
            return getContributedDescriptors(filter, NameFilters.ALL)
        }

        /**
         * Fills each %s in order with an argument; extra arguments go into a trailing bracket
         * list. "a %s b %s" with (1, 2, 3) gives "a 1 b 2 [3]"; "x %s %s" with (1) gives "x 1 %s".
         */
        @JvmStatic
        fun lenientFormat(template: String, vararg args: Any?): String {
            // Null arguments print as "null", and a toString that throws is logged and replaced so
            // formatting itself never fails on a bad argument.
            val formattedArgs = Array<String?>(args.size) { index ->
                args[index]?.let {
                    try {
                        it.toString()
                    } catch (e: Exception) {
                        // The replacement names the class and identity hash, so it never calls the
                        // failing toString again.
                        val simpleName = it::class.java.getName()
                        val hashCode = Integer.toHexString(System.identityHashCode(it))
                        val className = "$simpleName@$hashCode"
                        Logger.getLogger("com.google.common.base.Strings")
                            .log(
                                Level.WARNING,
                                "Exception during lenientFormat for $className",
                                e
                            )
                        val errorName = e::class.java.getName()
                        "<$className threw $errorName>"
                    }
                } ?: "null"
            }
            // Reserves about 16 characters per argument on top of the template to cut down on
            // regrowth.
            val builder = StringBuilder(template.length + (formattedArgs.size * 16))
            var templateIndex = 0
            var argIndex = 0
            // Stops early when the template runs out of %s, leaving the rest of the arguments for
            // the bracket list.
            while (argIndex < formattedArgs.size) {
                val placeholderIndex = template.indexOf("%s", templateIndex)
                if (placeholderIndex == -1) {
                    break
                }
                builder.append(template, templateIndex, placeholderIndex)
                builder.append(formattedArgs[argIndex])
                // Skips past the two placeholder characters so the next search starts after the %s
                // just filled.
                templateIndex = placeholderIndex + 2
                argIndex++
            }
            builder.append(template, templateIndex, template.length)
            // Only arguments with no matching %s reach here; the first one has no leading comma.
            if (argIndex < formattedArgs.size) {
                builder.append(" [")
                builder.append(formattedArgs[argIndex])
                argIndex++
                while (argIndex < formattedArgs.size) {
                    builder.append(", ")
                    builder.append(formattedArgs[argIndex])
                    argIndex++
                }
                builder.append(']')
            }
            return builder.toString()
        }

        /**
         * Pairs the event name with a one-entry map holding the registration name under
         * "registrationName".
         */
        @JvmStatic
        fun EventPayload.stringify(): Pair<String, Map<String, String>> {
            return Pair(
                this.getEventName(),
                hashMapOf("registrationName" to getRegistrationName())
            )
        }

        /**
         * The type must be a KotlinType and the mapped result a TypeConstant; anything else fails
         * the casts.
         */
        @JvmStatic
        fun toKotlinClass(type: Type): TypeConstant {
            return ErrorUtils.mapType(
                type as KotlinType,
                Flags.DEFAULT.toMappingMode(),
                JvmTypeFactory.INSTANCE
            ) as TypeConstant
        }

        // Flags holds a type mapping mode's nine settings in the same order, and fixed for
        // mapTypeAliases.
        private fun Flags.toMappingMode(): TypeMappingMode = TypeMappingMode(
            visible, enabled, locked, hidden, optional, base?.toMappingMode(), required,
            fallback?.toMappingMode(), inherited?.toMappingMode(), fixed
        )

        /**
         * Returns the decoded claims of the token's second dot-separated part, or an empty map on
         * any handled failure.
         */
        @JvmStatic
        fun decodeJwtPayload(token: String): Map<String, Any?> {
            // An empty token makes Preconditions.checkNotEmpty throw before any splitting.
            Preconditions.checkNotEmpty(token)
            val components = token.split(".")
            // A token with no dot gives a single part and is refused here; "h.p.s" passes and
            // yields "p" as the part to decode.
            if (components.size < 2) {
                Log.e(
                    "FirebaseAppCheck",
                    "Invalid token (too few subsections):\n$token",
                    null
                )
                return emptyMap()
            }
            val subsection = components[1]
            // Decoded bytes are read as UTF-8; only UnsupportedEncodingException is caught at this
            // step.
            val jsonString = try {
                String(
                    Base64.decode(
                        subsection,
                        11
                    ), Charsets.UTF_8
                )
            } catch (e: UnsupportedEncodingException) {
                Log.e(
                    "FirebaseAppCheck",
                    "Unable to decode token (charset unknown):\n$e",
                    null
                )
                return emptyMap()
            }
            // An empty decoded payload returns an empty map without trying to parse it.
            if (TextUtils.isEmpty(jsonString)) {
                return emptyMap()
            }
            return try {
                jsonObjectToMap(org.json.JSONObject(jsonString))
            } catch (e: Exception) {
                val message = "Failed to parse JSONObject into Map:\n$e"
                // Parse failures are logged only when the log level allows debug output for that
                // tag; the result is an empty map either way.
                if (Log.isLoggable("FirebaseAppCheck", 3)) {
                    Log.d("FirebaseAppCheck", message, null)
                }
                emptyMap<String, Any?>()
            }
        }

        /**
         * Each null argument is reported under indices 12 to 17, which name resolveOverrides in
         * the message.
         */
        @JvmStatic
        fun collectOverrides(
            name: CodeLocation?,
            membersFromSupertypes: Collection<Any?>?,
            membersFromCurrent: Collection<Any?>?,
            classDescriptor: ClassDescriptor?,
            errorReporter: ClassId?,
            overridingUtil: OverridingUtil?,
            isClassStatic: Boolean
        ): LinkedHashSet<Any?> {
            if (name == null) {
                reportNullArgument(12)
                throw NullPointerException()
            }
            if (membersFromSupertypes == null) {
                reportNullArgument(13)
                throw NullPointerException()
            }
            if (membersFromCurrent == null) {
                reportNullArgument(14)
                throw NullPointerException()
            }
            if (classDescriptor == null) {
                reportNullArgument(15)
                throw NullPointerException()
            }
            if (errorReporter == null) {
                reportNullArgument(16)
                throw NullPointerException()
            }
            if (overridingUtil == null) {
                reportNullArgument(17)
                throw NullPointerException()
            }
            // A LinkedHashSet keeps the order in which the strategy adds members and drops any
            // member added twice.
            val results = LinkedHashSet<Any?>()
            // CollectingStrategy gets the result set and the static flag, so results holds
            // whatever the strategy chose to add during generateOverrides.
            overridingUtil.generateOverrides(
                name,
                membersFromSupertypes,
                membersFromCurrent,
                classDescriptor,
                CollectingStrategy(errorReporter, results, isClassStatic)
            )
            return results
        }

        /**
         * Checks its own arguments under indices 0 to 5 and then delegates with isClassStatic
         * false. membersFromSupertypes is passed on unchecked; if it is null, collectOverrides
         * reports it under index 13, naming resolveOverrides.
         */
        @JvmStatic
        fun resolveNonStaticOverrides(
            name: CodeLocation?,
            membersFromSupertypes: AbstractCollection<Any?>?,
            membersFromCurrent: Collection<Any?>?,
            classDescriptor: ClassDescriptor?,
            errorReporter: ClassId?,
            overridingUtil: OverridingUtil?
        ): LinkedHashSet<Any?> {
            if (name == null) {
                reportNullArgument(0)
                throw NullPointerException()
            }
            if (membersFromCurrent == null) {
                reportNullArgument(2)
                throw NullPointerException()
            }
            if (classDescriptor == null) {
                reportNullArgument(3)
                throw NullPointerException()
            }
            if (errorReporter == null) {
                reportNullArgument(4)
                throw NullPointerException()
            }
            if (overridingUtil == null) {
                reportNullArgument(5)
                throw NullPointerException()
            }
            // collectOverrides checks every argument again, so a value that passed here can no
            // longer fail there.
            return collectOverrides(
                name,
                membersFromSupertypes,
                membersFromCurrent,
                classDescriptor,
                errorReporter,
                overridingUtil,
                false
            )
        }

        /**
         * Checks its arguments under indices 6 to 11, naming resolveOverridesForStaticMembers, and
         * then delegates with isClassStatic true. membersFromCurrent is passed on unchecked and is
         * reported under index 14 if null.
         */
        @JvmStatic
        fun resolveStaticOverrides(
            name: CodeLocation?,
            membersFromSupertypes: Collection<Any?>?,
            membersFromCurrent: AbstractCollection<Any?>?,
            classDescriptor: JavaClassDescriptor?,
            errorReporter: DefaultErrorReporter?,
            overridingUtil: OverridingUtil?
        ): LinkedHashSet<Any?> {
            if (name == null) {
                reportNullArgument(6)
                throw NullPointerException()
            }
            if (membersFromSupertypes == null) {
                reportNullArgument(7)
                throw NullPointerException()
            }
            if (classDescriptor == null) {
                reportNullArgument(9)
                throw NullPointerException()
            }
            if (errorReporter == null) {
                reportNullArgument(10)
                throw NullPointerException()
            }
            if (overridingUtil == null) {
                reportNullArgument(11)
                throw NullPointerException()
            }
            // The JavaClassDescriptor and DefaultErrorReporter arguments are passed where
            // collectOverrides expects ClassDescriptor and ClassId.
            return collectOverrides(
                name,
                membersFromSupertypes,
                membersFromCurrent,
                classDescriptor,
                errorReporter,
                overridingUtil,
                true
            )
        }

    }
}
