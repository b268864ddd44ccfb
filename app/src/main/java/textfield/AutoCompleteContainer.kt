package textfield

import android.content.Context
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import ui.layout.LayoutChangeListener

/**
 * A text field with suggestions: [autoCompleteTextView] inside [contentView], its suggestion list
 * sized and placed to line up with [anchorView] whenever the anchor is laid out.
 */
class AutoCompleteContainer(context: Context) : LinearLayout(context) {
    @JvmField
    val contentView = LinearLayout(context)

    @JvmField
    val autoCompleteTextView = AutoCompleteTextView(context)

    @JvmField
    val anchorView = View(context)

    /** Leaves room for an icon before the text in the list. */
    @JvmField
    var extraPaddingEnabled = false

    init {
        orientation = VERTICAL
        contentView.addView(autoCompleteTextView)
        addView(contentView)
        addView(anchorView)
        anchorView.addOnLayoutChangeListener(LayoutChangeListener(this, 2))
    }
}
