/*
 * Drives dragging of drawer children in the layout f_2 for one gravity. It decides which views may
 * be captured, clamps their motion horizontally, turns positions into an open fraction and settles
 * released drawers fully open or closed. When dragging goes idle, it compares the drawer's
 * fraction with its stored open bit and notifies listener holders, then reports the combined drag
 * state. dragHelper must be assigned before any callback runs.
 */
package drawer

import W.e_2
import android.view.Gravity
import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.fragment.app.E_2
import com.facebook.react.uimanager.UIManagerHelper
import drawer.f_2
import drag.ViewDragCallback
import drawerstate.DrawerStateEvent
import events.DrawerEvent
import listeners.DrawerListenerHolder
import kotlin.math.max
import kotlin.math.min

class DrawerViewDragCallback(val drawerLayout: f_2, val gravity: Int) :
  ViewDragCallback() {

  val closeRunnable = E_2(this, 7)
  lateinit var dragHelper: e_2

  override fun onEdgeTouched(edgeFlags: Int, pointerId: Int) {
    val toCapture: View? =
      if (edgeFlags and 1 == 1) {
        drawerLayout.d(Gravity.LEFT)
      } else {
        drawerLayout.d(Gravity.RIGHT)
      }
    // A drawer is captured only if it exists and drawerLayout.g returns 0 for it.
    if (toCapture != null && drawerLayout.g(toCapture) == 0) {
      dragHelper.b(pointerId, toCapture)
    }
  }

  override fun postIdleCheck() {
    drawerLayout.postDelayed(closeRunnable, 160L)
  }

  override fun onDrawerPeekCleared(edgeFlags: Int, toCapture: View) {
    (toCapture.layoutParams as DrawerLayoutParams).isPeeking = false
    val childToExpand =
      drawerLayout.d(if (gravity == Gravity.LEFT) Gravity.RIGHT else Gravity.LEFT)
    if (childToExpand != null) {
      drawerLayout.b(childToExpand)
    }
  }

  override fun onViewDragStateChanged(state: Int) {
    val toCapture: View? = dragHelper.t
    val leftState = drawerLayout.f.a
    val rightState = drawerLayout.i.a
    // State 1 outranks 2, and 2 outranks 0; for example, left 2 and right 1 give 1.
    var newState = 0
    if (leftState == 1 ||
      rightState == 1
    ) {
      newState = 1
    } else if (leftState == 2 ||
      rightState == 2
    ) {
      newState = 2
    }
    // Open and close events are resolved only once dragging is idle and a view is still captured.
    if (toCapture != null && state == 0) {
      val openOffset = (toCapture.layoutParams as DrawerLayoutParams).onScreen

      if (openOffset == 0f) {
        val layoutParams = (toCapture.layoutParams as DrawerLayoutParams)
        // Bit 1 of openState records that the open event was sent. Clearing it makes close code 1
        // fire once per close, and the branch below mirrors this with code 2. Listeners are walked
        // last to first, each getting an event for its own view.
        if (layoutParams.openState and 1 == 1) {
          layoutParams.openState = 0
          val listeners = drawerLayout.x;
          if (listeners != null) {
            for (i in listeners.size - 1 downTo 0) {
              val listener = drawerLayout.x[i] as DrawerListenerHolder;
              val view = listener.view;
              listener.eventDispatcher.dispatchEvent(DrawerEvent(UIManagerHelper.getSurfaceId(view), view.id, 1));
            }
          }

          drawerLayout.q(toCapture, false)
          drawerLayout.p(toCapture)


          // Only send WINDOW_STATE_CHANGE if the host has window focus.
          if (drawerLayout.hasWindowFocus()) {
            val rootView: View? = drawerLayout.rootView
            rootView?.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
          }

        }
      } else if (openOffset == 1f) {
        val layoutParams = (toCapture.layoutParams as DrawerLayoutParams)

        // Notify if the drawer is now fully visible
        if (layoutParams.openState and 1 == 0) {
          layoutParams.openState = 1
          val listeners = drawerLayout.x;
          if (listeners != null) {
            for (i in listeners.size - 1 downTo 0) {
              val listener = drawerLayout.x[i] as DrawerListenerHolder;
              val view = listener.view;
              listener.eventDispatcher.dispatchEvent(DrawerEvent(UIManagerHelper.getSurfaceId(view), view.id, 2));
            }
          }
          drawerLayout.q(toCapture, true)
          drawerLayout.p(toCapture)


          if (drawerLayout.hasWindowFocus()) {
            drawerLayout.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
          }
        }
      }
    }

    // The state event goes out only when the combined state differs from the value stored in
    // drawerLayout.o.
    if (newState != drawerLayout.o) {
      drawerLayout.o = newState
      val listeners = drawerLayout.x;
      if (listeners != null) {
        for (i in listeners.size - 1 downTo 0) {
          val listener = drawerLayout.x[i] as DrawerListenerHolder;
          val view = listener.view;
          listener.eventDispatcher.dispatchEvent(DrawerStateEvent(UIManagerHelper.getSurfaceId(view), view.id, newState, 0));
        }
      }
    }
  }

  override fun onViewPositionChanged(changedView: View, left: Int, top: Int) {
    val childWidth = changedView.width

    // Offset is how open the drawer is, therefore left/right values
    // are reversed from one another.
    val offset: Float = if (drawerLayout.a(Gravity.LEFT, changedView)) {
      (left + childWidth).toFloat() / childWidth
    } else {
      (drawerLayout.width - left).toFloat() / childWidth
    }
    // Example: a left drawer 300 px wide at left -150 gives (-150+300)/300 = 0.5. A right drawer
    // 300 px wide in a 1000 px layout at left 850 gives (1000-850)/300 = 0.5.
    drawerLayout.o(changedView, offset)
    // A drawer at offset 0 is hidden; any other offset shows it.
    changedView.visibility = if (offset == 0f) View.INVISIBLE else View.VISIBLE
    drawerLayout.invalidate()
  }

  override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
    var left: Int
    val onScreen: Float = (releasedChild.layoutParams as DrawerLayoutParams).onScreen

    val childWidth = releasedChild.width
    if (drawerLayout.a(Gravity.LEFT, releasedChild)) {
      // A rightward fling opens the left drawer. With no horizontal velocity it opens only if more
      // than half is on screen, so 0.6 opens and 0.5 closes; otherwise it settles at -childWidth.
      left = if (xvel > 0 || (xvel == 0f && onScreen > 0.5f)) 0 else -childWidth
    } else {
      val width = drawerLayout.width
      left = if (xvel < 0 || (xvel == 0f && onScreen > 0.5f)) width - childWidth else width
    }
    dragHelper.q(left, releasedChild.top)
    drawerLayout.invalidate()
  }

  override fun clampViewPositionHorizontal(left: Int, view: View): Int {
    if (drawerLayout.a(Gravity.LEFT, view)) {
      // Keeps a left drawer between -width and 0; for example, width 300 with left 40 clamps to 0.
      return max(-view.width, min(left, 0))
    } else {
      val width = drawerLayout.width
      return max(width - view.width, min(left, width))
    }
  }

  override fun clampViewPositionVertical(top: Int, view: View): Int {
    // Returning the current top blocks vertical movement.
    return view.top
  }

  override fun getViewHorizontalDragRange(view: View): Int {
    return if (f_2.l(view)) view.width else 0
  }

  override fun tryCaptureView(pointerId: Int, childView: View): Boolean {
    // Capture needs f_2.l to accept the view, the view's gravity to match this callback's gravity,
    // and drawerLayout.g to return 0.
    return f_2.l(childView)
      && drawerLayout.a(gravity, childView)
      && drawerLayout.g(childView) == 0

  }
}
