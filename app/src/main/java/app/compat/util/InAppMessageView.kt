/*
 * Hosts one campaign's content in a FrameLayout. showMessage maps the campaign's numeric type to a
 * type constant, stores it in messageType, and adds one child (badge, sized layout, HTML view or
 * creative-studio view), keeping that child in its matching field. InAppCleanupTask later destroys
 * and clears those fields, and expandStatus reads the expanded state of whichever child matches
 * messageType. The companion functions are static entry points that queue update or cleanup tasks
 * or record a click.
 */
package app.compat.util

import android.content.Context
import android.text.TextUtils
import android.widget.FrameLayout
import callback.ViewCallback
import app.task.CampaignListener
import com.minevel.aiqua.sdk.R
import model.Campaign
import org.json.JSONObject
import task.UpdateTask
import threading.ThreadUtils
import types.CampaignTypes
import app.inapp.BadgeContainer
import app.inapp.CreativeStudioView
import app.inapp.InAppLayout
import app.inapp.InAppView

class InAppMessageView(
    @JvmField val context: Context,
    val message: Campaign,
    val name: String,
    val json: JSONObject,
    val controller: CampaignListener
) : FrameLayout(context) {
    /**
     * This callback is handed to the badge, sized and creative-studio children, while the HTML
     * child gets a separate callback built with 9.
     */
    val callback = ViewCallback(this, 8)
    var creativeStudioView: CreativeStudioView? = null
    var floatingView: BadgeContainer? = null
    var htmlView: InAppView? = null
    /**
     * Holds the resolved type constant, not the campaign's raw type. It stays 0 when nothing
     * matched, and expandStatus compares against this value.
     */
    var messageType = 0
    var sizedView: InAppLayout? = null

    companion object {
        @JvmStatic
        fun dispatchOnMainThread(inAppMessageView: InAppMessageView, error: CampaignError, params: LinkedHashMap<String?, Any>) {
            // Queues an UpdateTask carrying the error and params instead of running it inline,
            // passing the fixed 10 and false through unchanged.
            ThreadUtils.post(UpdateTask(inAppMessageView, error, params, 10, false))
        }

        /** A tap on the campaign's content: counted once as a click. */
        @JvmStatic
        fun dispatchInAppClicked(view: InAppMessageView, a: Any?, b: Any?) {
            val campaign = view.message
            // clickTracked turns repeated taps into no-ops, so notification_clicked is sent at
            // most once per Campaign object.
            if (campaign.clickTracked) return
            campaign.clickTracked = true
            SdkCoordinator.getInstance(view.context).trackEvent("notification_clicked", JSONObject().put("notificationId", campaign.id))
        }

        /** The custom campaign was closed by the user: it leaves the screen. */
        @JvmStatic
        fun dispatchClose(view: InAppMessageView, a: Any?, b: Any?) {
            // The cast requires the controller's manager to be an InAppManager, and a type-0 task
            // runs the full release-then-detach sequence.
            ThreadUtils.post(InAppCleanupTask(view.controller.manager as InAppManager, 0))
        }
    }

    @Throws(Exception::class)
    fun showMessage(checkDuplicates: Boolean) {

        // Resolve the type constant whose ordinal matches the campaign's type
        var layoutType = 0
        // Scans the constants and stops at the first one whose ordinal equals message.type. If
        // none match, layoutType stays 0, which the check below rejects, quoting the raw type.
        val types: IntArray = CampaignTypes.values(7)

        for (i in types.indices) {
            val candidate = types[i]
            if (CampaignTypes.ordinal(candidate) == this.message.type) {
                layoutType = candidate
                break
            }
        }
        this.messageType = layoutType
        val type = this.message.type
        if (layoutType == 0) {
            throw Exception("Invalid message type: " + type)
        }
        // Constant 1 (named ControlGroup in the label mapping below) returns without adding any
        // child, so the container stays empty.
        if (layoutType == 1) {
            return
        }
        // The branch is chosen by the map's value for the ordinal, not by the constant itself, so
        // cases 1 to 4 are map values and any other result falls through to else.
        when (EnumOrdinalMap.ordinalMap[CampaignTypes.ordinal(layoutType)]) {
            1 -> {
                val f = BadgeContainer(this.context, this.message, this.callback, checkDuplicates)
                this.floatingView = f
                addView(f)
                // This is the only branch in which showMessage itself calls onCampaignShown.
                this.controller.onCampaignShown(this.message.id, type)
            }
            2 -> {
                val i = InAppLayout(this.context, this.message, this.callback, checkDuplicates)
                this.sizedView = i
                addView(i)
            }
            3 -> {
                val callback = ViewCallback(this, 9)
                val f = InAppView(this.context, this.message, callback, checkDuplicates)
                this.htmlView = f
                addView(f)
            }
            4 -> {
                // Creative-studio content needs a payload with a non-empty id and version, plus a
                // stored creative_studio_endpoint preference. Each missing piece throws its own
                // Exception before any view is created.
                val creativeStudioPayload = this.message.creativeStudio ?: throw Exception("Invalid payload (no cs)")
                if (TextUtils.isEmpty(creativeStudioPayload.id)) {
                    throw Exception("Invalid payload (no id)")
                }
                if (TextUtils.isEmpty(creativeStudioPayload.version)) {
                    throw Exception("Invalid payload (no version)")
                }
                val endPoint =
                    SdkUtils.getStringPreferenceWithDefault(context, "creative_studio_endpoint", null)
                if (endPoint != null) {
                    val creativeStudioView = CreativeStudioView(this.context, endPoint, this.message, this.callback)
                    this.creativeStudioView = creativeStudioView
                    addView(creativeStudioView)
                } else {
                    throw Exception("missing_cstudio_endpoint")
                }
            }
            else -> {
                // The error label is built from messageType. For example, a resolved constant 3
                // whose map value is none of 1 to 4 throws "Invalid message type: Image".
                val typeName = when (this.messageType) {
                    0 -> "null"
                    1 -> "ControlGroup"
                    2 -> "Floating"
                    3 -> "Image"
                    4 -> "Sized"
                    5 -> "Inbox"
                    6 -> "Html"
                    7 -> "CreativeStudio"
                    else -> "null"
                }
                throw Exception("Invalid message type: $typeName")
            }
        }
    }

    /**
     * The expanded flag is read only for constants 2, 4 and 6 (Floating, Sized and Html in the
     * label mapping). Any other type, or a missing child, yields false.
     */
    val expandStatus: Boolean
        get() {
            val typeID = messageType
            var value = false
            if (typeID == 2) {
                val floatingView = this.floatingView

                if (floatingView != null) {
                    value = floatingView.expanded
                }
            }
            if (typeID == 4) {
                val sizedView = this.sizedView
                if (sizedView != null) {
                    value = sizedView.expanded
                }
            }
            if (typeID == 6) {
                val inAppView = this.htmlView
                if (inAppView != null) {
                    value = inAppView.getExpanded()
                }
            }
            return value
        }

    init {
        // The fixed id is assigned at construction, so the container can be looked up by
        // R.id.ua__in_app_container.
        this.id = R.id.ua__in_app_container
    }
}
