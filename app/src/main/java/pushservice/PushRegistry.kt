package pushservice

import provider.TokenProvider
import java.util.concurrent.ConcurrentHashMap

/** The token provider registered for each push service. */
object PushRegistry {
    @JvmField
    val services: MutableMap<PushService, TokenProvider> = ConcurrentHashMap()

    val handlers: MutableMap<PushService, TokenProvider> get() = services
    val providers: MutableMap<PushService, TokenProvider> get() = services
}
