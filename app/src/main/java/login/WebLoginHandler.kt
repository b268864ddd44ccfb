package login

import android.os.Bundle
import sdk.SdkException

/**
 * Login through a web page: processResult checks the returned values, onComplete ends the login
 * with the values or the error; [result] keeps the outcome.
 */
class WebLoginHandler {
    var result: Any? = null

    @Throws(SdkException::class)
    fun processResult(request: LoginRequest, values: Bundle) {
        val error = values.getString("error") ?: values.getString("error_type")
        if (error != null) {
            throw SdkException(values.getString("error_description") ?: values.getString("error_message") ?: error)
        }
        if (values.getString("access_token") == null) {
            throw SdkException("Authorization response does not contain the access token")
        }
    }

    fun onComplete(request: LoginRequest, values: Bundle?, error: SdkException?) {
        result = error ?: values
    }
}
