package io.invertase.firebase.appcheck;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * Stand-in for React Native Firebase's App Check module (npm @react-native-firebase/app-check): the
 * Firebase App Check SDK it wraps (com.google.firebase:firebase-appcheck) is not served, so the module
 * registers under its JS name and offers no methods.
 */
public class ReactNativeFirebaseAppCheckModule extends ReactContextBaseJavaModule {

  public ReactNativeFirebaseAppCheckModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "RNFBAppCheckModule";
  }
}
