/*
 * Runs one of several small UI tasks, picked by kind, on an untyped target and passes arg as that
 * task's index, id, state or color. The RootView constructor fixes kind to 4, while the
 * three-argument constructor lets the caller choose the kind. kind and target must match, or the
 * cast in run() throws ClassCastException. Any kind outside 0..6 falls to the status-bar case,
 * which expects a Window.
 */
package app.tasks

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import androidx.core.view.WindowInsetsControllerCompat
import androidx.datastore.preferences.protobuf.p0_2
import app.compat.util.SdkUtils
import app.inapp.InAppLayout
import tracing.ThreadUtils
import logging.SdkLogger
import overlay.IndexedOverlayView
import com.facebook.react.config.ReactFeatureFlags
import host.RootView
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.JSPointerDispatcher
import com.facebook.react.uimanager.JSTouchDispatcher
import com.google.android.material.sidesheet.SideSheetBehavior
import org.json.JSONException
import java.lang.ref.WeakReference

class UiTaskRunnable : Runnable {

    // selects which task run() performs on target
    val kind: Int
    /**
     * What this means depends on kind: an action index for 0 to 2, the value given to each view
     * manager for 3, the trace argument for 4, a sheet state for 5, a map key for 6 and an ARGB
     * color otherwise.
     */
    val arg: Int
    /**
     * Stored as Any, so its runtime type is checked only when run() casts it.
     */
    val target: Any

    constructor(arg: Int, target: RootView) {
        kind = 4
        this.arg = arg
        this.target = target
    }

    constructor(target: Any, arg: Int, kind: Int) {
        this.kind = kind
        this.arg = arg
        this.target = target
    }

    override fun run() {
        when (this.kind) {
            0 -> (target as IndexedAction).perform(arg)

            1 -> {
                val layout = target as InAppLayout
                // Clicks on a collapsed layout only log and change nothing.
                if (layout.expanded) {
                    val campaign = layout.campaign
                    val content = campaign.content
                    val actions = content?.body?.buttonBar?.actions
                    // This is null when content or any link down to the actions list is null.
                    if (actions == null) {
                        SdkLogger.log("action button clicked but no actions")
                        return
                    }

                    // arg indexes the actions list, so an index out of range throws
                    // IndexOutOfBoundsException.
                    SdkLogger.log("action button clicked: %s", actions[arg])
                    val url = actions[arg].deepLink
                    val id = actions[arg].actionId
                    // With an empty deep link the payload, the click recording and the navigation
                    // are skipped, and the layout just collapses below.
                    if (url.isNotEmpty()) {
                        var qgPayload: Bundle? = null
                        // If the payload fails to convert, the error is logged and the link still
                        // opens with a null bundle.
                        content?.payload?.let { JSONObject ->
                            try {
                                qgPayload = SdkUtils.toBundle(HashMap(JSONObject))
                            } catch (ex: JSONException) {
                                SdkLogger.error(ex, "Failed to convert qgPayload to bundle")
                            }
                        }

                        SdkUtils.setLastClickNotification(layout.context, campaign.notificationId)

                        // arg + 1 passes the one-based position of the clicked button.
                        p0_2.d(layout.context, campaign.notificationId, arg + 1, id)

                        SdkUtils.openDeepLink(layout.context, url, qgPayload)

                        // Only a campaign that dismisses on action and is not persistent also
                        // notifies the listener and returns early. All other campaigns still
                        // collapse at the line after this block.
                        if (campaign.dismissOnAction && !campaign.persistent) {
                            layout.toggleExpanded(true)
                            p0_2.c(layout.listener, null, 3)
                            return
                        }
                    }
                    layout.toggleExpanded(true)
                } else {
                    SdkLogger.log("action button clicked but collapsed")
                }
            }

            2 -> {
                val instance: WeakReference<IndexedAction> =
                    target as WeakReference<IndexedAction>
                // If the referent has been collected, the task does nothing.
                val holder = instance.get()
                if (holder != null) {
                    holder.perform(arg)
                }
            }

            3 -> {
                val viewManagers: MutableList<ViewManager<*, *>> = target as MutableList<ViewManager<*, *>>
                val iterator: MutableIterator<ViewManager<*, *>> = viewManagers.iterator()
                while (iterator.hasNext()) {
                    // Every manager in the list is called in order with the same arg.
                    iterator.next().onSurfaceStopped(arg)
                }
            }

            4 -> {
                ThreadUtils.traceBegin(arg, "pre_rootView.onAttachedToReactInstance")
                val rootView = target as RootView

                rootView.touchDispatcher = JSTouchDispatcher(rootView)

                // When the flag is off, the pointer dispatcher is left as it was.
                if (ReactFeatureFlags.dispatchPointerEvents) {
                    rootView.pointerDispatcher = JSPointerDispatcher(rootView)
                }
            }

            5 -> {
                val behavior: SideSheetBehavior<View> = target as SideSheetBehavior<View>
                // Settles the sheet to state arg.
                behavior.state = arg
            }

            6 -> {
                val holder: IndexedOverlayView = target as IndexedOverlayView
                // The entry is removed from both maps under the same key, then the view is redrawn
                // without it.
                holder.itemsById.remove(arg)
                holder.extrasById.remove(arg)
                holder.invalidate()
            }

            else -> {
                val window: Window = target as Window
                val decorView: View = window.decorView
                val windowInsetsController = WindowInsetsControllerCompat(window, decorView)

                val statusBarColor: Int = arg
                // relative luminance of the color, scaled to 0..1
                val brightness =
                    ((0.299 * Color.red(statusBarColor) +
                            0.587 * Color.green(statusBarColor) +
                            0.114 * Color.blue(statusBarColor))) / 255
                // This is true when brightness is above 0.5. White (255,255,255) gives 1.0, so
                // isLight is true and the bar uses dark icons. Pure red gives 0.299, so 1 - 0.299
                // = 0.701 and isLight is false.
                val isLight = 1 - brightness < 0.5
                windowInsetsController.isAppearanceLightStatusBars = isLight
            }
        }
    }
}
