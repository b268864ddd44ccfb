/*
 * Robolectric tests for two AppUtils helper groups and the box-shadow drawable, each called with
 * hand-built inputs and checked against exact outputs. The areas covered are dp/sp conversions,
 * JSON and string helpers, duration packing, gesture handler configuration, the shared wake lock,
 * config and deep-link parsing, view filters, SVG lengths, byte helpers and type-parameter
 * resolution. The @Before hook initializes DisplayMetricsHolder and caches its density, so every
 * expected pixel value is written as a multiple of density. RecordingCanvas captures clip and draw
 * calls, so drawing is checked through geometry. The small descriptor classes near the end build
 * nested and local class shapes for the type-parameter test.
 */
package fragments

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.util.Base64
import android.view.View
import androidx.datastore.preferences.protobuf.ByteString
import app.compat.util.AppUtils as CompatUtils
import app.shadow.ShadowDrawable
import app.util2.AppUtils
import com.facebook.cache.common.SimpleCacheKey
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.DisplayMetricsHolder
import com.horcrux.svg.SVGLength
import durations.DurationUnit
import gesture.GestureHandler
import interaction.HandlerDelegate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reflect.descriptors.CallableDescriptor
import reflect.descriptors.CapturedTypeParameterDescriptor
import reflect.descriptors.ClassDescriptor
import reflect.descriptors.DeclarationDescriptor
import reflect.descriptors.TypeParameterDescriptor
import reflect.inner.ConfigRecord
import reflect.types.TypeList
import wakelock.WakeLockHolder

