/*
 * Bridges a WebView request from JavaScript onto the Android UI thread. addJavaScriptInterface
 * schedules a tasks.MainThreadTask that carries this module, the view tag, the constant 4 and the
 * promise. findWebViewInside returns the first WebView found under a given view.
 */
package com.minevel.rn;

import android.view.View;
import android.webkit.WebView;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

import com.facebook.react.module.annotations.ReactModule;

@ReactModule(name = RNWebViewModule.NAME)
public class RNWebViewModule extends ReactContextBaseJavaModule {
    public static final String NAME = "MinevelWebView";
    public static final String TAG = "RNWebViewModule";
    /**
     * The context is passed to the superclass and also kept in a public field, so it can be
     * reached from outside the module.
     */
    public final ReactApplicationContext reactContext;

    public RNWebViewModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void addJavaScriptInterface(int webviewTag, Promise promise) {
        // The task is posted instead of run here because bridge methods are not called on the UI
        // thread, and views may only be touched there; the promise is left to the task.
        UiThreadUtil.runOnUiThread(
                new tasks.MainThreadTask(
                        this,
                        webviewTag,
                        4,
                        promise
                )
        );
    }

    // Depth-first search for the first WebView in the view hierarchy.
    public WebView findWebViewInside(View view) {
        // A WebView is returned before its children are checked, and children are searched in
        // index order, so the first match in pre-order wins; a null view or a tree with no WebView
        // gives null.
        if (view instanceof WebView) {
            return (WebView) view;
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebViewInside(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
