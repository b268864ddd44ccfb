package app.measurement

import android.os.Bundle
import android.os.RemoteException

/** The app's event interceptor, reached over the measurement service's binder. */
interface EventInterceptor {
    @Throws(RemoteException::class)
    fun intercept(origin: String?, name: String?, params: Bundle?, timestamp: Long)
}
