/*
 * Robolectric tests for the Codec and ErrorUtils helpers, each fed hand-built inputs and checked
 * against exact outputs. The Codec tests cover the C40 encoder, stack-trace trimming, URL path
 * normalizing, scroll event names and crash-report upload from a cache directory. The ErrorUtils
 * tests cover image event names, measure specs, downsampling, Kotlin-to-JVM type mapping, proxies,
 * annotations, streams, pending-action runs and banner-response parsing. Shared state such as
 * ReportStore's uploader is reset in finally blocks.
 */
package fragments

import android.view.View
import app.encoding.EncodingContext
import app.reports.ReportStore
import app.util.Codec
import builtins.KotlinBuiltIns
import com.facebook.imageformat.DefaultImageFormats
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.EncodedImage
import com.facebook.react.views.scroll.ScrollEventType
import data.DataUpdater
import descriptors.ClassDescriptor
import data.PendingActionsCollector
import error.report.ErrorUtils
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import jvmtypes.JvmType
import jvmtypes.JvmTypeMapping
import jvmtypes.TypeMappingMode
import kotlinx.coroutines.runBlocking
import layout.MeasureMode
import names.CodeLocation
import names.FqName
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reflectimpl.KClassifierImpl
import reflectimpl.KTypeImpl
import resize.RotationOptions
import kotlin.reflect.KTypeProjection
import types.KotlinType
import types.TypeConstructor
import types.Variance
import writers.NoOpGenericTypeWriter

/** The library pieces of Codec and ErrorUtils. */
@RunWith(RobolectricTestRunner::class)
class CodecErrorUtilsPiecesTest {

    @Test
    fun c40EncoderPacksTripletsAndEndsWithTheUnlatch() {
        // The context starts at position 0 over six letters, which C40 packs as two triplets.
        val context = EncodingContext("ABCDEF")
        Codec(0).encode(context)
        // 14,15,16 -> 23017 = 89*256+233; 17,18,19 -> 27940 = 109*256+36; 254 fills the 5-codeword symbol
        assertEquals(listOf(89, 233, 109, 36, 254), context.output.map { it.code })
        // nextMode 0 and position 6 show that all input was consumed and the encoder handed
        // control back.
        assertEquals(0, context.nextMode)
        assertEquals(6, context.position)
    }

    @Test
    fun longStackTracesKeepTheirEndsAndPathsAreNormalized() {
        // 3000 frames named m0 through m2999, so positions in the trimmed result can be traced.
        val frames = Array(3000) { StackTraceElement("C", "m$it", "F", it) }
        val trimmed = Codec(0).trimStackTrace(frames)
        // Trimmed to 1024 frames: the first 512 and the last 512. Slot 512 therefore holds m2488,
        // that is 3000 - 512.
        assertEquals(1024, trimmed.size)
        assertEquals("m511", trimmed[511].methodName)
        assertEquals("m2488", trimmed[512].methodName)
        // Dot segments are resolved: /a/./b/../c becomes /a/c, and the fragment is dropped.
        assertEquals("/a/c", Codec.parseUrl("/a/./b/../c#frag", false).toString())
        assertEquals("topMomentumScrollEnd", Codec.scrollEventName(ScrollEventType.MOMENTUM_END))
        // the SDK key strings stay encrypted
        assertNull(Codec.decrypt("cb+PUIfN:B2I", "YOUR_DECRYPT_KEY".toByteArray()))
    }

