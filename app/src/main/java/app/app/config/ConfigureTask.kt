/*
 * Runs one of two background jobs, chosen by which constructor built the task. Mode 0 downloads a
 * JSON document of public keys, stores the entry for a key id in a shared ObjectRef and signals a
 * waiting thread through the given lock and condition. Mode 1 fills the SDK object with its hosts
 * and key and builds a CymeNiaController with its cache, socket, connection, dispatcher and
 * session tracker. It then applies the stored data-collection flag and registers the reset
 * receiver. Last, it posts the calls buffered on the SDK object and empties those buffers.
 */
package app.config

import cymenia.CymeNiaSdk

import threading.ThreadUtils

import runtime.ActivityTracker
import runtime.AppState
import logging.SdkLogger as Logger2
import logging.SdkLogger

import app.dispatch3.DispatchRunnable

import app.dispatch.TaskDispatcher

import cache.CacheStorage

import tracking.EventDispatcher
import tracking.LocalCacheStorage
import app.cymenia.CymeNiaResetReceiver
import app.cymenia.AppForegroundTracker
import app.cymenia.SocketClient
import app.cymenia.CymeNiaController

import android.app.Activity
import android.app.Application
import android.app.Fragment
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import android.view.View
import android.webkit.WebView

import androidx.emoji2.text.m_2

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.Serializable
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

import kotlin.Pair
import kotlin.jvm.internal.Ref.ObjectRef
import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

import collection.KeyedMap
import collection.WeakReferenceList

/**
 * Background task that, depending on [mode], either looks up the public key for a key id
 * or applies the SDK configuration and replays the calls queued before it.
 */
class ConfigureTask : Runnable {
  /**
   * Selects the branch in run(): 0 for the key lookup and anything else for configuration; the two
   * constructors set only 0 or 1.
   */
  @JvmField val mode: Int
  /**
   * These five fields carry different arguments in each mode, so the casts in run() must match the
   * constructor that set them.
   */
  @JvmField val name: String
  @JvmField val source: Serializable
  @JvmField val target: Any
  @JvmField val extra: Serializable
  @JvmField val payload: Any

  /**
   * Configuration constructor: name is the socket host, source the API host, target the SDK, extra
   * the API key and payload the Application.
   */
  constructor(
    socketHost: String, apiHost: String, core: CymeNiaSdk, apikey: String, application: Application
  ) {
    mode = 1
    name = socketHost
    source = apiHost
    target = core
    extra = apikey
    payload = application
  }

  /**
   * Key-lookup constructor: result, lock and condition are shared with whichever thread awaits
   * condition.
   */
  constructor(
    openIdKeyUrl: URL,
    result: ObjectRef<String?>,
    kid: String,
    lock: ReentrantLock,
    condition: Condition
  ) {
    mode = 0
    source = openIdKeyUrl
    target = result
    name = kid
    extra = lock
    payload = condition
  }

