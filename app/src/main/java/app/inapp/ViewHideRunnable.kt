/*
 * Hides the image view while keeping its layout space. Then, if dismissal is tracked and the hide
 * is forced or the campaign sets closeOnHide, it makes the same call as ActionClickListener's
 * action 0.
 */
package app.inapp

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.datastore.preferences.protobuf.p0_2

class ViewHideRunnable(
    private val view: AppCompatImageView,
    private val trackDismiss: Boolean,
    private val forced: Boolean,
    private val owner: ExpandableBadge
) : Runnable {

    override fun run() {
        view.visibility = View.INVISIBLE
        if (trackDismiss && (forced || owner.campaign.closeOnHide))
            p0_2.c(owner.actionListener, null, 3)
    }
}
