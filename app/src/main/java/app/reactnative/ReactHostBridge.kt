/*
 * Implements many unrelated callback interfaces through one untyped delegate, which each method
 * casts to the type it needs, such as a menu view, class resolver, React instance controller,
 * weakly held Context, lock, Handler or layout manager. The constructor used decides which of
 * these methods work; the others fail at their cast. Push payloads are parsed from JSON or from a
 * Map and routed to PushDispatcher. The RMN config methods read a stored JSON preference and
 * report to an AsyncResultCallback through numbered runnables. runOnUiThread runs those runnables
 * inline on the main thread and otherwise posts them to the delegate, which must then be a
 * Handler.
 */
package app.reactnative

import analytics.AnalyticsSdk
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import bundles.BundleLoadTask
import callbacks.AsyncResultCallback
import classdata.ClassDataEntry
import classdata.ClassDataLookup
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.JavaScriptExecutorFactory
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactNoCrashSoftException
import com.facebook.react.bridge.ReactSoftExceptionLogger
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.devsupport.ReactInstanceDevHelper
import app.remoteconfig.RmnConfig as RetailMediaNetworkConfig
import app.sdk.SdkManager as SdkCore
import deserialization.SerializedPackageFragment
import descriptors.ClassModel
import descriptors.PackageFragmentSource
import errors.CodedException
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags as RendererFlags
import fragments.PackageFragmentUtils
import graph.NeighborProvider
import app.cache.SilentPushHandler
import host.ReactInstanceController
import host.RootView
import layout.ChildBoundsCallback
import layout.ChildLayoutManager
import layout.ChildLayoutParams
import loading.ContextInitParams
import locks.LockHandle
import logging.EventLoggerImpl
import logging.SdkLogger as SdkLogger
import menu.MenuEventCallback
import menu.MenuModel
import menu.MenuStateCallback
import provider.TokenProvider as MessagingPushProvider
import names.ClassIdentifier
import notify.NotifyRunnable
import org.json.JSONException
import org.json.JSONObject
import pushservice.PushRegistry as PushProviderRegistry
import push.PushMessageHandler
import resolution.SupertypeResolver
import app.compat.util.NotificationTask
import app.compat.util.SdkCoordinator
import app.compat.util.ErrorCallback
import compat.RunnableWrapper
import app.compat.util.PushDispatcher
import app.compat.util.ResponseCallback
import app.compat.util.SdkUtils as SdkPreferences
import styles.DateStyle
import styles.FormatStyle
import app.dispatch3.DispatchRunnable
import toolbar.ToolbarMenuListener
import com.facebook.common.logging.FLog as DebugLog
import types.KotlinTypeModel
import ui.ActivityDelegate
import ui.ToolbarBar
import widget.WidgetCallback
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock

class ReactHostBridge : ReactInstanceDevHelper, MenuStateCallback, LockHandle, ClassDataLookup, MenuEventCallback, NeighborProvider, WidgetCallback, ChildBoundsCallback, PushMessageHandler {

  /**
   * Every interface method casts this value on each call, so a mismatch between the constructor
   * used and the method called shows up only at call time, as a cast exception.
   */
  @JvmField
  var delegate: Any? = null

  constructor(delegate: Any?) {
    this.delegate = delegate
  }

  // Kind 16 wraps a new event logger; any other kind keeps a weak reference to the context.
  constructor(context: Context, kind: Int) {
    when (kind) {
      16 -> delegate = EventLoggerImpl(context, null)
      else -> {
        // Held weakly so the Context can be collected; every method reading it checks for null and
        // reports the loss through SdkCore.onContextMissing.
        delegate = WeakReference(context)
        // The returned coordinator is discarded; only the call itself happens here.
        SdkCoordinator.getInstance(context)
      }
    }
  }

  constructor(packageFragmentProvider: PackageFragmentSource) {
    delegate = packageFragmentProvider
  }

  constructor(loggerImpl: EventLoggerImpl) {
    delegate = loggerImpl
  }

  /**
   * Leaves delegate null, so only methods that never cast it work, such as the edge helpers,
   * destroyRootView, loadBundle and the companion helpers.
   */
  constructor()

  /**
   * The closing flag is not consulted; the menu is always handed to the activity delegate's
   * closeActionMenu.
   */
  override fun onMenuChanged(menu: MenuModel, closing: Boolean) {
    (delegate as ActivityDelegate).closeActionMenu(menu)

  }

