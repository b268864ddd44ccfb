/*
 * Turns a click into one of three outcomes on the owning ExpandableBadge, chosen by the action
 * code fixed at construction.
 */
package app.inapp

import android.view.View
import androidx.datastore.preferences.protobuf.p0_2

class ActionClickListener(
    private val owner: ExpandableBadge,
    private val action: Int
) : View.OnClickListener {

    // action 0: notify the listener, 1: collapse the messages, anything else: message click
    override fun onClick(v: View?) {
        when (action) {
            0 -> p0_2.c(owner.actionListener, null, 3)
            1 -> owner.animateMessages(true, false)
            else -> {
                p0_2.e(owner.context, owner.campaign)
                // The second flag is true only with a non-empty link and closeOnClick set.
                owner.animateMessages(true, owner.campaign.link.isNotEmpty() && owner.campaign.closeOnClick)
            }
        }
    }
}
