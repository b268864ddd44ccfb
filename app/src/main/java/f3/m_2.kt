package f3

import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost

/** The application's React host provider (React Native's ReactApplication.reactHost). */
interface m_2 : ReactApplication {
  fun a(): ReactHost

  override val reactHost: ReactHost get() = a()
}