  /**
   * Forwards only when A is non-null; otherwise the change is dropped silently.
   */
  override fun dispatchMenuChange(menu: MenuModel) {
    (delegate as ActionMenuView).A?.dispatchMenuChange(menu)

  }

  override fun dispatchMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean {
    // Without a listener F there is nothing to ask, and the selection reports false.
    val listener = (delegate as ActionMenuView).F
    if (listener != null) {
      val toolbar = (listener as ToolbarMenuListener).target as Toolbar
      // The list entries are checked first, and any one returning true ends the search. Only if
      // none does is the item offered to the window callback reached through N, with false when N
      // is null.
      return (toolbar.L.c as CopyOnWriteArrayList<*>).any { (it as androidx.fragment.app.C_2).a.o() } ||
        (toolbar.N?.let {
          ((it as com.facebook.react.uimanager.b0_2).b as ToolbarBar).windowCallback.wrapped.onMenuItemSelected(0, item)
        } ?: false)
    }
    return false

  }

  /**
   * Returns true even when the window has no callback and nobody was told the menu opened.
   */
  override fun openOverflowMenu(menu: MenuModel): Boolean {
      val callback = (delegate as ActivityDelegate).window.callback
      if (callback != null) {
        callback.onMenuOpened(108, menu)
      }
      return true

  }

  /**
   * Maps each direct supertype to the resolver's class for its original declaration. Supertypes
   * with no classifier, a non-ClassModel classifier or no resolution are dropped, so the result
   * may be shorter than the supertype list or empty.
   */
  override fun getSupertypeDescriptors(current: Any?): Iterable<Any> {
      val descriptor = current as ClassModel
      val resolver = delegate as SupertypeResolver
      val supertypes = descriptor.typeConstructor.supertypes
      val arrayList = ArrayList<Any>()
    for (type in supertypes as Iterable<KotlinTypeModel>) {
      val classifier = type.typeConstructor.declarationDescriptor
      val original = classifier?.original
      val classDescriptor = original as? ClassModel
      val resolved = if (classDescriptor != null) resolver.resolveClass(classDescriptor) else null
      if (resolved != null) {
        arrayList.add(resolved)
      }
    }
      return arrayList

  }

  override fun findClassifier(classId: ClassIdentifier): ClassDataEntry? {
      val packageFqName = classId.packageFqName
      // Fragments are searched in the order returned for the package. The first non-null hit from
      // a SerializedPackageFragment wins; fragments of any other kind are skipped.
      for (fragment in PackageFragmentUtils.packageFragments(delegate as PackageFragmentSource, packageFqName)) {
            if (fragment is SerializedPackageFragment) {
              val classData = fragment.classFinder.findClassifier(classId)
              if (classData != null) {
                return classData
              }
            }
      }

      // No serialized fragment of the package knew this class.
      return null

  }

  override fun createRootView(appKey: String?): View? {
    val controller = delegate as ReactInstanceController
      val activity = controller.currentActivity
        // A root view needs a current activity; without one nothing is created and null is
        // returned.
        if (activity != null) {
          val rootView = RootView(activity)
          // The renderer flag is set before startApplication, so it is already in place when the
          // application starts.
          rootView.setIsFabric(RendererFlags.enableFabricRenderer())
          rootView.startApplication(controller, appKey, Bundle())
        return rootView
    }
    return null

  }

  /**
   * Returns true for any of the three push kinds that handleRemoteMessage acts on, using the same
   * checks, but dispatches nothing. It returns false on a lost context, null data or invalid JSON.
   */
  override fun isSilentPush(remoteMessageData: String?): Boolean {
      val context = (delegate as WeakReference<*>).get() as Context?
      if (context == null) {
        // A lost context is only reported; the method still returns normally, with false.
        SdkCore.onContextMissing()
      }
      if (context != null && remoteMessageData != null) {
        val silentPushHandler = SilentPushHandler(context, 2)
        // Malformed JSON is logged and treated as no data, so the result is false rather than an
        // exception.
        val data = try { JSONObject(remoteMessageData) } catch (e: JSONException) { SdkLogger.debug("Remote message data from hybrid SDK is not a valid JSON"); null }
          if (data != null) {
            val source = data.optString("source")
            val type = data.optString("type")
            val message = data.optString("message")
            // isNormalPush inspects the raw string, while the other two checks use the parsed
            // fields.
            if (PushDispatcher.isSilentPush(source, type, message) || PushDispatcher.isNormalPush(remoteMessageData) ||
              PushDispatcher.isQgNormalPush(source, type, message)) {
              return true
            }
          }
      }
      return false

  }