/** The compat helpers: util2 and compat AppUtils, the box-shadow drawable. */
@RunWith(RobolectricTestRunner::class)
class AppUtilsPiecesTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Overwritten by metrics() before each test; the initial 1 only gives the field a value.
     */
    private var density = 1f

    @Before
    fun metrics() {
        // Must run before the metrics are read, because the holder has nothing to return until it
        // is initialized.
        DisplayMetricsHolder.initDisplayMetricsIfNotInitialized(context)
        density = DisplayMetricsHolder.getWindowDisplayMetrics().density
    }

    /** Records what a drawable clips out and draws. */
    private class RecordingCanvas : Canvas() {
        val clippedOut = ArrayList<Rect>()
        val rects = ArrayList<RectF>()

        override fun clipOutRect(rect: Rect): Boolean {
            // Stores a copy, so later changes to the caller's Rect cannot alter the record.
            clippedOut.add(Rect(rect))
            return true
        }

        override fun drawRect(rect: RectF, paint: Paint) {
            rects.add(RectF(rect))
        }
    }

    @Test
    fun boxShadowIsDrawnOutsideTheBoundsGrownBySpreadAndOffset() {
        // Judging by the expected rectangle, the numeric arguments act as x offset 1, y offset 3,
        // blur 0 and spread 2, all in dp.
        val shadow = ShadowDrawable(context, Color.BLACK, 1f, 3f, 0f, 2f, null)
        shadow.setBounds(10, 10, 50, 50)
        val canvas = RecordingCanvas()

        shadow.draw(canvas)

        // Only the drawable's own bounds are clipped out, so the shadow shows only around the box.
        assertEquals(listOf(Rect(10, 10, 50, 50)), canvas.clippedOut)
        // At density 1, bounds 10..50 grow by a spread of 2 to 8..52, then shift by (1, 3) to give
        // left 9, top 11, right 53, bottom 55.
        val spread = 2f * density
        assertEquals(
            listOf(RectF(10 - spread + density, 10 - spread + 3 * density, 50 + spread + density, 50 + spread + 3 * density)),
            canvas.rects
        )
    }

    @Test
    fun pixelsAndDensityPixelsConvertBothWaysAndKeepNaN() {
        assertEquals(10f * density, AppUtils.dpToPx(10f), 0.001f)
        assertEquals(10f, AppUtils.pxToDp(10f * density), 0.001f)
        assertTrue(AppUtils.dpToPx(Float.NaN).isNaN())
        assertTrue(AppUtils.pxToDp(Float.NaN).isNaN())
        val metrics = DisplayMetricsHolder.getWindowDisplayMetrics()
        val scaled = metrics.scaledDensity
        // Sets the font scale to twice the density; finally restores the original value so other
        // tests are unaffected.
        metrics.scaledDensity = density * 2f
        try {
            // Font scale 2 would give 32 dp for 16 sp; a max font scale of 1.5 caps it at 24 dp.
            assertEquals(density * 16f * 1.5f, AppUtils.spToPx(16f, 1.5f), 0.001f)
            // A max font scale of 0 applies no cap, so the full factor of 2 gives 32 dp for 16 sp.
            assertEquals(density * 32f, AppUtils.spToPx(16f, 0f), 0.001f)
        } finally {
            metrics.scaledDensity = scaled
        }
    }

    @Test
    fun jsonBecomesNestedCollections() {
        val json = JSONObject("""{"a":1,"b":[true,{"c":null}],"d":{"e":"f"},"g":null}""")
        // Nested objects become maps and arrays become lists, recursively; a JSON null member
        // becomes a present key with a Kotlin null value.
        val map = AppUtils.jsonObjectToMap(json)
        assertEquals(1, map["a"])
        assertEquals(listOf(true, mapOf("c" to null)), map["b"])
        assertEquals(mapOf("e" to "f"), map["d"])
        assertTrue(map.containsKey("g"))
        assertNull(map["g"])
        // In a list, JSON null stays JSONObject.NULL.
        assertEquals(listOf(JSONObject.NULL, 2), AppUtils.jsonArrayToList(JSONArray("[null,2]")))
    }

    @Test
    fun lenientFormatFillsPlaceholdersAndListsLeftovers() {
        // The single placeholder takes 1; the leftover arguments 2 and 3 are appended in brackets.
        assertEquals("a 1 b [2, 3]", AppUtils.lenientFormat("a %s b", 1, 2, 3))
        // Too few arguments leave the extra %s in the output as written.
        assertEquals("1 %s", AppUtils.lenientFormat("%s %s", 1))
        // A null argument is written as the text null.
        assertEquals("x null", AppUtils.lenientFormat("x %s", null))
    }

    @Test
    fun durationsPackNanosecondsOrClampedMilliseconds() {
        with(AppUtils) {
            // Within nanosecond range the value is nanoseconds shifted left once with the low bit
            // clear: 2 minutes is 120e9 ns, stored as 240e9.
            assertEquals(240_000_000_000L, 2.toDuration(DurationUnit.MINUTES))
            // 60000 days is past the nanosecond range: milliseconds, shifted, with the low bit set.
            assertEquals(60000L * 86_400_000L * 2 + 1, 60000.toDuration(DurationUnit.DAYS))
        }
    }

    @Test
    fun handlerConfigAppliesHitSlopSidesAndFlags() {
        // An anonymous subclass fills in the abstract factory members; only applyHandlerConfig is
        // exercised.
        val factory = object : AppUtils() {
            override fun createHandler(reactContext: ReactApplicationContext) = GestureHandler()
            override fun createHandlerDelegate(handler: GestureHandler) = object : HandlerDelegate {}
            override fun getHandlerName() = "TapGestureHandler"
            override fun getHandlerClass(): Class<*> = GestureHandler::class.java
            override fun findView(viewTag: Int): View? = null
            override fun isSupported() = true
        }
        val handler = GestureHandler()
        // Horizontal 10 sets left and right, and the specific left 4 then overrides the left side.
        // Sides that are not set stay NaN, and values are converted from dp to px.
        factory.applyHandlerConfig(
            handler,
            JavaOnlyMap.of("enabled", false, "hitSlop", JavaOnlyMap.of("horizontal", 10.0, "left", 4.0), "mouseButton", 2, "shouldCancelWhenOutside", true)
        )
        assertFalse(handler.isEnabled)
        assertEquals(2, handler.mouseButton)
        assertTrue(handler.shouldCancelWhenOutside)
        assertArrayEquals(floatArrayOf(4 * density, Float.NaN, 10 * density, Float.NaN, Float.NaN, Float.NaN), handler.hitSlop, 0.001f)

        factory.applyHandlerConfig(handler, JavaOnlyMap.of("hitSlop", 5.0))
        // The reset before applying puts enabled back; one number sets all four sides.
        assertTrue(handler.isEnabled)
        // A plain number fills the first four slots only; the last two stay NaN.
        assertArrayEquals(floatArrayOf(5 * density, 5 * density, 5 * density, 5 * density, Float.NaN, Float.NaN), handler.hitSlop, 0.001f)
    }

    @Test
    fun wakeLockIsAcquiredOnceAndKeptWhileHeld() {
        // Clears the shared holder so the first call has to create the lock.
        WakeLockHolder.wakeLock = null
        AppUtils.acquireWakeLock(context)
        val lock = WakeLockHolder.wakeLock!!
        assertTrue(lock.isHeld)
        // A second call keeps the same held instance instead of creating another.
        AppUtils.acquireWakeLock(context)
        assertSame(lock, WakeLockHolder.wakeLock)
        // Released so that a held lock does not carry over into later tests.
        lock.release()
    }

    @Test
    fun jwtPayloadIsDecodedFromTheSecondPart() {
        // Encodes the payload as URL-safe Base64 without padding or line wrapping, matching the
        // dot-separated token format.
        val payload = Base64.encodeToString("""{"exp":1700,"iss":"app"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        // Only the middle part is decoded; numeric claims come back as Int.
        assertEquals(mapOf("exp" to 1700, "iss" to "app"), AppUtils.decodeJwtPayload("header.$payload.sig"))
        // A string without dots gives an empty map instead of an error.
        assertEquals(emptyMap<String, Any?>(), AppUtils.decodeJwtPayload("no-parts"))
    }

    @Test
    fun overrideResolutionNamesTheNullArgument() {
        val e = runCatching {
            // Passing nulls makes the call fail its non-null argument check, and the exception
            // message names the offending parameter.
            AppUtils.collectOverrides(names.CodeLocation("f"), emptyList(), null, null, null, null, false)
        }.exceptionOrNull()
        assertEquals(
            "Argument for @NotNull parameter 'membersFromCurrent' of kotlin/reflect/jvm/internal/impl/load/java/components/DescriptorResolverUtils.resolveOverrides must not be null",
            e?.message
        )
    }

    @Test
    fun analyticsConfigParsesItsSectionsWithPlaceholders() {
        // Each section reads api, domain and aggregation; aggregation comes back as a Long.
        val config = CompatUtils.parseConfig("""{"airis":{"api":"https://a","domain":"d","aggregation":30},"rollbar":{"api":"https://r"}}""")
        assertEquals("https://a", config.airis?.api)
        assertEquals(30L, config.airis?.aggregation)
        assertEquals("https://r", config.rollbar?.api)
        // A missing section gives a placeholder with null fields; bad JSON gives null sections.
        assertNull(CompatUtils.parseConfig("{}").airis?.api)
        assertNull(CompatUtils.parseConfig("not json").airis)
    }

    @Test
    fun deepLinkRecordKeepsTrackedParamsInOrder() {
        // Only utm_source and utm_medium are kept, source first even though medium comes first in
        // the JSON. The key "other" is dropped, and the empty gclid does not appear either.
        val record = CompatUtils.parseDeepLinkRecord(
            """{"timestamp":5,"url":"app://x","attribution_window":60,"utm_medium":"m","utm_source":"s","other":"o","gclid":""}"""
        )!!
        assertEquals(listOf("utm_source" to "s", "utm_medium" to "m"), record.parameters.toList())
        assertEquals("app://x", record.url)
        // A record without a url gives null.
        assertNull(CompatUtils.parseDeepLinkRecord("""{"timestamp":5,"attribution_window":60}"""))
    }

    @Test
    fun notificationActionsAreHandledUnlessTheyOnlyPage() {
        // Builds a Bundle, storing Boolean values as booleans and everything else as strings.
        fun data(vararg pairs: Pair<String, Any>) = Bundle().apply {
            for ((k, v) in pairs) if (v is Boolean) putBoolean(k, v) else putString(k, v as String)
        }
        // A click whose only data is a plain deep link is not handled.
        assertFalse(CompatUtils.shouldHandleAction("actionClicked", data("deepLink" to "app://next")))
        // Adding shareEmail to the same link makes the action handled.
        assertTrue(CompatUtils.shouldHandleAction("actionClicked", data("deepLink" to "app://next", "shareEmail" to true)))
        // This product link is handled without any extras, so the link itself decides the case.
        assertTrue(CompatUtils.shouldHandleAction("actionClicked", data("deepLink" to "app://product/1")))
        // A notification_clicked action is handled even with no data; an unrelated action name is
        // not.
        assertTrue(CompatUtils.shouldHandleAction("notification_clicked", null))
        assertFalse(CompatUtils.shouldHandleAction("other", null))
    }

    @Test
    fun colorFiltersGoToOneLayerPaint() {
        val view = View(context)
        // Brightness and invert are combined onto one hardware layer.
        CompatUtils.applyFilters(view, JavaOnlyArray.of(JavaOnlyMap.of("brightness", 0.5), JavaOnlyMap.of("invert", 1.0)), false)
        assertEquals(View.LAYER_TYPE_HARDWARE, view.layerType)
        // With null filters the view drops back to no layer.
        CompatUtils.applyFilters(view, null, false)
        assertEquals(View.LAYER_TYPE_NONE, view.layerType)
        // An unknown filter name throws, and the message includes the name.
        val bad = runCatching { CompatUtils.applyFilters(view, JavaOnlyArray.of(JavaOnlyMap.of("glow", 1.0)), false) }
        assertEquals("Invalid color matrix filter: glow", bad.exceptionOrNull()?.message)
    }

    @Test
    fun svgLengthsScaleByUnit() {
        // 50% of the reference length 200 gives 100.
        assertEquals(100.0, CompatUtils.convertSvgLength(SVGLength(50.0, SVGLength.UnitType.PERCENTAGE), 200.0, 2.0, 16.0), 1e-9)
        // 2 em at font size 16 is 32, and the scale of 2 makes 64.
        assertEquals(64.0, CompatUtils.convertSvgLength(SVGLength(2.0, SVGLength.UnitType.EMS), 0.0, 2.0, 16.0), 1e-9)
        // A null length gives 0.
        assertEquals(0.0, CompatUtils.convertSvgLength(null, 1.0, 1.0, 1.0), 1e-9)
        // 2 inches at 90 units per inch is 180, and the scale of 1.5 makes 270.
        assertEquals(270.0, CompatUtils.parseLength("2in", 0.0, 1.5, 16.0), 1e-9)
        // Surrounding spaces are trimmed; 50% of 300 gives 150, and the percentage is not
        // multiplied by the scale.
        assertEquals(150.0, CompatUtils.parseLength(" 50% ", 300.0, 2.0, 16.0), 1e-9)
        val matrix = FloatArray(6)
        // Inputs a..f fill the matrix as a, c, e*scale, b, d, f*scale, so the translations 5 and 6
        // become 10 and 12.
        assertEquals(6, CompatUtils.readMatrix(JavaOnlyArray.of(1.0, 2.0, 3.0, 4.0, 5.0, 6.0), matrix, 2f))
        assertArrayEquals(floatArrayOf(1f, 3f, 10f, 2f, 4f, 12f), matrix, 0f)
        // A two-element array is still read and returns its count, 2.
        assertEquals(2, CompatUtils.readMatrix(JavaOnlyArray.of(1.0, 2.0), matrix, 2f))
    }

    @Test
    fun bytesAreMatchedEscapedAndKeyed() {
        assertTrue(CompatUtils.startsWith(byteArrayOf(1, 2, 3), byteArrayOf(1, 2)))
        assertFalse(CompatUtils.matchesAt(byteArrayOf(1, 2, 3), 2, byteArrayOf(3, 4)))
        // The quote and the newline get backslash escapes; byte 0xE9 becomes the octal escape
        // \351.
        assertEquals("a\\\"\\n\\351", CompatUtils.escapeBytes(ByteString.copyFrom(byteArrayOf('a'.code.toByte(), '"'.code.toByte(), '\n'.code.toByte(), 0xE9.toByte()))))
        // The key is the URL-safe, unpadded Base64 of the key string's SHA-1, recomputed below
        // with the JDK.
        val key = CompatUtils.sha1Base64Key(SimpleCacheKey("https://img/1.png"))
        val digest = java.security.MessageDigest.getInstance("SHA-1").digest("https://img/1.png".toByteArray())
        assertEquals(java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(digest), key)
    }

    /**
     * A minimal type parameter that only knows its containing declaration.
     */
    private class Param(override val containingDeclaration: DeclarationDescriptor?) : TypeParameterDescriptor

    private class Klass(override val containingDeclaration: DeclarationDescriptor?, override val isInner: Boolean, count: Int) : ClassDescriptor {
        /**
         * Declares count parameters, each pointing back to this class as its container.
         */
        override val declaredTypeParameters: List<TypeParameterDescriptor> = List(count) { Param(this) }
    }

    private class FunctionDecl(override val containingDeclaration: DeclarationDescriptor?) : CallableDescriptor {
        /**
         * The function declares exactly one type parameter, which the local class captures.
         */
        override val typeParameters: List<TypeParameterDescriptor> = listOf(Param(this))
    }

    @Test
    fun innerAndLocalClassesSeeTheEnclosingTypeParameters() {
        // Outer<A>.Inner<B>: the arguments come innermost first, [B, A].
        val outer = Klass(null, false, 1)
        // Marked inner, so its argument list continues into the outer class: B for inner, then A
        // for outer.
        val inner = Klass(outer, true, 1)
        assertEquals(
            ConfigRecord(inner, listOf("B"), ConfigRecord(outer, listOf("A"), null)),
            CompatUtils.buildTypeArguments(TypeList(listOf("B", "A")), inner, 0)
        )
        // A class in fun <T> f() captures T after its own parameter.
        val function = FunctionDecl(outer)
        // Not inner, but declared inside a function, so it also sees the function's type
        // parameter.
        val local = Klass(function, false, 1)
        val all = CompatUtils.getAllTypeParameters(local)
        assertEquals(2, all.size)
        assertSame(local.declaredTypeParameters[0], all[0])
        // The captured parameter wraps the function's own descriptor as its original.
        assertSame(function.typeParameters[0], (all[1] as CapturedTypeParameterDescriptor).original)
        // indexBase 1 places the captured parameter after the class's single declared parameter.
        assertEquals(1, (all[1] as CapturedTypeParameterDescriptor).indexBase)
    }
}