  override fun run() {
    when (mode) {
      0 -> {
        val condition = payload as Condition
        val url = source as URL
        @Suppress("UNCHECKED_CAST")
        val result = target as ObjectRef<String?>
        val kid = name
        val lock = extra as ReentrantLock

        val urlConnection = url.openConnection() as HttpURLConnection
        try {
          val inputStream = urlConnection.inputStream
          val reader = InputStreamReader(inputStream, Charsets.UTF_8)
          // Reads the whole response body as UTF-8 text, using a buffer of 8192 chars.
          val key = BufferedReader(reader, 8192).readText()
          urlConnection.inputStream.close()
          // If kid is absent, optString returns its default instead of throwing; invalid JSON
          // throws JSONException, which the catch below handles.
          result.element = JSONObject(key).optString(kid)
        } catch (e: Exception) {
          // On any failure result.element keeps its earlier value, and the waiting thread is still woken
          // below.
          Log.d(PublicKeyProvider::class.java.name, e.message ?: "Error getting public key")
        } finally {
          urlConnection.disconnect()
          // Wake up the thread waiting for the key.
          lock.lock()
          try {
            // Condition.signal() requires the lock to be held, hence the lock/unlock around it. It
            // wakes one waiting thread, and a signal sent with no waiter is not kept.
            condition.signal()
          } finally {
            lock.unlock()
          }
        }
      }
      else -> {
        val socketHost = name
        val apiHost = source as String
        val core = target as CymeNiaSdk
        val apikey = extra as String
        val application = payload as Application

        val logWriter: Logger2 = SdkLogger.LogWriter
        logWriter.log("configure: %s, %s, %s", socketHost, apiHost, null)
        core.apiKey = apikey
        core.socketHost = socketHost
        core.apiHost = apiHost
        val controller = CymeNiaController()
        // Each configuration run installs a new controller on core, replacing any earlier one.
        core.controller = controller

        val cacheStorage = LocalCacheStorage(application)
        val socketConfig = SocketClient(apikey, socketHost)
        val eventQueue = controller.eventQueue
        val connection = m_2(eventQueue, socketConfig)
        val sessionManager = AppForegroundTracker(socketConfig, connection)
        val dispatcher = EventDispatcher()
        dispatcher.listener = controller
        // Keep the API key out of the log.
        logWriter.log("configure: %s", "<redacted>")
        controller.cymeNiaCacheStorage = cacheStorage
        controller.socket = socketConfig
        controller.connection = connection
        controller.dispatcher = dispatcher
        controller.application = application
        val lifecycle = ActivityTracker.lifecycle
        lifecycle.getObserver().register(sessionManager)
        controller.sessionManager = sessionManager

        // Figure out the data collection state. Set as true if not found.
        val storage = controller.cymeNiaCacheStorage
        val stored = storage.getJson("aprDataCollection")
        // A stored entry must hold a boolean "value" and a string "type". A JSONException from
        // either read is rethrown as ClassCastException, so a malformed entry stops configuration
        // instead of falling back to true.
        val storedEnabled: Boolean? = if (stored == null) {
          null
        } else {
          try {
            val enabled = stored.getBoolean("value")
            val type = stored.getString("type")
            CacheStorage.checkType(enabled, type)
            enabled
          } catch (e: JSONException) {
            throw ClassCastException(e.message)
          }
        }
        // Example: with no aprDataCollection entry storedEnabled is null, so isEnabled is true; an
        // entry whose value is false turns collection off.
        val isEnabled = storedEnabled ?: true
        controller.dataCollectionEnabled = isEnabled
        logWriter.log("onDataCollectionEnabled: %b", isEnabled)
        sessionManager.foreground = isEnabled
        if (isEnabled) {
          // When collection is on, the tracker receives the lifecycle observer's current state
          // right away.
          sessionManager.reportState(lifecycle.getObserver().state.get() as AppState)
        } else {
          val stopTask = sessionManager.stateListener
          // Any pending post of the state listener is removed before it is posted again, so this
          // path leaves one queued copy.
          ThreadUtils.removeCallbacks(stopTask)
          ThreadUtils.post(stopTask)
        }

        val resetReceiver = CymeNiaResetReceiver()
        controller.resetReceiver = resetReceiver
        // The overload taking an export flag exists from API 33; RECEIVER_EXPORTED lets broadcasts
        // from other apps reach the receiver.
        if (Build.VERSION.SDK_INT >= 33) {
          application.registerReceiver(
            resetReceiver,
            IntentFilter("com.minevel.cymenia.RESET_SESSION"),
            Context.RECEIVER_EXPORTED
          )
        } else {
          application.registerReceiver(resetReceiver, IntentFilter("com.minevel.cymenia.RESET_SESSION"))
        }

        // Replay the calls queued before the SDK was configured.
        val webViews = core.pendingWebViews as WeakReferenceList<*>
        val webViewIterator = webViews.iterator()
        while (webViewIterator.hasNext()) {
          // Every element is cast to WebView and posted with dispatch code 9.
          val webView = webViewIterator.next() as WebView
          ThreadUtils.post(DispatchRunnable(9, core, webView))
        }
        // Each buffer is cleared once its entries have been posted, so the replay does not repeat
        // them.
        webViews.clear()

        val activities = core.pendingActivities as KeyedMap
        val activityEntries = activities.entries.iterator()
        while (activityEntries.hasNext()) {
          val activityEntry = activityEntries.next()
          val activity = activityEntry.key as Activity
          val value = activityEntry.value as Pair<*, *>
          val scrollableView = value.first as View?
          if (value.second != null) {
            throw ClassCastException()
          }
          // A null view posts the plain activity dispatch with code 7; otherwise TaskDispatcher
          // gets the view with code 22.
          if (scrollableView == null) {
            ThreadUtils.post(DispatchRunnable(7, core, activity))
            continue
          }
          ThreadUtils.post(TaskDispatcher(core, activity, scrollableView, 22))
        }
        activities.clear()

        val fragments = core.pendingSupportFragments as KeyedMap
        val fragmentEntries = fragments.entries.iterator()
        while (fragmentEntries.hasNext()) {
          val fragmentEntry = fragmentEntries.next()
          val fragment = fragmentEntry.key as androidx.fragment.app.Fragment
          val value = fragmentEntry.value as Pair<*, *>
          val scrollableView = value.first as View?
          if (value.second != null) {
            throw ClassCastException()
          }
          if (scrollableView == null) {
            // Support fragments follow the activity pattern: code 8 without a view, TaskDispatcher
            // code 23 with one.
            ThreadUtils.post(DispatchRunnable(8, core, fragment))
            continue
          }
          ThreadUtils.post(TaskDispatcher(core, fragment, scrollableView, 23))
        }
        fragments.clear()

        val frameworkFragments = core.pendingFragments as KeyedMap
        val frameworkFragmentEntries = frameworkFragments.entries.iterator()
        while (frameworkFragmentEntries.hasNext()) {
          val frameworkFragmentEntry = frameworkFragmentEntries.next()
          val fragment = frameworkFragmentEntry.key as Fragment
          val value = frameworkFragmentEntry.value as Pair<*, *>
          val scrollableView = value.first as View?
          if (value.second != null) {
            throw ClassCastException()
          }
          if (scrollableView == null) {
            // Framework fragments use code 10 without a view and TaskDispatcher code 21 with one.
            ThreadUtils.post(DispatchRunnable(10, core, fragment))
            continue
          }
          ThreadUtils.post(TaskDispatcher(core, fragment, scrollableView, 21))
        }
        frameworkFragments.clear()

        @Suppress("UNCHECKED_CAST")
        val actions = core.pendingActions as ArrayList<Any>
        for (action in actions) {
          // Queued actions are posted one by one in list order, each with dispatch code 11.
          ThreadUtils.post(DispatchRunnable(11, core, action))
        }
        actions.clear()
      }
    }
  }
}
