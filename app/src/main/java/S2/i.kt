package S2

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/** The device's advertising identifiers, or null when they cannot be read. */
object i {
    @JvmStatic
    fun b(context: Context): AdvertisingIdClient.Info? = try {
        AdvertisingIdClient.getAdvertisingIdInfo(context)
    } catch (t: Throwable) {
        null
    }
}
