package app.constraints

import android.content.Context
import android.util.AttributeSet

/** The constraints of one view: each section keeps the attributes of its tag by name. */
class ConstraintEntry(@JvmField val viewId: Int) {
    open class Section {
        @JvmField
        val values = HashMap<String, String?>()

        fun fill(context: Context?, attrs: AttributeSet) {
            for (i in 0 until attrs.attributeCount) {
                values[attrs.getAttributeName(i)] = attrs.getAttributeValue(i)
            }
        }
    }

    /** The layout section; a Guideline or a Barrier (helper type 1) is marked here. */
    class Layout : Section() {
        @JvmField
        var isGuideline = false

        @JvmField
        var helperType = -1
    }

    @JvmField
    val layout = Layout()

    @JvmField
    val propertySet = Section()

    @JvmField
    val transform = Section()

    @JvmField
    val motion = Section()

    @JvmField
    val customAttributes = HashMap<String, Any?>()
}
