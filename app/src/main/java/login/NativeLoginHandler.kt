/*
 * Checks a native-app login response and keeps the outcome in result. processResult throws on a
 * non-zero error_code or a missing access_token. handleSuccess stores the response bundle, and
 * handleFailure stores a list of the error type, message and code.
 */
package login

import android.os.Bundle
import sdk.SdkException
import sdk.ServiceException

/** Login through the native app: the result is checked, then handled as success or failure; [result] keeps it. */
class NativeLoginHandler {
    var result: Any? = null

    @Throws(SdkException::class)
    fun processResult(request: LoginRequest, values: Bundle) {
        // A response without error_code reads as 0, which counts as no error.
        val code = values.getInt("error_code", 0)
        if (code != 0) {
            throw ServiceException(
                ServiceException.RequestError(values.getString("error_type"), values.getString("error_message"), code),
                values.getString("error_message"),
            )
        }
        if (values.getString("access_token") == null) {
            throw SdkException("Authorization response does not contain the access token")
        }
    }

    fun handleSuccess(request: LoginRequest, values: Bundle) {
        result = values
    }

    fun handleFailure(request: LoginRequest, type: String?, message: String?, code: String?) {
        result = listOf(type, message, code)
    }
}