  /**
   * Always null; this bridge supplies no bundle loading task.
   */
  override fun loadBundle(bundleLoader: JSBundleLoader?): BundleLoadTask? {
      return null

  }

  fun getApiUrl(context: Context, callback: AsyncResultCallback?): String? {
    // A missing preference or any Throwable while parsing leaves config null, so a corrupt stored
    // value behaves like no config at all.
    val config = SdkPreferences.getStringPreference(context, "rmn_config", null)?.let {
      try {
        val json = JSONObject(it)
        RetailMediaNetworkConfig(
          json.optInt("marketPlaceId"),
          json.optString("api", ""),
          json.optString("event", "")
        )
      } catch (e: Throwable) {
        null
      }
  }
      // optString defaults api to an empty string, so null here means only that no usable config
      // was stored.
      val api = config?.api

    if (api == null) {
        // With no api, the callback gets notify kinds 1 then 2, in that order, and null is still
        // returned to the caller.
        runOnUiThread(NotifyRunnable(1, callback))
        runOnUiThread(NotifyRunnable(2, callback))
    }

      return api

  }

  fun logEvent(context: Context, event: JSONObject, callback: AsyncResultCallback?) {

    val headers = linkedMapOf(
      "Content-Type" to "application/json"
    )

      // Parsed the same way as in getApiUrl, so a missing or unreadable preference leads to the
      // no-URL branch.
      val config = SdkPreferences.getStringPreference(context, "rmn_config", null)?.let {
          try {
              val json = JSONObject(it)
              RetailMediaNetworkConfig(
                  json.optInt("marketPlaceId"),
                  json.optString("api", ""),
                  json.optString("event", "")
              )
          } catch (e: Throwable) {
              null
          }
      }
    val eventUrl = config?.event

    if (eventUrl == null) {
      // With no event URL no request is made; the callback gets notify kinds 0 then 3 instead.
      runOnUiThread(NotifyRunnable(0, callback))
      runOnUiThread(NotifyRunnable(3, callback))
    } else {
      SdkLogger.debug("logEvent: %s", event)
      // The target is the configured event base with /v0/proxy/events appended. ResponseCallback
      // and ErrorCallback both carry this bridge and the caller's callback, so results are
      // reported through this object.
      android.support.v4.media.session.a_2.b(
        SdkCore.getInstance().requestQueue,
        "$eventUrl/v0/proxy/events",
        headers,
        event,
        ResponseCallback(event, this, callback, 2),
        ErrorCallback(event, this, callback, 1),
        96
      )
    }
  }

  /**
   * Rebuilds the React context from the bundle the dev server just delivered. It pairs the dev
   * support manager's source URL with the downloaded file in a cached network loader and must run
   * on the UI thread, which the assert checks.
   */
  override fun onJSBundleLoadedFromServer() {
      val controller = delegate as ReactInstanceController
      DebugLog.d("ReactNative", "ReactInstanceManager.onJSBundleLoadedFromServer()")
      val devSupportManager = controller.devSupportManager
      val loader = JSBundleLoader.createCachedBundleFromNetworkLoader(
        devSupportManager.sourceUrl,
        devSupportManager.downloadedJSBundleFile
      )
      val executorFactory = controller.javaScriptExecutorFactory
      DebugLog.d("ReactNative", "ReactInstanceManager.recreateReactContextInBackground()")
      UiThreadUtil.assertOnUiThread()
      val initParams = ContextInitParams(executorFactory, loader)
      // Starts creation only if no creation thread is running. Otherwise the params are stored in
      // pendingInitParams rather than starting a second thread, and a later call overwrites
      // earlier pending params.
      if (controller.contextCreationThread == null) {
        controller.startContextCreation(initParams)
        return
      }
      controller.pendingInitParams = initParams

  }

  /**
   * Does nothing; reload requests are ignored by this bridge.
   */
  override fun reload(reason: String?) {
  }

  /**
   * Starts a NotificationTask only while the weakly held context is still alive; a collected
   * context is just reported.
   */
  override fun fetchConfigAsync() {
      val context = (delegate as WeakReference<*>).get() as Context?
      if (context == null) {
        SdkCore.onContextMissing()
      }
    if (context == null) return
        NotificationTask(context, 0).execute()

  }

