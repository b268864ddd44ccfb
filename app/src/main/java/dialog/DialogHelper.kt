package dialog

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import com.facebook.react.bridge.Callback

/**
 * Shows React Native alerts on [activity]: title, message and up to three buttons from the bundle.
 * The callback gets ("buttonClicked", which) or ("dismissed").
 */
class DialogHelper(private val activity: Activity) {
    fun showNewAlert(arguments: Bundle, callback: Callback?) {
        val builder = AlertDialog.Builder(activity)
            .setTitle(arguments.getString("title"))
            .setMessage(arguments.getString("message"))
        val onClick = android.content.DialogInterface.OnClickListener { _, which -> callback?.invoke("buttonClicked", which) }
        arguments.getString("button_positive")?.let { builder.setPositiveButton(it, onClick) }
        arguments.getString("button_negative")?.let { builder.setNegativeButton(it, onClick) }
        arguments.getString("button_neutral")?.let { builder.setNeutralButton(it, onClick) }
        builder.setCancelable(arguments.getBoolean("cancelable", true))
        builder.setOnCancelListener { callback?.invoke("dismissed") }
        activity.runOnUiThread { builder.show() }
    }
}
