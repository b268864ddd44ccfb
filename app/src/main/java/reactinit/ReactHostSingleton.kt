package reactinit

import com.facebook.react.runtime.ReactHostImpl

/** The process's one React host, built on first request. */
object ReactHostSingleton {
  @JvmField
  var instance: ReactHostImpl? = null
}
