/*
 * Configures a MessageView with the text, which also serves as its content description, a top
 * margin, and a click listener using action code 2, the message-click branch.
 */
package app.inapp

import android.widget.RelativeLayout
import com.minevel.aiqua.sdk.inapp.ui.MessageView

@Suppress("ReplaceCallWithBinaryOperator")
class MessageTextInitializer(
    private val text: String,
    private val topMargin: Int,
    private val owner: ExpandableBadge
) : (MessageView) -> Unit {

    override fun invoke(messageView: MessageView) {
        messageView.run {
            setText(this@MessageTextInitializer.text)
            setContentDescription(this@MessageTextInitializer.text)
            (layoutParams as RelativeLayout.LayoutParams).setMargins(0, topMargin, 0, 0)
            setOnClickListener(ActionClickListener(owner, 2))
        }
    }

}
