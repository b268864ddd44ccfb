package com.minevel.aiqua.sdk

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.ImageButton
import app.compat.util.ContactSaveListener
import app.compat.util.EmailWatcher
import app.compat.util.FocusListener
import app.compat.util.ImeSendListener
import app.compat.util.MaxLengthWatcher
import app.compat.util.SdkCoordinator
import app.compat.util.ValidationErrorListener

/**
 * Asks for the e-mail address (extra shareEmail) or phone number (sharePhoneNumber) a push action
 * requested and saves it to the profile. The ok button saves; the error button, shown while the
 * input is not valid, says why.
 */
class QuickReplyActivity : Activity() {
    /** The number of digits a phone number must have (extra phoneNumberLength). */
    @JvmField
    var phoneNumberLength: Int = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.quick_reply)
        val input = requireViewById<EditText>(R.id.quick_reply_input)
        val ok = requireViewById<ImageButton>(R.id.quick_reply_ok)
        val error = requireViewById<ImageButton>(R.id.quick_reply_error)
        val kind = if (intent.getBooleanExtra("shareEmail", false)) 0 else 1
        if (kind == 0) {
            input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            input.addTextChangedListener(EmailWatcher(this, input, error, ok))
        } else {
            phoneNumberLength = intent.getIntExtra("phoneNumberLength", phoneNumberLength)
            input.inputType = InputType.TYPE_CLASS_PHONE
            input.addTextChangedListener(MaxLengthWatcher(this, error, ok))
            input.setOnEditorActionListener(ImeSendListener(this, input, ok, error))
        }
        ok.setOnClickListener(ContactSaveListener(this, input, SdkCoordinator.getInstance(this), kind))
        error.setOnClickListener(ValidationErrorListener(this, kind))
        input.onFocusChangeListener = FocusListener(this, 0)
        input.requestFocus()
    }
}
