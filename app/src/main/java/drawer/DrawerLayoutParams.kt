package drawer

import android.widget.FrameLayout

/**
 * Layout params of a drawer layout's child: [onScreen] is how far a drawer is open (0 to 1), bit
 * 1 of [openState] whether it was reported open, [isPeeking] whether it shows after an edge touch.
 */
class DrawerLayoutParams(width: Int, height: Int, gravity: Int) : FrameLayout.LayoutParams(width, height, gravity) {
    var onScreen = 0f
    var isPeeking = false
    var openState = 0
}
