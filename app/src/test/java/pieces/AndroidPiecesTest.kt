/*
 * Checks view, accessibility and lifecycle pieces bundled with the app on Robolectric. Each test
 * builds the object directly with the application context, drives it by hand with layouts, touches
 * or field writes, and asserts on what comes out. Several classes have short names; their fields
 * are set and read directly and compared with the expected values. RecordingDispatcher replaces
 * React Native's event dispatcher and records only event names, which the drawer test compares in
 * order.
 */
package pieces

import A1.h_2
import R.ViewAccessibilityDelegate
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ShapeDrawable
import android.view.Gravity
import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.C_2
import androidx.lifecycle.K
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.N_2
import androidx.lifecycle.w_2
import androidx.lifecycle.x_2
import androidx.lifecycle.y_2
import org.robolectric.RuntimeEnvironment
import app.animated.style.StyleAnimatedNode
import app.mime.MimeTypeLookup
import com.facebook.react.animated.NativeAnimatedNodesManager
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ReactAccessibilityDelegate.AccessibilityRole
import com.facebook.react.uimanager.events.BatchEventDispatchedListener
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.EventDispatcherListener
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.facebook.react.uimanager.events.RCTModernEventEmitter
import app.format.OptionProperty
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import drawable.PopupBackground
import drawable.StyledDrawable
import style.FillStyle
import drawer.DrawerLayoutParams
import drawer.DrawerViewDragCallback
import drawer.f_2
import drawer2.DrawerSlideEvent
import listeners.DrawerListenerHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import search.SearchDropdownHost
import textfield.AutoCompleteContainer
import java.io.Closeable

