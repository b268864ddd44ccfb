/*
 * Stand-in for AppsFlyer's optional Play-licensing add-on (com.appsflyer.lvl), which no registry
 * serves. AppsFlyer's SDK hands it a result listener; Android resolves the missing add-on only when
 * the call runs (and AppsFlyer catches that), but the JVM's verifier needs the listener type as soon
 * as AppsFlyer's class loads. Like any licence check here, it always refuses.
 */
package com.appsflyer.lvl;

import android.content.Context;

public final class AppsFlyerLVL {
    public interface resultListener {
        void onLvlResult(String signedData, String signature);

        void onLvlFailure(Exception error);
    }

    private AppsFlyerLVL() {
    }

    public static void checkLicense(long nonce, Context context, resultListener listener) {
        listener.onLvlFailure(new Exception("no licensing service"));
    }
}
