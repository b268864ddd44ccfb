package stubs;

import android.content.Context;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoFileLoader;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for SoLoader under Robolectric: React Native's native libraries cannot load on a desktop
 * JVM, and the real init needs the APK's nativeLibraryDir. Init succeeds and every library counts as
 * loaded; a call into its native methods is where the app's code meets that boundary.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {

  @Implementation
  protected static void init(Context context, ExternalSoMapping mapping) {}

  @Implementation
  protected static void init(Context context, int flags) {}

  @Implementation
  protected static void init(Context context, int flags, SoFileLoader loader) {}

  @Implementation
  protected static boolean loadLibrary(String name) {
    return true;
  }
}