  /**
   * Routes a remote message to PushDispatcher and returns whether it was acted on. String payloads
   * are parsed as JSON. Other payloads are used as a Map, or converted by the first registered
   * provider that can extract them. Null data or a lost context gives false.
   */
  override fun handleRemoteMessage(remoteMessageData: Any?): Boolean {
      // Receives the first non-null provider extraction, if any.
      var extractedData: Map<*, *>? = null
      val context = (delegate as WeakReference<*>).get() as Context?
      if (context == null) {
        SdkCore.onContextMissing()
      }
    var handled = false
    if (context != null && remoteMessageData != null) {
      if (remoteMessageData is String) {
          val dispatcher = PushDispatcher(context)
          val data = try { JSONObject(remoteMessageData) } catch (e: JSONException) { SdkLogger.debug("Remote message data from hybrid SDK is not a valid JSON"); null }
          if (data != null) {
              val source = data.optString("source")
              val type = data.optString("type")
              val events = data.optString("events")
              val message = data.optString("message")
              // Checked in priority order. A silent push schedules its events. The whole raw
              // string as a normal push is sent unchanged. A QG normal push sends only its message
              // field.
              if (PushDispatcher.isSilentPush(source, type, message)) {
                dispatcher.scheduleSilentPush(events)
                return true
              }
              if (PushDispatcher.isNormalPush(remoteMessageData)) {
                dispatcher.sendNormalPush(remoteMessageData)
                return true
              }
              if (PushDispatcher.isQgNormalPush(source, type, message)) {
                dispatcher.sendNormalPush(message)
                return true
              }
          }
      } else {
        var hybridData: Map<*, *>? = try {
          remoteMessageData as? Map<*, *>
        } catch (e: Throwable) { null }
        // Not a Map: each registered provider is asked in turn. The first non-null extraction is
        // used and the remaining providers are skipped.
        if (hybridData == null) {
          val iterator = PushProviderRegistry.providers.values.iterator()
          while (iterator.hasNext()) {
            val providerData = (iterator.next() as MessagingPushProvider).extractData(remoteMessageData)
            if (providerData != null) {
              extractedData = providerData
              break
            }
          }
          hybridData = extractedData
        }

        if (hybridData != null) {
          val dispatcher = PushDispatcher(context)
          SdkLogger.debug("remote message data from native: $hybridData")
          // These values are cast to String?, so a non-string value under source, type or message
          // throws ClassCastException.
          val source = hybridData["source"] as String?
          val type = hybridData["type"] as String?
          val message = hybridData["message"] as String?
          if (PushDispatcher.isSilentPush(source, type, message)) {
            // A silent push counts as handled even when events is absent; null is then passed on.
            dispatcher.scheduleSilentPush(hybridData["events"] as String?)
          } else {
            // Without events, a non-null message passing isQgNormalPush is required. Otherwise false
            // is returned.
            if (message == null || !PushDispatcher.isQgNormalPush(source, type, message)) {
              // Unlike the String path, the map path never checks isNormalPush.
              return handled
            }
            dispatcher.sendNormalPush(message)
          }
          // Reached after either dispatch, so the map path returns true.
          handled = true
        }
      }
    }
      return handled
  }

  /**
   * Emits the toggle only when the controller has a React context with an active instance.
   * Otherwise it logs a non-crashing soft exception under the controller's tag.
   */
  override fun toggleElementInspector() {
      val context = (delegate as ReactInstanceController).getCurrentReactContext()
      if (context != null && context.hasActiveReactInstance()) {
          context.emitDeviceEvent("toggleElementInspector")
          return
      }
      val exception = ReactNoCrashSoftException("Cannot toggleElementInspector, CatalystInstance not available")
      ReactSoftExceptionLogger.logSoftException(ReactInstanceController.TAG, exception)

  }

  override fun getCurrentActivity(): Activity? {
      return (delegate as ReactInstanceController).currentActivity

  }

  /**
   * Always null, unlike getCurrentActivity and getJavaScriptExecutorFactory, which read from the
   * controller.
   */
  override fun getCurrentReactContext(): ReactContext? {
      return null

  }

  override fun getJavaScriptExecutorFactory(): JavaScriptExecutorFactory? {
      return (delegate as ReactInstanceController).javaScriptExecutorFactory

  }

  /**
   * Each lock2 must be matched by an unlock2 on the same thread. ReentrantLock throws
   * IllegalMonitorStateException if a thread that does not hold the lock unlocks it.
   */
  override fun lock2() {
      (delegate as ReentrantLock).lock()
  }

  override fun unlock2() {
      (delegate as  ReentrantLock).unlock()

  }

  override fun getChildView(index: Int): View? {
      return (delegate as ChildLayoutManager).getChildAt(index)
  }

