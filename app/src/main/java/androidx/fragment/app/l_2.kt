package androidx.fragment.app

import android.app.Dialog
import android.content.DialogInterface

/** A DialogFragment that hands its dialog's dismissal to itself. */
open class l_2 : DialogFragment() {
    val e0: DialogInterface.OnDismissListener get() = this
    val m0: Dialog get() = requireDialog()
}