    @Test
    fun crashReportsGoUpNewestFirstAndAreDeletedOnceSent() {
        // A fresh instrument directory, so files from earlier runs cannot change the counts.
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "instrument").apply { deleteRecursively(); mkdirs() }
        for (i in 1..6) {
            File(dir, "crash_log_$i.json").writeText(JSONObject().put("callstack", "at x").put("timestamp", i).toString())
        }
        File(dir, "crash_log_7.json").writeText("not json")
        // A file outside the crash_log_ naming pattern.
        File(dir, "other.json").writeText("{}")
        var sent: JSONArray? = null
        ReportStore.directory = dir
        // Checks the report type; returning true reports a successful upload.
        ReportStore.uploader = { type, reports -> assertEquals("crash_reports", type); sent = reports; true }
        try {
            Codec.uploadCrashReports()
        } finally {
            ReportStore.uploader = null
        }
        // Of the six valid reports, five go up, with the newest (timestamp 6) first.
        assertEquals(5, sent!!.length())
        assertEquals(6, JSONObject(sent!!.get(0).toString()).getInt("timestamp"))
        assertFalse(File(dir, "crash_log_1.json").exists())
        // The unparsable crash file is left on disk.
        assertTrue(File(dir, "crash_log_7.json").exists())
    }

    @Test
    fun imageEventNamesAndMeasureSpecs() {
        assertEquals("topLoad", ErrorUtils.getEventName(2))
        // An unknown event code throws IllegalStateException instead of returning a name.
        assertTrue(runCatching { ErrorUtils.getEventName(6) }.exceptionOrNull() is IllegalStateException)
        // The size is truncated to an int: 12.9 becomes 12 with EXACTLY, and UNDEFINED gives size
        // 0 with UNSPECIFIED.
        assertEquals(View.MeasureSpec.makeMeasureSpec(12, View.MeasureSpec.EXACTLY), ErrorUtils.makeMeasureSpec(12.9f, MeasureMode.EXACTLY))
        assertEquals(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), ErrorUtils.makeMeasureSpec(40f, MeasureMode.UNDEFINED))
    }

    @Test
    fun downsamplingKeepsBothRequestedDimensionsCovered() {
        val file = File.createTempFile("img", ".jpg")
        val image = EncodedImage({ FileInputStream(file) })
        // the first read parses the (empty) stream once; the sizes set below then stay
        image.width
        image.apply {
            width = 800
            height = 1200
            rotationAngle = 0
            imageFormat = DefaultImageFormats.JPEG
        }
        // For 800x1200 resized to 400x300, a sample size of 2 gives 400x600, which still covers
        // both requested sides.
        assertEquals(2, ErrorUtils.calculateInSampleSize(RotationOptions(0), ResizeOptions(400, 300), image, 2048))
        image.imageFormat = DefaultImageFormats.PNG
        image.height = 5000
        // no resize: only the 2048 cap applies, 1 -> 2 -> 3 for non-JPEG
        assertEquals(3, ErrorUtils.calculateInSampleSize(RotationOptions(0), null, image, 2048))
    }

    @Test
    fun kotlinTypesMapToJvmTypes() {
        val builtIns = KotlinBuiltIns.INSTANCE
        // With boxing off, non-null Int maps to the primitive int.
        val unboxed = TypeMappingMode(needPrimitiveBoxing = false)
        val int = builtIns.getBuiltInClass("kotlin", "Int").defaultType()
        assertEquals(JvmType.INT, ErrorUtils.mapType(int, unboxed, NoOpGenericTypeWriter.INSTANCE))
        val nullableInt = int.makeNullableAsSpecified(true)
        // A nullable Int is boxed to Integer even in unboxed mode.
        assertEquals("Ljava/lang/Integer;", (ErrorUtils.mapType(nullableInt, unboxed, NoOpGenericTypeWriter.INSTANCE) as JvmType).descriptor)
        val string = builtIns.getBuiltInClass("kotlin", "String").defaultType()
        assertEquals("Ljava/lang/String;", (ErrorUtils.mapType(string, unboxed, NoOpGenericTypeWriter.INSTANCE) as JvmType).descriptor)
        val intArray = builtIns.getBuiltInClass("kotlin", "IntArray").defaultType()
        assertEquals("[I", JvmTypeMapping.toDescriptorString(ErrorUtils.mapType(intArray, unboxed, NoOpGenericTypeWriter.INSTANCE) as JvmType))
        // An Array<String> built by hand with one invariant argument maps to a String array
        // descriptor.
        val arrayOfString = KotlinType(builtIns.getBuiltInClass("kotlin", "Array").typeConstructor(), listOf(KotlinType.Argument(string, Variance.INVARIANT)), false)
        assertEquals("[Ljava/lang/String;", JvmTypeMapping.toDescriptorString(ErrorUtils.mapType(arrayOfString, unboxed, NoOpGenericTypeWriter.INSTANCE) as JvmType))
        // reflection makes a type of a generic class from as many arguments as it declares
        val list = object : ClassDescriptor {
            val constructor = object : TypeConstructor {
                override fun supertypes(): Collection<*> = emptyList<Any>()
                // Declares one parameter E, so exactly one type argument is accepted.
                override val parameters: List<Any?> = listOf("E")
            }
            override fun typeConstructor() = constructor
            override fun getName() = CodeLocation("List")
            override fun getConstructors(): Collection<*> = emptyList<Any>()
        }
        val listOfString = ErrorUtils.createSimpleType(KClassifierImpl(list), listOf(KTypeProjection.invariant(KTypeImpl(string, null))), false, emptyList())
        // The argument keeps the very same KotlinType instance.
        assertSame(string, listOfString.type.arguments.single().type)
    }

    @Test
    fun proxiesAnnotationsAndStreams() {
        var ran = false
        // The lambda handles the proxied run() call; with a null handler, newProxy returns null
        // instead of a proxy.
        val runnable = ErrorUtils.newProxy(Runnable::class.java) { _, _, _ -> ran = true; null } as Runnable
        runnable.run()
        assertTrue(ran)
        assertNull(ErrorUtils.newProxy(Runnable::class.java, null))
        // Thread.stop carries @Deprecated, which is looked up by its fully qualified name.
        val annotations = Thread::class.java.getMethod("stop").annotations
        assertNotNull(ErrorUtils.findAnnotation(annotations, FqName("java.lang.Deprecated")))
        assertEquals(annotations.size, ErrorUtils.wrapAnnotations(annotations).size)
        val stream = ByteArrayInputStream(ByteArray(10))
        // Skips exactly 4 of the 10 bytes, leaving 6 available.
        ErrorUtils.skipFully(stream, 4)
        assertEquals(6, stream.available())
        // NaN counts as equal to NaN here, unlike ==, while values 0.001 apart are not equal.
        assertTrue(ErrorUtils.floatsEqual(Float.NaN, Float.NaN))
        assertFalse(ErrorUtils.floatsEqual(1f, 1.001f))
    }

    @Test
    fun pendingActionsAllRunAndTheFirstFailureIsRethrown() {
        val ran = ArrayList<Int>()
        val updater = object : DataUpdater {
            override suspend fun update(collector: PendingActionsCollector) {
                collector.add { ran.add(1); throw IllegalStateException("first") }
                collector.add { ran.add(2); throw IllegalArgumentException("second") }
            }
        }
        // Both actions run even though the first throws; the first exception is rethrown with the
        // second attached as suppressed.
        val failure = runCatching { runBlocking { ErrorUtils.runPendingActions(emptyList<Any>(), updater) } }.exceptionOrNull()
        assertEquals(listOf(1, 2), ran)
        assertTrue(failure is IllegalStateException)
        assertTrue(failure!!.suppressed.single() is IllegalArgumentException)
    }

    @Test
    fun bannerResponseDropsAdsWithoutACreativeAndEmptyPlacements() {
        // The first ad is complete; the second has no creative_id and is dropped.
        val ads = JSONArray()
            .put(JSONObject().put("creative_id", 7).put("ad_id", "a1").put("img_url", "https://x/1.png").put("redirect", JSONObject().put("type", "url").put("url", "https://x")))
            .put(JSONObject().put("ad_id", "no-creative"))
        // Placement 4 holds only an empty ad object, so it ends with no ads and is removed.
        val json = JSONObject().put("response_id", "r1").put("placements", JSONArray()
            .put(JSONObject().put("placement_id", 3).put("ads", ads))
            .put(JSONObject().put("placement_id", 4).put("ads", JSONArray().put(JSONObject()))))
        val response = ErrorUtils.parseBannerResponse("p1", json)!!
        assertEquals("r1", response.responseId)
        assertEquals(listOf(3), response.placements.map { it.placementId })
        assertEquals("a1", response.placements[0].ads.single().adId)
        // A null body gives a null response instead of throwing.
        assertNull(ErrorUtils.parseBannerResponse("p1", null))
    }
}
