/*
 * Abstract full-screen RelativeLayout that hosts a draggable badge and a delete button. Its init
 * measures the screen from display metrics, loads the dimensions and builds a hidden delete button
 * at the bottom centre. The drag listener then reads these sizes, offsets and edge positions, and
 * calls snapToEdge and reportError. The badge's side comes from the draggable view's own
 * direction.
 */
package app.inapp

import android.content.Context
import android.content.res.Resources
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat as ColorResources
import app.compat.util.CampaignCallback
import app.compat.util.SdkCoordinator
import com.minevel.aiqua.sdk.R
import org.json.JSONException
import org.json.JSONObject
import logging.SdkLogger

abstract class DraggableContainer(context: Context, val actionListener: CampaignCallback) :
    RelativeLayout(context) {
    var viewWidth: Int
    var viewHeight: Int
    var dragOffsetX = 0f
    var dragOffsetY = 0f
    var leftEdgeX = 0f
    var rightEdgeX = 0f
    val dimension: Dimensions
    val deleteButton: androidx.appcompat.widget.AppCompatImageView
    abstract val draggableView: BaseInAppView

    fun snapToEdge(immediate: Boolean) {
        // Calls made mid-drag are ignored, so the listener must clear dragging before snapping.
        if (draggableView.dragging) return
        val targetX = if (direction == Direction.LEFT) leftEdgeX else rightEdgeX
        val minY = dimension.edgeGap
        // Expanded: a badge nearly screen-tall is pinned at the top; otherwise it must fit above
        // the bottom gap (viewHeight 2000, gap 16, height 600 gives maxY 1384). Collapsed:
        // the icon size stands in for the height.
        var maxY: Float =
            if ((draggableView as ExpandableBadge).expanded)
                if (draggableView.height >= viewHeight - (2 * dimension.edgeGap)) dimension.edgeGap
                else viewHeight - draggableView.height - dimension.edgeGap
            else viewHeight - dimension.iconSize - dimension.edgeGap

        // Y is clamped between the top gap and maxY; maxY is checked first, so it wins if it falls
        // below the gap.
        val targetY = if (draggableView.y > maxY) maxY else
            if (draggableView.y < minY) minY else draggableView.y

        // Immediate placement sets the translation directly, and otherwise it animates over 200
        // ms; both paths move the view by translation, not by layout position.
        if (immediate) {
            draggableView.translationX = targetX
            draggableView.translationY = targetY
        } else {
            draggableView.animate()
                .translationX(targetX)
                .translationY(targetY)
                .setDuration(200L)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .start()
        }
    }

    fun reportError() {
        // Builds a report naming the coerceIn failure and the screen density, then tracks it; a
        // JSONException is only logged.
        try {
            val errorJson = JSONObject()
            errorJson.put("cause", "coerceIn")
            errorJson.put("filename", "DraggableLayout")
            errorJson.put("density", Resources.getSystem().displayMetrics.density)
            SdkCoordinator.getInstance(context).trackException(errorJson)
        } catch (e: JSONException) {
            SdkLogger.exception(e)
        }
    }

    val direction: Direction
        get() = draggableView.direction

    init {
        deleteButton = androidx.appcompat.widget.AppCompatImageView(context, null).apply {
            // The button size and bottom margin come from resources and are truncated to whole
            // pixels.
            val buttonSize = context.resources.getDimension(R.dimen.inapp_delete_button_size)
            val marginBottom = context.resources.getDimension(R.dimen.inapp_delete_button_margin_bottom)
            val size = buttonSize.toInt()
            val deleteButtonLayoutParams = RelativeLayout.LayoutParams(
                size,
                size
            )

            deleteButtonLayoutParams.addRule(ALIGN_PARENT_BOTTOM)
            deleteButtonLayoutParams.addRule(CENTER_HORIZONTAL)
            deleteButtonLayoutParams.bottomMargin = marginBottom.toInt()

            setImageDrawable(ColorResources.getDrawable(context, R.drawable.inapp_delete))
            layoutParams = deleteButtonLayoutParams
            visibility = GONE
        }

        // Width and height are the display's full pixel size, which clamping and snapping use as
        // the container bounds.
        viewHeight = resources.displayMetrics.heightPixels
        viewWidth = resources.displayMetrics.widthPixels
        dimension = Dimensions(context)
    }
}
