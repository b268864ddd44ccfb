package androidx.activity

/** A ComponentActivity whose back action, when nothing else handles it, closes it. */
open class j : ComponentActivity() {
    companion object {
        @JvmStatic
        fun b(activity: j) {
            activity.finishAfterTransition()
        }
    }
}
