package androidx.fragment.app

import android.view.View

/** The state a fragment's view is left in by a special effect. */
enum class Y {
    VISIBLE,
    INVISIBLE,
    GONE;

    /** Gives [view] this state's visibility. */
    fun a(view: View) {
        view.visibility = when (this) {
            VISIBLE -> View.VISIBLE
            INVISIBLE -> View.INVISIBLE
            GONE -> View.GONE
        }
    }
}
