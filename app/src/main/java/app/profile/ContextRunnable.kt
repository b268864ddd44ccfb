/*
 * Picks its task by kind: only kind 3 does anything, and it writes the baseline profile.
 */
package app.profile

import android.content.Context
import androidx.profileinstaller.ProfileInstaller

/** Kind 3 writes the app's baseline profile. */
class ContextRunnable(private val context: Context, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 3) ProfileInstaller.writeProfile(context)
    }
}
