/*
 * Runs on the client's queue to act on one socket event, selected by eventType. Most codes log the
 * arguments and set isConnecting: 2 and 3 set it true, and every other code except 7 sets it
 * false. Code 7 turns an incoming campaign into main-thread work. Code 8 rebuilds the session init
 * data from the controller's cache and queues it on the controller's socket.
 */
package app.cymenia


import app.dispatch.TaskDispatcher

import model.InitData

import org.json.JSONException
import org.json.JSONObject

import app.http.TaskRunnable

import cache.CacheStorage

import threading.ThreadUtils

import logging.SdkLogger as Logs

class SocketEventTask(val args: Array<Any?>, val client: SocketClient, val eventType: Int): Runnable {
    override fun run() {
        when (eventType) {
            0 -> {
                Logs.logger.log("connect timeout: %s", args.contentToString())
                client.isConnecting = false
            }
            1 -> {
                Logs.logger.log("disconnected: %s", args.contentToString())
                client.isConnecting = false
            }
            2 -> {
                Logs.logger.log("connecting: %s", args.contentToString())
                client.isConnecting = true
            }
            3 -> {
                Logs.logger.log("reconnecting: %s", args.contentToString())
                client.isConnecting = true
            }
            4 -> {
                Logs.logger.log("reconnect error: %s", args.contentToString())
                client.isConnecting = false
            }
            5 -> {
                Logs.logger.log("reconnect: %s", args.contentToString())
                client.isConnecting = false
            }
            6 -> {
                Logs.logger.log("reconnect failed: %s", args.contentToString())
                client.isConnecting = false
            }
            // Expects args[0] to be a JSONObject and the listener's owner to be a
            // CymeNiaController. The event is dropped when there is no listener, data collection
            // is off or pageTypes is null. Otherwise creative.inApp is run through a TaskRunnable
            // on the main thread, and a missing object only gets logged.
            7 -> {
                Logs.logger.log("receive external campaign: %s", args.contentToString())
                val attributes = args[0] as JSONObject
                val socketListener = client.socketListener ?: return
                val cymeNia = socketListener.owner as CymeNiaController
                if (!cymeNia.dataCollectionEnabled || cymeNia.pageTypes == null) return
                val inApp = attributes.optJSONObject("creative")?.optJSONObject("inApp")
                if (inApp != null) {
                    ThreadUtils.runOnMainThread(TaskRunnable(inApp, 11))
                    return
                }
                Logs.logger.log("onReceive but invalid inApp campaign data: %s", attributes)
            }
            // Init data is sent only when there are page types and a current target. uuid and usid
            // come straight from the cache, but the cached sid is reused only for the same page.
            8 -> {
                Logs.logger.log("connected: %s", args.contentToString())
                client.isConnecting = false
                val socketListener = client.socketListener ?: return
                val cymeNia = socketListener.owner as CymeNiaController
                val pageTypes = cymeNia.pageTypes
                if (pageTypes == null || pageTypes.isEmpty()) {
                    Logs.logger.log("onConnect but no page types")
                    return
                }
                Logs.logger.log("onConnect")

                val currentPage = cymeNia.currentTarget
                if (currentPage != null) {
                    val cymeNiaCacheStorage = cymeNia.cymeNiaCacheStorage
                    val uuid: String? = cymeNiaCacheStorage.getString("cymeNiaUuid")
                    val cymeNiaCacheStorage2 = cymeNia.cymeNiaCacheStorage
                    val usid: String? = cymeNiaCacheStorage2.getString("cymeNiaUsid")
                    val hashCode = currentPage.hashCode()
                    val cymeNiaCacheStorage3 = cymeNia.cymeNiaCacheStorage
                    // Hash code of the page the cached session id belongs to
                    val cachedPage = cymeNiaCacheStorage3.getJSONObject("cymeNiaCurrentPage")
                    // The cached page holds an int "value" and its "type" tag, and a JSONException
                    // while reading it surfaces as a ClassCastException.
                    val cacheCurrentPageHashCode: Int? = if (cachedPage == null) {
                        null
                    } else {
                        try {
                            val value = cachedPage.getInt("value")
                            val type = cachedPage.getString("type")
                            CacheStorage.checkType(value, type)
                            value
                        } catch (e: JSONException) {
                            throw ClassCastException(e.message)
                        }
                    }
                    // If the cached page hash is 42 and the current target also hashes to 42, the
                    // cached sid is sent; at 43, or with no cached page, sid is null.
                    val sid: String? = if (cacheCurrentPageHashCode == null || hashCode != cacheCurrentPageHashCode) {
                        null
                    } else {
                        val cymeNiaCacheStorage4 = cymeNia.cymeNiaCacheStorage
                        cymeNiaCacheStorage4.getString("cymeNiaSid")
                    }

                    // An existing initData is updated in place with the three ids; otherwise a new
                    // one is built from the pageTypes already checked above.
                    val initData = cymeNia.initData?.apply {
                        this.uuid = uuid
                        this.usid = usid
                        this.sid = sid
                    } ?: InitData(uuid, usid, sid, cymeNia.pageTypes!!, null, null, null)
                    Logs.logger.log("send init data: %s", initData)
                    val socket = cymeNia.socket
                    socket.enqueue(TaskDispatcher(socket, initData, cymeNia.socketListener, 24))
                }
            }
            else -> {
                // Reached by code 9 and any other unlisted code, for example listener type 11.
                Logs.logger.log("connect error: %s", args.contentToString())
                client.isConnecting = false
            }
        }
    }
}
