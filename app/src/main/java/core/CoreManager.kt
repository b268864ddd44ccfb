/*
 * Exposes the SDK manager's tracker through one shared Holder, whose get returns itself.
 */
package core

import app.sdk.SdkManager
import cymenia.CymeNiaSdk

/** Reaches the SDK's CymeNia module. */
object CoreManager {
    class Holder {
        fun get(): Holder = this
        val module: CymeNiaSdk? get() = SdkManager.INSTANCE.tracker
    }

    val holder = Holder()
}