  /**
   * Bottom edge outside the decoration inset and margin. For example, bottom 200, inset 8 and
   * margin 4 give 212.
   */
  override fun getViewBottomEdge(child: View): Int {
      val layoutParams = child.layoutParams as ChildLayoutParams
      val rect = (child.layoutParams as ChildLayoutParams).decorInsets
      return child.bottom + rect.bottom + layoutParams.bottomMargin
  }

  /**
   * Top edge outside the decoration inset and margin. For example, top 100, inset 8 and margin 4
   * give 88.
   */
  override fun getViewTopEdge(child: View): Int {
      val layoutParams = child.layoutParams as ChildLayoutParams
      val rect = (child.layoutParams as ChildLayoutParams).decorInsets
      return (child.top - rect.top) - layoutParams.topMargin
  }

  /**
   * Null or non-RootView views are ignored.
   */
  override fun destroyRootView(view: View?) {
      (view as? RootView)?.unmountApplication()

  }

  /**
   * A null callback posts nothing. Otherwise the error runnable, kind 24, is queued before notify
   * kind 5, so their order is kept.
   */
  fun notifyError(callback: AsyncResultCallback?, error: Throwable) {
      if (callback == null) return

      runOnUiThread(DispatchRunnable(24, error, callback))
      runOnUiThread(NotifyRunnable(5, callback))

  }

  /**
   * Events arriving before the analytics SDK is initialized are dropped, not queued.
   */
  fun logAnalyticsEvent(event: String?, data: Bundle?) {
    if (AnalyticsSdk.isInitialized()) {
        (delegate as EventLoggerImpl).logEvent(event, data)
    }

  }

  /**
   * A null runnable is ignored. On the main thread the task runs before this returns, so several
   * calls in a row keep their order. From other threads it is posted to the delegate, which must
   * then be a Handler.
   */
  fun runOnUiThread(runnable: Runnable?) {
      val task = RunnableWrapper(2, runnable ?: return)
      if (Looper.getMainLooper() == Looper.myLooper()) {
      task.run()

      } else {
          (delegate as Handler).post(task)

      }

  }

  /**
   * The detach callback and animation clearing happen only if a child exists at index;
   * removeViewAt runs either way.
   */
  fun removeChildAt(index: Int) {
      val recyclerView = (delegate as RecyclerView)
        val child = recyclerView.getChildAt(index)
      if (child != null) {
        recyclerView.onChildDetachedFromWindow(child)
        child.clearAnimation()
      }
      recyclerView.removeViewAt(index)

  }

  /**
   * The start padding is returned as the scroll position.
   */
  override fun getScrollPosition(): Int {
      return (delegate as ChildLayoutManager).getStartPadding()
  }

  /**
   * Width minus end padding; for example, width 1080 and end padding 24 give 1056.
   */
  override fun getScrollRange(): Int {
      val layoutManager = delegate as ChildLayoutManager
      return layoutManager.width - layoutManager.getEndPadding()
  }

  companion object {
    /**
     * Null until assigned; nothing in this class sets it.
     */
    @JvmField
    var instance: ReactHostBridge? = null

    /**
     * Delivers the data runnable, kind 23, and then notify kind 4 through the bridge's
     * runOnUiThread. Off the main thread, the bridge therefore needs a Handler delegate.
     */
    @JvmStatic
    fun postCallbacks(bridge: ReactHostBridge, callback: AsyncResultCallback?, data: Any?) {
      bridge.runOnUiThread(DispatchRunnable(23, callback, data))
      bridge.runOnUiThread(NotifyRunnable(4, callback))

    }

    @JvmStatic
    fun replaceChars(str: StringBuilder, chars: CharArray, replacement: Char) {
        for (index in 0..<str.length) {
            for (candidate in chars) {
                if (str[index] == candidate) {
                    str.setCharAt(index, replacement)
                    break
                }
            }
        }
    }

    @JvmStatic
    @Throws(CodedException::class)
    fun dateStyleToInt(dateStyle: DateStyle): Int {
        return when (dateStyle.ordinal) {
            0 -> 0
            1 -> 1
            2 -> 2
            3 -> 3
            else -> throw CodedException(
                "Invalid " + "DateStyle" + ": " + dateStyle.toString(),
                12
            )
        }
    }

    @JvmStatic
    @Throws(CodedException::class)
    fun formatStyleToInt(formatStyle: FormatStyle): Int {
        return when (formatStyle.ordinal) {
            0 -> 0
            1 -> 1
            2 -> 2
            3 -> 3
            else -> throw CodedException(
                "Invalid " + "DateStyle" + ": " + formatStyle.toString(),
                12
            )
        }
    }
  }

}
