package common

import android.content.Context

/** Loads the emoji font metadata off the main thread for [context]. */
class BackgroundEmojiLoader(@JvmField val context: Context)
