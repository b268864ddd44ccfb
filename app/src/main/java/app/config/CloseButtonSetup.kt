package app.config

import app.inapp.ActionClickListener
import app.inapp.ExpandableBadge
import com.minevel.aiqua.sdk.inapp.ui.CloseButton

/** Sets up a close button beside a badge message: a tap folds the messages away. */
class CloseButtonSetup(private val badge: ExpandableBadge) : (CloseButton) -> Unit {
    override fun invoke(button: CloseButton) {
        button.setDrawable(false)
        button.setOnClickListener(ActionClickListener(badge, 1))
    }
}
