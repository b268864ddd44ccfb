package host

import android.app.Activity
import android.os.Bundle
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Arguments
import com.facebook.react.modules.appregistry.AppRegistry
import com.facebook.react.uimanager.JSPointerDispatcher
import com.facebook.react.uimanager.JSTouchDispatcher

/** A root view that runs a JS app of a [ReactInstanceController]'s context. */
class RootView(activity: Activity) : ReactRootView(activity) {
    var touchDispatcher: JSTouchDispatcher? = null
    var pointerDispatcher: JSPointerDispatcher? = null

    /** Runs [appKey] in this view once the controller has a context; before that nothing runs. */
    fun startApplication(controller: ReactInstanceController, appKey: String?, props: Bundle) {
        val context = controller.getCurrentReactContext() ?: return
        val params = Arguments.fromBundle(props)
        params.putDouble("rootTag", rootViewTag.toDouble())
        context.getJSModule(AppRegistry::class.java).runApplication(appKey.toString(), params)
    }

    fun unmountApplication() = unmountReactApplication()
}
