/*
 * Its toString yields lowercase names, visible or hidden, using Locale.US.
 */
package app.cymenia

import java.util.Locale

enum class Visibility {
    VISIBLE, HIDDEN;

    override fun toString(): String {
        return super.toString().lowercase(Locale.US)
    }
}
