package app.constraints

import android.content.Context
import android.util.AttributeSet

/** A constraint set: the constraints by view id. */
class ConstraintSetData {
    @JvmField
    val constraints = HashMap<Int, ConstraintEntry>()

    companion object {
        /** An entry for the view named by the tag's android:id, with the tag's attributes as its layout. */
        @JvmStatic
        fun fillFromAttributes(context: Context?, attrs: AttributeSet): ConstraintEntry {
            val entry = ConstraintEntry(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", -1))
            entry.layout.fill(context, attrs)
            return entry
        }
    }
}
