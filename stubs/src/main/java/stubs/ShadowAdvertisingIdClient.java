package stubs;

import android.content.Context;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services' advertising id under Robolectric: this machine has no Play
 * services, so the id is what {@link #info} holds, and with none the lookup fails as it does on a
 * device without them.
 */
@Implements(AdvertisingIdClient.class)
public class ShadowAdvertisingIdClient {
  /** The device's advertising id info; null means Play services are missing. */
  public static AdvertisingIdClient.Info info;

  @Implementation
  protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) throws IOException {
    if (info == null) {
      throw new IOException("Google Play services not available");
    }
    return info;
  }
}