/** The bundled Android, AndroidX and React Native view pieces on Robolectric. */
@RunWith(RobolectricTestRunner::class)
class AndroidPiecesTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun mimeTypesComeFromTheTableThenTheExtras() {
        // The extension's case and the path before it do not matter: photos/Cat.JPG gives
        // image/jpeg.
        assertEquals("image/jpeg", MimeTypeLookup.getMimeType("photos/Cat.JPG"))
        assertEquals("video/x-matroska", MimeTypeLookup.getMimeType("movie.mkv"))
        // A trailing dot or no dot at all gives null.
        assertNull(MimeTypeLookup.getMimeType("archive."))
        assertNull(MimeTypeLookup.getMimeType("README"))
    }

    @Test
    fun nestedScrollDelegateOffersOnlyTheWaysItCanScroll() {
        val scroll = NestedScrollView(context)
        val content = View(context)
        scroll.addView(content)
        // The view is 500 high and its content 2000, so at the top it can scroll only forward.
        scroll.layout(0, 0, 300, 500)
        content.layout(0, 0, 300, 2000)
        val delegate = ViewAccessibilityDelegate(0)

        val info = AccessibilityNodeInfoCompat.obtain()
        delegate.onInitializeAccessibilityNodeInfo(scroll, info)
        assertEquals("android.widget.ScrollView", info.className)
        assertTrue(info.isScrollable)
        assertTrue(info.actionList.contains(AccessibilityActionCompat.ACTION_SCROLL_FORWARD))
        assertFalse(info.actionList.contains(AccessibilityActionCompat.ACTION_SCROLL_BACKWARD))
        // 8192 and 4096 are the platform's scroll-backward and scroll-forward action ids. Backward
        // is refused at the top, and forward is carried out.
        assertFalse(delegate.performAccessibilityAction(scroll, 8192, null))
        assertTrue(delegate.performAccessibilityAction(scroll, 4096, null))

        val button = View(context)
        // The role is stored as a view tag under 0x7f08003a. BUTTON turns the event's class name
        // into Button, and IMAGE turns the node's class name into ImageView.
        button.setTag(0x7f08003a, AccessibilityRole.BUTTON)
        val event = AccessibilityEvent.obtain()
        ViewAccessibilityDelegate(5).onInitializeAccessibilityEvent(button, event)
        assertEquals("android.widget.Button", event.className)
        val image = View(context)
        image.setTag(0x7f08003a, AccessibilityRole.IMAGE)
        val imageInfo = AccessibilityNodeInfoCompat.obtain()
        ViewAccessibilityDelegate(6).onInitializeAccessibilityNodeInfo(image, imageInfo)
        assertEquals("android.widget.ImageView", imageInfo.className)
    }

    @Test
    fun drawerDragCallbackClampsSlidesAndReportsOpening() {
        val layout = f_2(context)
        val content = View(context)
        val drawer = View(context)
        layout.addView(content)
        // The left drawer is 300 wide inside a 1080 by 1920 layout and is laid out at left 0.
        layout.addView(drawer, DrawerLayoutParams(300, 1920, Gravity.LEFT))
        layout.layout(0, 0, 1080, 1920)
        drawer.layout(0, 0, 300, 1920)
        val events = mutableListOf<String>()
        // The holder pairs a view with id 5 with the recording dispatcher, so events collects the
        // names of everything sent.
        layout.x.add(DrawerListenerHolder(View(context).apply { id = 5 }, RecordingDispatcher(events)))
        val callback = DrawerViewDragCallback(layout, Gravity.LEFT)
        callback.dragHelper = layout.f

        // Left positions are clamped between -300, where the 300-wide drawer is fully off screen,
        // and 0: 100 becomes 0 and -500 becomes -300.
        assertEquals(0, callback.clampViewPositionHorizontal(100, drawer))
        assertEquals(-300, callback.clampViewPositionHorizontal(-500, drawer))
        // Only the drawer view can be captured, never the content.
        assertTrue(callback.tryCaptureView(0, drawer))
        assertFalse(callback.tryCaptureView(0, content))

        // At left -75 the drawer shows (300 - 75) / 300 = 0.75 of its width. That fraction is
        // stored as onScreen, and one topDrawerSlide is sent.
        callback.onViewPositionChanged(drawer, -75, 0)
        assertEquals(0.75f, (drawer.layoutParams as DrawerLayoutParams).onScreen)
        assertEquals(listOf("topDrawerSlide"), events)
        // A slide event for view 5 carries the fraction as offset in its data.
        assertEquals(0.75, DrawerSlideEvent(5, -1, 0.75f).eventData.getDouble("offset"), 0.0)

        // Returning to 0 makes the drawer fully open. After layout.f.b(0, drawer), drag state 0
        // emits state-changed and then open, and hides the content and its descendants from
        // accessibility.
        callback.onViewPositionChanged(drawer, 0, 0)
        events.clear()
        layout.f.b(0, drawer)
        callback.onViewDragStateChanged(0)
        assertEquals(listOf("topDrawerStateChanged", "topDrawerOpen"), events)
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, content.importantForAccessibility)
    }

    @Test
    fun layoutChangesSizeTheDropdownAndItsBackground() {
        val container = AutoCompleteContainer(context)
        container.contentView.setPadding(16, 0, 0, 0)
        container.autoCompleteTextView.setDropDownBackgroundDrawable(ShapeDrawable().apply { setPadding(8, 0, 8, 0) })
        container.extraPaddingEnabled = true
        // Laying out the anchor drives the resize. Width is the anchor's 300 plus the background's
        // 8 left and 8 right padding plus 40 extra, minus the content's 16 left padding: 340.
        container.anchorView.layout(0, 0, 300, 10)
        // 32dp + 8dp of extra room at density 1.
        assertEquals(300 + 8 + 8 + 40 - 16, container.autoCompleteTextView.dropDownWidth)
        // The offset shifts the dropdown left past the background padding and extra room but keeps
        // the content padding: 16 - 48 = -32.
        assertEquals(16 - (8 + 40), container.autoCompleteTextView.dropDownHorizontalOffset)

        val anchor = View(context)
        val background = PopupBackground(Color.GRAY)
        // The host's instance is not kept; after the anchor is laid out at 200 by 40, the
        // background's bounds equal that rectangle.
        SearchDropdownHost(anchor, background)
        anchor.layout(0, 0, 200, 40)
        assertEquals(Rect(0, 0, 200, 40), background.bounds)
    }

    @Test
    fun styledFillMarksItsDrawableOnlyOnARealChange() {
        // These four are the methods Drawable leaves abstract; no-op versions are enough to test
        // the property.
        val drawable = object : StyledDrawable() {
            override fun draw(canvas: Canvas) {}
            override fun setAlpha(alpha: Int) {}
            override fun setColorFilter(colorFilter: ColorFilter?) {}
            override fun getOpacity() = PixelFormat.OPAQUE
        }
        // Writes go through OptionProperty to the drawable. Assigning FillStyle.SOLID leaves dirty
        // false, assigning "gradient" sets it, and reading returns the value last assigned.
        var fill: Any? by OptionProperty(drawable)
        fill = FillStyle.SOLID
        assertFalse(drawable.dirty)
        fill = "gradient"
        assertTrue(drawable.dirty)
        assertEquals("gradient", fill)
    }

    @Test
    fun styleNodeMapsStyleKeysToNodeTags() {
        val manager = NativeAnimatedNodesManager(BridgeReactContext(context))
        // The config maps the style key opacity to node tag 3, and describe prints the node's own
        // tag and that mapping.
        val node = StyleAnimatedNode(JavaOnlyMap.of("style", JavaOnlyMap.of("opacity", 3)), manager)
        node.tag = 7
        assertEquals("StyleAnimatedNode[7] mPropMapping: {opacity=3}", node.describe())
    }

    @Test
    fun processLifecyclePausesAndStopsOnlyWithNoActivityLeft() {
        // The two instances differ in b, which only the first sets to 1. With it, c stays false
        // and j() stays INITIALIZED; without it, c and d become true and j() reaches CREATED.
        val resumed = C_2().apply { b = 1; c = false }
        h_2(resumed, 29).run()
        assertFalse(resumed.c)
        assertEquals(Lifecycle.State.INITIALIZED, resumed.j().currentState)

        val idle = C_2().apply { c = false; d = false }
        h_2(idle, 29).run()
        assertTrue(idle.c && idle.d)
        assertEquals(Lifecycle.State.CREATED, idle.j().currentState)
    }

    @Test
    fun liveValueReachesAnObserverOnceItIsActive() {
        val seen = mutableListOf<Any?>()
        val calls = mutableListOf<String>()
        val live = object : x_2("v") {
            override fun g() { calls += "active" }
            override fun h() { calls += "inactive" }
        }
        val wrapper = object : w_2(live, y_2 { seen += it }) {
            override fun f() = true
        }
        // A second b(true) in a row must neither raise c past 1 nor deliver "v" again. b(false)
        // then adds the single inactive call.
        wrapper.b(true)
        wrapper.b(true)
        assertEquals(1, live.c)
        assertEquals(listOf<Any?>("v"), seen)
        wrapper.b(false)
        assertEquals(listOf("active", "inactive"), calls)
    }

    @Test
    fun clearingTheStoreClosesWhatModelsHoldAndEmptiesIt() {
        val closed = mutableListOf<String>()
        var cleared = false
        val model = object : K() {
            override fun a() { cleared = true }
        }
        // The map's closeable is expected to close before the set's. The model's a() override
        // records that it ran, and the store's map ends empty.
        model.a = hashMapOf<Any, Any>("tag" to Closeable { closed += "tag" })
        model.b = linkedSetOf<Any>(Closeable { closed += "resource" })
        val store = N_2()
        store.a["key"] = model
        store.a()
        assertEquals(listOf("tag", "resource"), closed)
        assertTrue(cleared)
        assertTrue(store.a.isEmpty())
    }

    /**
     * Only dispatchEvent does anything: it appends the event's name. Every other EventDispatcher
     * method is a no-op.
     */
    private class RecordingDispatcher(private val names: MutableList<String>) : EventDispatcher {
        override fun dispatchEvent(event: Event<*>) { names += event.eventName }
        override fun dispatchAllEvents() {}
        override fun addListener(listener: EventDispatcherListener) {}
        override fun removeListener(listener: EventDispatcherListener) {}
        override fun addBatchEventDispatchedListener(listener: BatchEventDispatchedListener) {}
        override fun removeBatchEventDispatchedListener(listener: BatchEventDispatchedListener) {}
        override fun registerEventEmitter(uiManagerType: Int, eventEmitter: RCTEventEmitter) {}
        override fun registerEventEmitter(uiManagerType: Int, eventEmitter: RCTModernEventEmitter) {}
        override fun unregisterEventEmitter(uiManagerType: Int) {}
        override fun onCatalystInstanceDestroyed() {}
    }
}
