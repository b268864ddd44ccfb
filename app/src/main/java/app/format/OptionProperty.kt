/*
 * An observable value whose constructor picks one of two modes. Bound to renderer options, it
 * refuses every change while those options are read-only. Bound to a drawable, it starts at
 * FillStyle.SOLID and redraws the drawable when the value really changes. Each hook handles only
 * its own mode and passes the other mode's call to the base class.
 */
package app.format

import drawable.StyledDrawable
import observable.ObservableProperty
import reflection.PropertyReference
import style.FillStyle

class OptionProperty : ObservableProperty<Any?> {
    private val modifiability: RendererOptionsImpl?
    private val colorFilter: StyledDrawable?

    constructor(initialValue: Any?, modifiability: RendererOptionsImpl) : super(initialValue) {
        this.modifiability = modifiability
        this.colorFilter = null
    }

    constructor(colorFilter: StyledDrawable) : super(FillStyle.SOLID) {
        this.modifiability = null
        this.colorFilter = colorFilter
    }

    override fun beforeChange(property: PropertyReference) {
        if (this.modifiability != null) {
            if (this.modifiability.readOnly) {
                throw IllegalStateException("Cannot modify readonly DescriptorRendererOptions")
            }
        } else {
            super.beforeChange(property)
        }

    }

    override fun afterChange(property: PropertyReference, oldValue: Any?, newValue: Any?) {
        if (colorFilter != null) {
            // Setting the same value again skips the dirty flag and the invalidate, so no redraw
            // happens.
            if (oldValue != newValue) {
                val drawable = colorFilter
                drawable.dirty = true
                drawable.invalidateSelf()
            }
        } else {
            super.afterChange(property, oldValue, newValue)
        }

    }
}
